/*
 * Checks that requests serialised by ProtoReq classes read back through ProtoPacket. The length,
 * URI and res value come first, then each field is popped in the order the request wrote it.
 */
package com.privonix.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalsaza.live.yyproto.ProtoPacket;

import java.util.Arrays;

import org.junit.Test;

public class ProtoReqTest {

    @Test
    public void loginReqReadsBackThroughProtoPacket() {
        char[] longToken = new char[20000];
        Arrays.fill(longToken, 't');
        // A 20000-character token checks that a long string comes back whole and that getLen still
        // equals the full byte count.
        byte[] bytes = new ProtoReq.LoginReq("anchor", "pw", new String(longToken), 2).getBytes();

        ProtoPacket packet = new ProtoPacket();
        packet.unmarshall(bytes);
        assertEquals(bytes.length, packet.getLen());
        assertEquals(ProtoReq.URI_LOGIN, packet.getUri());
        assertEquals(200, packet.getRes());
        assertEquals("anchor", packet.popString32());
        assertEquals("pw", packet.popString32());
        assertEquals(new String(longToken), packet.popString32());
        assertEquals(2, packet.popInt());
    }

    @Test
    public void configAndSubscribeRequestsCarryTheirFields() {
        ProtoReq.PlatformConfigInfoReq config = new ProtoReq.PlatformConfigInfoReq();
        config.addApInfo(1, "127.0.0.1", "4000");
        ProtoPacket packet = new ProtoPacket();
        packet.unmarshall(config.getBytes());
        assertEquals(ProtoReq.URI_PLATFORM_CONFIG_INFO, packet.getUri());
        // addApInfo's three arguments come back as one int and two strings, in call order.
        assertEquals(1, packet.popInt());
        assertEquals("127.0.0.1", packet.popString32());
        assertEquals("4000", packet.popString32());

        // The media SDK's name for the family, with a null context sent as empty.
        com.zalsaza.live.yyproto.ProtoReq.UnSubSvcType unsub = new com.zalsaza.live.yyproto.ProtoReq.UnSubSvcType(1);
        unsub.context = null;
        byte[] bytes = unsub.getBytes();
        packet.unmarshall(bytes);
        // The packet is 18 bytes in all, and the other ProtoReq class writes the same URI as this
        // package's URI_UNSUB_SVC_TYPE.
        assertEquals(10 + 4 + 4, packet.getLen());
        assertEquals(ProtoReq.URI_UNSUB_SVC_TYPE, packet.getUri());
        assertEquals(1, packet.popInt());
        assertTrue(packet.popString32().isEmpty());
    }
}
