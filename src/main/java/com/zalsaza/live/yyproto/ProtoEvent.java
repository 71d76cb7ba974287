package com.zalsaza.live.yyproto;

/**
 * Events that the signalling engine hands to YYSdk.onEvent: a ProtoPacket whose body starts with
 * the event type, followed by that event's fields.
 */
public class ProtoEvent {
    public static class ProtoEventBase extends ProtoPacket {
        public int eventType = 0;

        public void unmarshal(byte[] buf) {
            unmarshall(buf);
            eventType = popInt();
        }
    }

    /**
     * Login result (event type 1): res 200 is success; uClientIp is the client's address as the server saw it.
     */
    public static class ProtoEvtLoginRes extends ProtoEventBase {
        public int res = 0;
        public int uid = 0;
        public int uClientIp = 0;

        @Override
        public void unmarshal(byte[] buf) {
            super.unmarshal(buf);
            res = popInt();
            uid = popInt();
            uClientIp = popInt();
        }
    }
}
