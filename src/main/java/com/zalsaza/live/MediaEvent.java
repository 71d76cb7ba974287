/*
 * Turns media-engine notifications into typed Java objects. Each nested event class extends
 * MediaBaseEvent and puts its own code from evtType into mEvtType in its constructor. Its
 * unmarshall first passes the buffer to the base class, then pops its own fields in a fixed order,
 * so whoever writes the bytes must use that same order field for field. Each event's toString puts
 * its decoded fields on one text line. ChatTextItem, StreamStat and METStreamStat are plain
 * holders for nested data, and METMedia2SignalPing is the only class here that also overrides
 * marshall, pushing its own fields before calling the base version.
 */
package com.zalsaza.live;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaEvent {
    /**
     * Link-state values 0 to 3. METAudioLinkStatus and METVideoLinkStatus start their logined
     * field at MET_CONNECT until unmarshall replaces it. These are plain static ints, not final,
     * so they are not constant expressions: they cannot be case labels in a switch, and an
     * assignment to one is seen by every user of the class.
     */
    public static int MET_CONNECT = 0;
    public static int MET_CONNECTED = 1;
    public static int MET_DISCONNECTED = 2;

    public static int MET_SERVER_REJECT = 3;

    /**
     * Event codes kept in mEvtType. Every code in this table is distinct and lies between 100 and
     * 162, though they are listed out of numeric order. Codes such as 120 to 126, 135 to 139, 142
     * and 156 to 158 have no constant here.
     */
    public static class evtType {
        public static final int MET_NOTIFY_AUDIO_QUALITY = 132;
        public static final int MET_NOTIFY_INNER_COMMAND = 147;
        
        public static final int MET_PER_SEC_VIDEO_P2P_STAT = 144;
        public static final int MET_AUDIO_RENDER_ERROR = 146;
        public static final int MET_AUDIO_RENDER_VOLUME = 155;
        public static final int MET_ANCHOR_BROADCAST_DATA = 143;
        public static final int MET_AUDIO_CAPTURE_ERROR = 145;
        public static final int MET_FLV_OVER_HTTP_STATUS = 140;
        public static final int MET_FLV_PROXY_ADDR = 141;
        public static final int MET_META_DATA = 100;
        public static final int MET_NO_VIDEO = 101;
        public static final int MET_DECODE_SLOW = 102;
        public static final int MET_VIDEO_FRAME_LOSS = 103;
        public static final int MET_VIDEO_CODE_RATE_LEVEL_SUGGEST = 119;
        public static final int MET_AUDIO_LINK_STATUS = 104;
        public static final int MET_AUDIO_STREAM_STARTED = 105;
        public static final int MET_AUDIO_STREAM_STOPPED = 106;
        public static final int MET_AUDIO_VOLUME = 107;
        public static final int MET_VIDEO_LINK_STATUS = 108;
        public static final int MET_VIDEO_STREAM_ARRIVED = 109;
        public static final int MET_VIDEO_STREAM_CLOSED = 110;
        public static final int MET_VIDEO_DL_LOSS_RATE = 111;
        public static final int MET_VIDEO_LIVE_NOTIFY = 112;
        public static final int MET_MEDIA_TO_SIGNAL = 113;
        public static final int MET_VIDEO_CODERATE_LEVELS = 114;
        public static final int MET_VIDEO_CODERATE_CHANGED = 115;
        public static final int MET_AUDIO_STATE = 116;
        public static final int MET_VIDEO_RENDER_STATUS = 117;
        public static final int MET_VIDEO_STREAM_STARTED = 118;
        public static final int MET_VIDEO_UPLINK_LOSS_RATE = 129;
        public static final int MET_VIDEO_DECODER = 130;
        public static final int MET_AUDIO_LINK_STATICS = 131;
        public static final int MET_CHAT_TEXT = 133;
        public static final int MET_AUDIO_SPEAKER_STOP_MIC = 134;
        public static final int MET_VIDEO_PUBLISH_STATUS = 128;
        public static final int MET_MEDIA_SDK_READY = 127;
        public static final int MET_SIGNAL_BROADCAST = 148;
        public static final int MET_SERVER_RECORD_RES = 149;
        public static final int MET_VIDEO_DYNAMIC_BITRATE = 150;
        public static final int MET_APP_UPLINK_FLOW = 151;
        public static final int MET_MEDIA_STAT = 153;
        public static final int MET_VIDEO_SIZE = 154;
        public static final int MET_MEDIA_SIGNAL_PING = 152;
        public static final int MET_VIDEO_PUBLISHER_META_DATA = 159;
        public static final int MET_AUDIO_CAPTURE_VOLUME = 160;
        public static final int MET_INIT_RESULT = 161;//init result
        public static final int MET_AUDIO_DIAGNOSE_RESULT = 162;//Audio diagnose result
    }

    /**
     * Decodes a 64-bit stream id followed by bit rate and frame rate as ints. All three fields
     * stay at their zero defaults until unmarshall runs.
     */
    public static class METMetaData extends MediaBaseEvent {
        public long streamId = 0;
        public int bitRate = 0;
        public int frameRate = 0;

        public METMetaData() {
            // Each constructor fixes mEvtType to the code that matches this decoder, here 100, so
            // the event carries its own type even before any bytes are read.
            mEvtType = evtType.MET_META_DATA;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // The pop calls below take no buffer argument, so they read from whatever
            // super.unmarshall(buf) set up. That call must stay first in every unmarshall here, or
            // the pops would read before the base class has the buffer.
            super.unmarshall(buf);
            // The pops run strictly in sequence: streamId, then bitRate, then frameRate. Swapping
            // two of them would silently load one field's bytes into the other, with no error
            // raised.
            streamId = popInt64();
            bitRate = popInt();
            frameRate = popInt();
        }

        @Override
        public String toString() {
            return "streamId: " + streamId
                    + " bitRate: " + bitRate
                    + " frameRate: " + frameRate;
        }
    }

    /**
     * Decodes a 64-bit stream id and an int reason code; the meaning of each reason value is not
     * defined in this class.
     */
    public static class METNoVideo extends MediaBaseEvent {
        public long streamId = 0;
        public int reason = 0;

        public METNoVideo() {
            mEvtType = evtType.MET_NO_VIDEO;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            streamId = popInt64();
            reason = popInt();
        }

        @Override
        public String toString() {
            return "streamId: " + streamId
                    + " reason: " + reason;
        }
    }

    /**
     * Reads six fields in the order stream id, bit rate, frame rate, decode rate, width, height;
     * toString prints them in that same order.
     */
    public static class METDecodeSlow extends MediaBaseEvent {
        public long streamId = 0;
        public int bitRate = 0;
        public int frameRate = 0;
        public int decodeRate = 0;
        public int width = 0;
        public int height = 0;

        public METDecodeSlow() {
            mEvtType = evtType.MET_DECODE_SLOW;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            streamId = popInt64();
            bitRate = popInt();
            frameRate = popInt();
            decodeRate = popInt();
            width = popInt();
            height = popInt();
        }

        @Override
        public String toString() {
            return "streamId: " + streamId
                    + " bitRate: " + bitRate
                    + " frameRate: " + frameRate
                    + " decodeRate: " + decodeRate
                    + " width " + width
                    + " height " + height;
        }
    }

    /**
     * Reads duration and frameRate ahead of the three counters playCnt, netLossCnt and discardCnt.
     * In its text output toString labels netLossCnt as lossCnt.
     */
    public static class METVideoFrameLoss extends MediaBaseEvent {
        public long streamId = 0;
        public int duration = 0;
        public int frameRate = 0;
        public int playCnt = 0;
        public int netLossCnt = 0;
        public int discardCnt = 0;

        public METVideoFrameLoss() {
            mEvtType = evtType.MET_VIDEO_FRAME_LOSS;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            streamId = popInt64();
            duration = popInt();
            frameRate = popInt();
            playCnt = popInt();
            netLossCnt = popInt();
            discardCnt = popInt();
        }

        @Override
        public String toString() {
            return "streamId: " + streamId
                    + " frameRate " + frameRate
                    + " playCnt: " + playCnt
                    + " lossCnt: " + netLossCnt
                    + " discardCnt " + discardCnt;
        }
    }

    /**
     * Decodes the login state, then the address as one int, then the port as a short.
     */
    public static class METAudioLinkStatus extends MediaBaseEvent {
        public int logined = MET_CONNECT;
        public int ip = 0;
        public short port = 0;

        public METAudioLinkStatus() {
            mEvtType = evtType.MET_AUDIO_LINK_STATUS;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            logined = popInt();
            // The address stays a single int and toString prints it as a signed decimal number,
            // not in dotted form.
            ip = popInt();
            // popShort fills a signed Java short, so a port above 32767 is held as a negative
            // value: 50000 becomes -15536 in the field and in toString, and masking with 0xFFFF
            // gives 50000 back.
            port = popShort();
        }

        @Override
        public String toString() {
            return "logined: " + logined
                    + " ip: " + ip
                    + " port: " + port;
        }
    }

    /**
     * Carries only a uid. The byte layout is identical to METAudioStreamStopped, so the two can
     * only be told apart by mEvtType, 105 here and 106 there.
     */
    public static class METAudioStreamStarted extends MediaBaseEvent {
        public int uid = 0;

        public METAudioStreamStarted() {
            mEvtType = evtType.MET_AUDIO_STREAM_STARTED;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
        }

        @Override
        public String toString() {
            return "uid: " + uid;
        }
    }

    /**
     * Same single-uid layout as METAudioStreamStarted, differing only in mEvtType.
     */
    public static class METAudioStreamStopped extends MediaBaseEvent {
        public int uid = 0;

        public METAudioStreamStopped() {
            mEvtType = evtType.MET_AUDIO_STREAM_STOPPED;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
        }

        @Override
        public String toString() {
            return "uid: " + uid;
        }
    }

    /**
     * Reads the uid first and the volume second; a sender that swaps the order would produce a uid
     * and volume that are exchanged.
     */
    public static class METAudioVolume extends MediaBaseEvent {
        public int uid = 0;
        public int volume = 0;

        public METAudioVolume() {
            mEvtType = evtType.MET_AUDIO_VOLUME;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
            volume = popInt();
        }

        @Override
        public String toString() {
            return "uid: " + uid
                    + " volume: " + volume;
        }
    }

    /**
     * Same trailing layout as METAudioLinkStatus (state, int address, signed short port) but with
     * an appId read in front. The port therefore has the same negative range above 32767.
     */
    public static class METVideoLinkStatus extends MediaBaseEvent {
        public int appId = 0;
        public int logined = MET_CONNECT;
        public int ip = 0;
        public short port = 0;

        public METVideoLinkStatus() {
            mEvtType = evtType.MET_VIDEO_LINK_STATUS;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appId = popInt();
            logined = popInt();
            ip = popInt();
            port = popShort();
        }

        @Override
        public String toString() {
            return "appId: " + appId
                    + " logined: " + logined
                    + " ip: " + ip
                    + " port: " + port;
        }
    }

    /**
     * Reads two 64-bit ids, userGroupId then streamId, followed by publishId and autoSubscribe as
     * ints.
     */
    public static class METVideoStreamArrived extends MediaBaseEvent {
        public long userGroupId = 0;
        public long streamId = 0;
        public int publishId = 0;
        public int autoSubscribe = 0;

        public METVideoStreamArrived() {
            mEvtType = evtType.MET_VIDEO_STREAM_ARRIVED;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            userGroupId = popInt64();
            streamId = popInt64();
            publishId = popInt();
            autoSubscribe = popInt();
        }

        @Override
        public String toString() {
            return "userGroupId: " + userGroupId
                    + " streamId: " + streamId
                    + " publishId: " + publishId
                    + " autoSubscribe: " + autoSubscribe
                    + " extraMetaDatas: (";
        }
    }

    /**
     * Reads the same two leading 64-bit ids as METVideoStreamArrived, in the same order, and
     * nothing after them.
     */
    public static class METVideoStreamClosed extends MediaBaseEvent {
        public long userGroupId = 0;
        public long streamId = 0;

        public METVideoStreamClosed() {
            mEvtType = evtType.MET_VIDEO_STREAM_CLOSED;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            userGroupId = popInt64();
            streamId = popInt64();
        }

        @Override
        public String toString() {
            return "userGroupId: " + userGroupId
                    + " streamId: " + streamId;
        }
    }

    /**
     * Same id pair as METVideoStreamClosed followed by one int type.
     */
    public static class METVideoDecoderInfo extends MediaBaseEvent {
        public long userGroupId = 0;
        public long streamId = 0;
        public int type = 0;

        public METVideoDecoderInfo() {
            mEvtType = evtType.MET_VIDEO_DECODER;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            userGroupId = popInt64();
            streamId = popInt64();
            type = popInt();
        }

        @Override
        public String toString() {
            return "userGroupId: " + userGroupId
                    + " streamId: " + streamId
                    + " type: " + type;
        }
    }

    /**
     * Reads appId, uid and plr as three ints in that order.
     */
    public static class METVideoDLLossRate extends MediaBaseEvent {
        public int appId = 0;
        public int uid = 0;
        public int plr = 0;

        public METVideoDLLossRate() {
            mEvtType = evtType.MET_VIDEO_DL_LOSS_RATE;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appId = popInt();
            uid = popInt();
            plr = popInt();
        }

        @Override
        public String toString() {
            return "appId: " + appId
                    + " uid: " + uid
                    + " plr: " + plr;
        }
    }

    /**
     * Two ints, lossRate then rtt; toString separates them with a comma, unlike most classes here.
     */
    public static class METVideoUplinkLossRate extends MediaBaseEvent {
        public int lossRate = 0;
        public int rtt = 0;

        public METVideoUplinkLossRate() {
            mEvtType = evtType.MET_VIDEO_UPLINK_LOSS_RATE;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            lossRate = popInt();
            rtt = popInt();
        }

        @Override
        public String toString() {
            return "lossRate: " + lossRate
                    + ", rtt: " + rtt;
        }
    }

    /**
     * Three ints in the order appId, subSid, hasVideo; hasVideo is kept as an int, not a boolean.
     */
    public static class METVideoLiveNotify extends MediaBaseEvent {
        public int appId = 0;
        public int subSid = 0;
        public int hasVideo = 0;

        public METVideoLiveNotify() {
            mEvtType = evtType.MET_VIDEO_LIVE_NOTIFY;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appId = popInt();
            subSid = popInt();
            hasVideo = popInt();
        }

        @Override
        public String toString() {
            return "appId: " + appId
                    + " subSid: " + subSid
                    + " hasVideo: " + hasVideo;
        }
    }

    /**
     * data stays null until unmarshall assigns the array returned by popBytes32. toString prints
     * only module and msgId, so the payload bytes do not appear in its output.
     */
    public static class METMediaToSignal extends MediaBaseEvent {
        public int module = 0;
        public int msgId = 0;
        public byte[] data;

        public METMediaToSignal() {
            mEvtType = evtType.MET_MEDIA_TO_SIGNAL;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            module = popInt();
            msgId = popInt();
            data = popBytes32();
        }

        @Override
        public String toString() {
            return "module: " + module
                    + " msgId: " + msgId;
        }
    }

    public static class METVideoCodeRateLevels extends MediaBaseEvent {
        public int appId = 0;
        /**
         * codeRates has no access modifier, so only code in this package can read it. Elsewhere
         * its content shows only as a size in toString.
         */
        Map<Integer, Integer> codeRates = new HashMap<Integer, Integer>();

        public METVideoCodeRateLevels() {
            mEvtType = evtType.MET_VIDEO_CODERATE_LEVELS;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appId = popInt();
            // popMap returns the map that replaces the initial empty HashMap; entries are not
            // merged into the old one.
            codeRates = popMap(Integer.class, Integer.class);
        }

        @Override
        public String toString() {
            return "appId: " + appId
                    + " codeRateSize " + codeRates.size();
        }
    }

    /**
     * Three ints in order appId, codeRate, result.
     */
    public static class METVideoCodeRateChanged extends MediaBaseEvent {
        public int appId = 0;
        public int codeRate = 0;
        public int result = 0;

        public METVideoCodeRateChanged() {
            mEvtType = evtType.MET_VIDEO_CODERATE_CHANGED;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appId = popInt();
            codeRate = popInt();
            result = popInt();
        }

        @Override
        public String toString() {
            return "appId: " + appId
                    + " codeRate: " + codeRate
                    + " result: " + result;
        }
    }

    /**
     * Three ints in order sid, subSid, state.
     */
    public static class METAudioState extends MediaBaseEvent {
        public int sid = 0;
        public int subSid = 0;
        public int state = 0;

        public METAudioState() {
            mEvtType = evtType.MET_AUDIO_STATE;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            sid = popInt();
            subSid = popInt();
            state = popInt();
        }

        @Override
        public String toString() {
            return "sid: " + sid
                    + " subSid: " + subSid
                    + " state: " + state;
        }
    }

    /**
     * A single int state and nothing else after the base fields.
     */
    public static class METVideoRenderStatus extends MediaBaseEvent {
        public int state = 0;

        public METVideoRenderStatus() {
            mEvtType = evtType.MET_VIDEO_RENDER_STATUS;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            state = popInt();
        }

        @Override
        public String toString() {
            return "state: " + state;
        }
    }

    /**
     * Two 64-bit ids, groupId then streamId, the same order as the id pair in
     * METVideoStreamClosed.
     */
    public static class METVideoStreamStarted extends MediaBaseEvent {
        public long groupId = 0;
        public long streamId = 0;

        public METVideoStreamStarted() {
            mEvtType = evtType.MET_VIDEO_STREAM_STARTED;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            groupId = popInt64();
            streamId = popInt64();
        }

        @Override
        public String toString() {
            return "groupId: " + groupId
                    + " streamId: " + streamId;
        }
    }

    public static class METCodeRateLevelSuggest extends MediaBaseEvent {
        public int appId = 0;
        public int recvNum = 0;
        public int recvRange = 0;
        public int rtt = 0;
        /**
         * result starts at -1 while the other four fields start at 0, so an instance that was
         * never unmarshalled reports result -1.
         */
        public int result = -1;

        public METCodeRateLevelSuggest() {
            mEvtType = evtType.MET_VIDEO_CODE_RATE_LEVEL_SUGGEST;
        }

        /**
         * Five ints in order appId, recvNum, recvRange, rtt, result.
         */
        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appId = popInt();
            recvNum = popInt();
            recvRange = popInt();
            rtt = popInt();
            result = popInt();
        }

        @Override
        public String toString() {
            return "appId: " + appId
                    + " recvNum: " + recvNum
                    + " recvRange: " + recvRange
                    + " rtt: " + rtt
                    + " result: " + result;
        }
    }

    /**
     * Two ints, uid then sid; the opposite order from ChatTextItem, which also starts with uid but
     * is read field by field by METChatText.
     */
    public static class METAudioSpeakerStopMic extends MediaBaseEvent {
        public int uid = 0;
        public int sid = 0;

        public METAudioSpeakerStopMic() {
            mEvtType = evtType.MET_AUDIO_SPEAKER_STOP_MIC;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
            sid = popInt();
        }

        @Override
        public String toString() {
            return "uid: " + uid
                    + " sid: " + sid;
        }
    }

    /**
     * Holder for one chat entry, filled field by field by METChatText.unmarshall. toString omits
     * text, so the message bytes are not part of its output.
     */
    public static class ChatTextItem {
        public int uid = 0;
        public int sid = 0;
        public int color = 0;
        public int height = 0;
        public byte[] text;

        @Override
        public String toString() {
            return "uid: " + uid
                    + " sid: " + sid
                    + " color: " + color
                    + " height: " + height;
        }
    }

    public static class METChatText extends MediaBaseEvent {
        public List<ChatTextItem> mTextItems = new ArrayList<ChatTextItem>();

        /**
         * This constructor is package-private, so only code in com.zalsaza.live can create this
         * event.
         */
        METChatText() {
            mEvtType = evtType.MET_CHAT_TEXT;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // A count comes first and the loop runs that many times. A count of zero or a negative
            // count creates no items and leaves the read position just after the count.
            int len = popInt();
            for (int i = 0; i < len; i++) {
                // Each item is five fields in fixed order: four ints (uid, sid, color, height) and
                // then the text bytes.
                ChatTextItem item = new ChatTextItem();
                item.uid = popInt();
                item.sid = popInt();
                item.color = popInt();
                item.height = popInt();
                item.text = popBytes32();
                // Items are appended to mTextItems, which unmarshall never clears, so a second
                // unmarshall on the same instance adds to the items already there.
                mTextItems.add(item);
            }
        }

        @Override
        public String toString() {
            // Builds the text by repeated concatenation. With two items the result is
            // "textItemCnt: 2 (uid: ... height: ...); (uid: ... height: ...); ", ending with a
            // trailing space.
            String contents = "textItemCnt: " + mTextItems.size() + " ";
            for (int i = 0; i < mTextItems.size(); i++) {
                ChatTextItem item = mTextItems.get(i);
                contents += "(" + item.toString() + "); ";
            }
            return contents;
        }
    }

    public static class METAudioLinkStatics extends MediaBaseEvent {
        /**
         * The nonzero values 1, 2 and 4 occupy separate bits, so a combined value such as 5
         * contains both 1 and 4 when tested with a bitwise AND.
         */
        static final int kAudioNormal = 0;
        static final int kAudioRttBad = 1;
        static final int kAudioUpLinkLoss = 2;
        static final int kAudioDownlinkLoss = 4;
        public int rtt = 0;
        public int uplinkSent = 0;
        public int uplinkRecv = 0;
        public int downlinkSent = 0;
        public int downlinkRecv = 0;
        public int state = 0;

        /**
         * Package-private constructor: instances are created only inside com.zalsaza.live.
         */
        METAudioLinkStatics() {
            mEvtType = evtType.MET_AUDIO_LINK_STATICS;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // Reads six ints in order: rtt, the two uplink counters, the two downlink counters,
            // then state.
            super.unmarshall(buf);
            rtt = popInt();
            uplinkSent = popInt();
            uplinkRecv = popInt();
            downlinkSent = popInt();
            downlinkRecv = popInt();
            state = popInt();
        }

        @Override
        public String toString() {
            return "rtt: " + rtt
                    + " uplinkSent: " + uplinkSent
                    + " uplinkRecv: " + uplinkRecv
                    + " downlinkSent: " + downlinkSent
                    + " downlinkRecv: " + downlinkRecv
                    + " state: " + state;
        }
    }

    /**
     * One int status after the base fields.
     */
    public static class METVideoPublishStatus extends MediaBaseEvent {
        public int status = 0;

        public METVideoPublishStatus() {
            mEvtType = evtType.MET_VIDEO_PUBLISH_STATUS;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            status = popInt();
        }

        @Override
        public String toString() {
            return "status: " + status;
        }
    }

    /**
     * Uses code MET_NOTIFY_AUDIO_QUALITY (132). Its seven fields have no initializer, so they read
     * as 0 until unmarshall fills them.
     */
    public static class MEAudioPlayStateNotify extends MediaBaseEvent {
        public int m_uSid;
        public int m_uSubSid;
        public int m_uSpeakerUid;
        public int m_uPlayFrameCount;
        public int m_uLossFrameCount;
        public int m_uDiscardFrameCount;
        public int m_uDuration;

        public MEAudioPlayStateNotify() {
            mEvtType = evtType.MET_NOTIFY_AUDIO_QUALITY;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // Seven ints are read in declaration order, from m_uSid through m_uDuration.
            super.unmarshall(buf);
            m_uSid = popInt();
            m_uSubSid = popInt();
            m_uSpeakerUid = popInt();
            m_uPlayFrameCount = popInt();
            m_uLossFrameCount = popInt();
            m_uDiscardFrameCount = popInt();
            m_uDuration = popInt();
        }

        @Override
        public String toString() {
            return "m_uSid: " + m_uSid
                    + " m_uSubSid " + m_uSubSid
                    + " m_uSpeakerUid: " + m_uSpeakerUid
                    + " m_uPlayFrameCount: " + m_uPlayFrameCount
                    + " m_uLossFrameCount " + m_uLossFrameCount
                    + " m_uDiscardFrameCount " + m_uDiscardFrameCount
                    + " m_uDuration " + m_uDuration;
        }
    }
    
    public static class METAnchorBroadcastData extends MediaBaseEvent {
        public int uid = 0;
        public long userGroupId = 0;
        public long streamId = 0;
        public Map<Integer, Integer> intDatas = new HashMap<Integer, Integer>();
        public Map<Integer, String> strDatas = new HashMap<Integer, String>();

        /**
         * Package-private constructor, so only code in com.zalsaza.live can create this event.
         */
        METAnchorBroadcastData() {
            mEvtType = evtType.MET_ANCHOR_BROADCAST_DATA;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
            userGroupId = popInt64();
            streamId = popInt64();

            // clear() empties the maps these fields point to at this moment, so any other holder
            // of those same map objects sees them become empty. The next two lines then point the
            // fields at the maps returned by popMap.
            intDatas.clear();
            strDatas.clear();

            // The int-valued map is read before the string-valued map, and both are keyed by
            // Integer; reading them in the other order would misread the payload.
            intDatas = popMap(Integer.class, Integer.class);
            strDatas = popMap(Integer.class, String.class);
        }

        @Override
        public String toString() {
            // HashMap iteration order is unspecified, so entries can appear in any order. For
            // example, uid 7, group 3, stream 9, intDatas {1=2} and strDatas {5="a"} gives: uid:7
            // userGroupId:3 streamId:9 1:2, 5:"a",
            String content = "uid:" + uid + " userGroupId:" + userGroupId + " streamId:" + streamId;
            for (Map.Entry<Integer, Integer> entry : intDatas.entrySet()) {
                content += " " + entry.getKey() + ":" + entry.getValue() +",";
            }
            for (Map.Entry<Integer, String> entry : strDatas.entrySet()) {
                content += " " + entry.getKey() + ":\"" + entry.getValue() + "\"," ;
            }
            return content;
        }
    }

    public static class METPerSecVideoP2PStat extends MediaBaseEvent {
        public int appId = 0;
        public Map<Integer, Integer> statItems = new HashMap<Integer, Integer>();

        /**
         * Package-private constructor. statItems is decoded in full, but toString reports only
         * appId.
         */
        METPerSecVideoP2PStat() {
            mEvtType = evtType.MET_PER_SEC_VIDEO_P2P_STAT;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appId = popInt();
            statItems = popMap(Integer.class, Integer.class);
        }

        @Override
        public String toString() {
            return "appid:" + appId;
        }
    }

    public static class METMediaInnerCmd extends MediaBaseEvent {
        /**
         * One int command after the base fields.
         */
        public int command = 0;

        public METMediaInnerCmd() {
            mEvtType = evtType.MET_NOTIFY_INNER_COMMAND;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            command = popInt();
        }

        @Override
        public String toString() {
            return "command: " + command;
        }
    }
    
    /**
     * Uses code MET_AUDIO_CAPTURE_ERROR (145). Reads uid then errorType; toString joins them with
     * no space between the uid value and "errorType".
     */
    public static class METAudioCapture extends MediaBaseEvent {
        public int uid = 0;
        public int errorType = 0;

        public METAudioCapture() {
            mEvtType = evtType.MET_AUDIO_CAPTURE_ERROR;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
            errorType = popInt();
        }

        @Override
        public String toString() {
            return "uid: " + uid + "errorType: " + errorType;
        }
    }

    /**
     * Uses code 160 and carries only a volume, unlike METAudioVolume (107), which also carries a
     * uid.
     */
    public static class METAudioCaptureVolume extends MediaBaseEvent {
        public int volume = 0;

        public METAudioCaptureVolume() {
            mEvtType = evtType.MET_AUDIO_CAPTURE_VOLUME;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            volume = popInt();
        }

        @Override
        public String toString() {
            return "volume: " + volume;
        }
    }

    /**
     * Reads four ints in order uid, publishId, flvId, status; toString shows only uid and status.
     */
    public static class METFlvOverHttpLinkStatus extends MediaBaseEvent {
        public int uid = 0;
        public int publishId = 0;
        public int flvId = 0;
        public int status = 0;

        public METFlvOverHttpLinkStatus() {
            mEvtType = evtType.MET_FLV_OVER_HTTP_STATUS;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            uid = popInt();
            publishId = popInt();
            flvId = popInt();
            status = popInt();
        }

        @Override
        public String toString() {
            return "uid: " + uid
                    + ", status: " + status;
        }
    }

    public static class METServerRecordRes extends MediaBaseEvent {
        public int appId = 0;
        /**
         * Both strings start as empty and are replaced by whatever popString32 returns, in the
         * order businessId then programId.
         */
        public String businessId = "";
        public String programId = "";

        public METServerRecordRes() {
            mEvtType = evtType.MET_SERVER_RECORD_RES;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appId = popInt();
            businessId = popString32();
            programId = popString32();
        }

        @Override
        public String toString() {
            return "appId: " + appId
                    + " businessId:" + businessId
                    + " programId:" + programId;
        }
    }

    /**
     * Three ints in order appid, uid, bitrate.
     */
    public static class METDynamicBitRate extends MediaBaseEvent {
        public int appid = 0;
        public int uid = 0;
        public int bitrate = 0;

        public METDynamicBitRate() {
            mEvtType = evtType.MET_VIDEO_DYNAMIC_BITRATE;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appid = popInt();
            uid = popInt();
            bitrate = popInt();
        }

        @Override
        public String toString() {
            return "appId: " + appid
                    + " uid:" + uid
                    + " bitrate:" + bitrate;
        }
    }

    public static class METAppUplinkFlow extends MediaBaseEvent {
        public int appid = 0;
        public int uid = 0;
        public int flow = 0;
        /**
         * Starts at 100 while the other fields start at 0; unmarshall overwrites it with the
         * fourth int read.
         */
        public int nPublishRate = 100;

        public METAppUplinkFlow() {
            mEvtType = evtType.MET_APP_UPLINK_FLOW;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            appid = popInt();
            uid = popInt();
            flow = popInt();
            nPublishRate = popInt();
        }

        @Override
        public String toString() {
            return "appid: " + appid
                    + ", uid: " + uid
                    + ", flow: " + flow
                    + ", nPublishRate:" + nPublishRate;
        }
    }

    /**
     * Decodes a stat type and a uid, one overall Integer-keyed map, and then a counted list of
     * per-stream maps keyed by 64-bit stream id.
     */
    public static class METMediaStat extends MediaBaseEvent {
        public int statType = 0;
        public int uid = 0;
        public Map<Integer, Integer> statMap = new HashMap<Integer, Integer>();
        public Map<Long, StreamStat> streamMap = new HashMap<Long, StreamStat>();

        public METMediaStat() {
            mEvtType = evtType.MET_MEDIA_STAT;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            statType = popInt();
            uid = popInt();
            // The overall map is replaced by the one popMap returns before the per-stream count is
            // read.
            statMap = popMap(Integer.class, Integer.class);
            // The count is followed by that many (64-bit id, int map) pairs. Zero or a negative
            // count reads no pairs.
            int streamCnt = popInt();
            for (int i = 0; i < streamCnt; i++) {
                StreamStat streamStat = new StreamStat();
                long streamId = popInt64();
                streamStat.dataMap = popMap(Integer.class, Integer.class);

                // put replaces any earlier entry with the same id, so if a stream id appears twice
                // the later stats win. streamMap is not cleared first, so entries from an earlier
                // unmarshall remain.
                streamMap.put(streamId, streamStat);
            }
        }

        @Override
        public String toString() {
            // For statType 1, uid 2, statMap {3=4} and one stream 9 with {5=6}, the result is
            // "statType 1 uid 2 statMap(3:4 ) streamMap(9:dataMap[5:6 ]  ) ".
            String str = "statType " + statType
                    + " uid " + uid
                    + " statMap(";
            for (Map.Entry<Integer, Integer> entry : statMap.entrySet()) {
                str += entry.getKey() + ":" + entry.getValue() + " ";
            }

            str += ") streamMap(";
            for (Map.Entry<Long, StreamStat> entry : streamMap.entrySet()) {
                str += entry.getKey() + ":" + entry.getValue().toString() + " ";
            }
            str += ") ";


            return str;
        }
    }

    /**
     * Per-stream holder that METMediaStat fills with one decoded map. Its toString wraps the
     * entries in square brackets.
     */
    public static class StreamStat {
        public Map<Integer, Integer> dataMap = new HashMap<Integer, Integer>();

        @Override
        public String toString() {
            String str = "dataMap[";
            for (Map.Entry<Integer, Integer> entry : dataMap.entrySet()) {
                str += entry.getKey() + ":" + entry.getValue() + " ";
            }
            str += "] ";
            return str;
        }
    }

    public static class METMedia2SignalPing extends MediaBaseEvent {
        /**
         * Written by marshall right after mEvtType and read back by unmarshall after the base
         * fields.
         */
        public int stamp = 0;

        /**
         * The event type and the stamp are pushed before super.marshall() is called, so that call
         * runs with them already pushed. unmarshall pops them back in the same order.
         */
        @Override
        public byte[] marshall() {
            // This must stay symmetric with the popInt()s of MediaBaseEvent.unmarshall and
            // unmarshall. Pushing more fields here without popping them there would desynchronise
            // the two sides.
            pushInt(mEvtType);
            pushInt(stamp);
            return super.marshall();
        }

        /**
         * The code set here (152) is the first value marshall pushes, so it must be set before
         * marshall runs; the constructor guarantees that.
         */
        public METMedia2SignalPing() {
            mEvtType = evtType.MET_MEDIA_SIGNAL_PING;
        }

        @Override
        public void unmarshall(byte[] buf) {
            // Base fields are read first, then stamp, which mirrors the push order in marshall.
            super.unmarshall(buf);
            stamp = popInt();
        }

        @Override
        public String toString() {
            return "stamp: " + stamp;
        }
    }

    /**
     * statMap has no initializer, so it stays null until some caller assigns it.
     */
    public static class METStreamStat {
        public Map<Integer, Integer> statMap;

        @Override
        public String toString() {
            String str = "";
            for (Map.Entry<Integer, Integer> entry : statMap.entrySet()) {
                str += entry.getKey() + ":" + entry.getValue() + " ";
            }
            return str;
        }
    }

    /**
     * Two command codes, 1 and 2. Unlike MET_CONNECT and its siblings these are final, so they can
     * serve as switch case labels.
     */
    public static class MediaInnerCommandType {
        public static final int kMediaCmd_StopVideoPublish = 1;
        public static final int kMediaCmd_StopAudioPublish = 2;
    }

    public static class METInitResult extends MediaBaseEvent {
        /**
         * Defaults to false until popBool fills it, so an instance that was never unmarshalled
         * reports a failed init.
         */
        public boolean succ;

        public METInitResult() {
            mEvtType = evtType.MET_INIT_RESULT;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            succ = popBool();
        }

        @Override
        public String toString() {
            return "init succ: " + succ;
        }
    }

    /**
     * Uses code 127 and reads three ints in order sid, subsid, state.
     */
    public static class METMediaSdkReady extends MediaBaseEvent {
        public int sid = 0;
        public int subsid = 0;
        public int state = 0;

        public METMediaSdkReady() {
            mEvtType = evtType.MET_MEDIA_SDK_READY;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            sid = popInt();
            subsid = popInt();
            state = popInt();
        }

        @Override
        public String toString() {
            return "sid: " + sid
                    + " subsid: " + subsid
                    + " state: " + state;
        }
    }

    /**
     * Reads four ints (msgId, from, sid, subSid) and then the payload bytes. toString omits data,
     * and data stays null until unmarshall runs.
     */
    public static class MEtSignalBroadcast extends MediaBaseEvent {
        public int msgId = 0;
        public int from = 0;
        public int sid = 0;
        public int subSid = 0;
        public byte[] data;

        public MEtSignalBroadcast() {
            mEvtType = evtType.MET_SIGNAL_BROADCAST;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            msgId = popInt();
            from = popInt();
            sid = popInt();
            subSid = popInt();
            data = popBytes32();
        }

        @Override
        public String toString() {
            return "msgId: " + msgId
                    + " from: " + from
                    + " sid: " + sid
                    + " subSid: " + subSid;
        }
    }

    /**
     * The field order differs from METVideoStreamArrived: publishId comes first here, and streamId
     * precedes userGroupId. Reusing that class's order would swap the two ids.
     */
    public static class METVideoMetaData extends MediaBaseEvent {
        public int publishId = 0;
        public long streamId = 0;
        public long userGroupId = 0;
        public Map<Byte, Integer> metaDatas = new HashMap<Byte, Integer>();

        public METVideoMetaData() {
            mEvtType = evtType.MET_VIDEO_PUBLISHER_META_DATA;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            publishId = popInt();
            streamId = popInt64();
            userGroupId = popInt64();
            // Keys are popped as Byte, and Java bytes are signed, so toString prints keys in the
            // range -128 to 127.
            metaDatas = popMap(Byte.class, Integer.class);
        }

        @Override
        public String toString() {
            String content = "publishId: " + publishId
                    + " streamId: " + streamId
                    + " userGroupId: " + userGroupId
                    + " metaDatas: (";
            // Each entry adds " key:value,". A map {1=30, 2=40} prints as "( 1:30, 2:40,)", though
            // HashMap may list the entries in either order.
            for (Map.Entry<Byte, Integer> entry : metaDatas.entrySet()) {
                content += " " + entry.getKey() + ":" + entry.getValue() +",";
            }
            content += ")";
            return content;
        }
    }

    /**
     * Uses code 162 and decodes only a Byte-keyed map; with no entries toString prints
     * "mapDiagnoseRes: ()".
     */
    public static class METAudioDiagnoseRes extends MediaBaseEvent {
        public Map<Byte, Integer> mapDiagnoseRes = new HashMap<Byte, Integer>();

        public METAudioDiagnoseRes() {
            mEvtType = evtType.MET_AUDIO_DIAGNOSE_RESULT;
        }

        @Override
        public void unmarshall(byte[] buf) {
            super.unmarshall(buf);
            // The map popMap returns replaces the empty initial HashMap.
            mapDiagnoseRes = popMap(Byte.class, Integer.class);
        }

        @Override
        public String toString() {
            String content = "mapDiagnoseRes: (";
            for (Map.Entry<Byte, Integer> entry : mapDiagnoseRes.entrySet()) {
                content += " " + entry.getKey() + ":" + entry.getValue() +",";
            }
            content += ")";
            return content;
        }
    }
    
}
