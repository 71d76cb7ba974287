/*
 * Round-trips MediaEvent types through bytes. The ping is marshalled into a pooled MshBuffer, the
 * buffer goes back to the pool, and a new object unmarshalls the bytes and must restore the header
 * fields (len, uri, res) and the body. StatEventBytes writes the stat layout by hand with
 * ProtoPacket calls, and METMediaStat must read it back into statMap and one streamMap entry per
 * stream.
 */
package com.zalsaza.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsaza.live.yyproto.MediaByteBufferPool;
import com.zalsaza.live.yyproto.MshBuffer;
import com.zalsaza.live.yyproto.ProtoPacket;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The engine's event bytes decoded by the MediaEvent classes. */
public class MediaEventTest {

    @Test
    public void pingEventReadsBackWhatItMarshalled() {
        MediaEvent.METMedia2SignalPing ping = new MediaEvent.METMedia2SignalPing();
        ping.setUri(9);
        ping.stamp = 123456789;
        // The buffer holds 64 bytes at the start and is taken from the shared pool; freeBuffer
        // returns it once the bytes are in hand.
        MshBuffer buffer = new MshBuffer(64, MediaByteBufferPool.get());
        byte[] bytes = ping.HPmarshall(buffer);
        buffer.freeBuffer();

        MediaEvent.METMedia2SignalPing got = new MediaEvent.METMedia2SignalPing();
        got.unmarshall(bytes);
        assertEquals(bytes.length, got.getLen());
        assertEquals(9, got.getUri());
        // res is never set here, so the 200 read back is what the packet writes when no value is
        // given.
        assertEquals(200, got.getRes());
        assertEquals(MediaEvent.evtType.MET_MEDIA_SIGNAL_PING, got.eventType());
        assertEquals(123456789, got.stamp);
    }

    /** Writes a media stat event as the engine lays it out: header, type, then the fields. */
    private static class StatEventBytes extends ProtoPacket {
        @Override
        public byte[] marshall() {
            // The order is event type, stat type 1, uid 42, the stat map, the stream count 2, and
            // then each stream's 64-bit id followed by its data map. The count must equal the
            // number of id/map pairs that follow, or the reader falls out of step.
            pushInt(MediaEvent.evtType.MET_MEDIA_STAT);
            pushInt(1);
            pushInt(42);
            Map<Integer, Integer> statMap = new HashMap<Integer, Integer>();
            statMap.put(0, 1001);
            statMap.put(1, 5120);
            pushMap(statMap, Integer.class);
            pushInt(2);
            // 7000000001 is beyond the int range, so the id must travel as a 64-bit value and
            // comes back as a long key.
            pushInt64(7000000001L);
            pushMap(new HashMap<Integer, Integer>(), Integer.class);
            pushInt64(7000000002L);
            Map<Integer, Integer> dataMap = new HashMap<Integer, Integer>();
            dataMap.put(3, 25);
            pushMap(dataMap, Integer.class);
            return super.marshall();
        }
    }

    @Test
    public void mediaStatReadsMapAndEachStream() {
        MshBuffer buffer = new MshBuffer(64, MediaByteBufferPool.get());
        byte[] bytes = new StatEventBytes().HPmarshall(buffer);
        buffer.freeBuffer();

        MediaEvent.METMediaStat evt = new MediaEvent.METMediaStat();
        evt.unmarshall(bytes);
        assertEquals(MediaEvent.evtType.MET_MEDIA_STAT, evt.eventType());
        assertEquals(1, evt.statType);
        assertEquals(42, evt.uid);
        assertEquals(Integer.valueOf(1001), evt.statMap.get(0));
        assertEquals(Integer.valueOf(5120), evt.statMap.get(1));
        assertEquals(2, evt.streamMap.size());
        // The first stream's empty map reads back with no entries and does not consume the second
        // stream's id.
        assertTrue(evt.streamMap.get(7000000001L).dataMap.isEmpty());
        assertEquals(Integer.valueOf(25), evt.streamMap.get(7000000002L).dataMap.get(3));
    }
}
