/*
 * Runs SmartDns lookups against HTTP servers on free local ports, each counting the requests it
 * answers in an AtomicInteger. A test registers server URLs per ISP with SetHttpDnsAddr, then
 * checks what getByName returns and how many times each server was asked. tearDown releases
 * SmartDns and stops every server that was started.
 */
package com.privonix.smartdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HTTP DNS against small servers on this machine, registered as a setting with SetHttpDnsAddr. */
@RunWith(RobolectricTestRunner.class)
public class SmartDnsTest {
    private final List<HttpServer> servers = new ArrayList<>();

    /** A server that answers dns=HOST with the given IPs, or with status 0 when ips is null. */
    private String server(AtomicInteger asked, String... ips) throws Exception {
        // Port 0 lets the system choose a free port; the URL returned reads that port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ip.php", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // Every request body must start with dns=, and only then is the request counted.
            assertTrue(body.toString(StandardCharsets.UTF_8.name()).startsWith("dns="));
            asked.incrementAndGet();
            // status 1 carries the IPs as the message array; status 0 with a text message is what
            // the failing servers send.
            String json = ips == null
                    ? "{\"status\":0,\"message\":\"no such host\"}"
                    : "{\"status\":1,\"message\":[\"" + String.join("\",\"", ips)
                      + "\"],\"results\":{\"result\":{\"user_isp\":\"none\",\"dns_isp\":\"none\"}}}";
            byte[] reply = json.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the body goes out with a fixed length rather than
            // chunked.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ip.php";
    }

    @After
    public void tearDown() {
        // SmartDns is released after each test; stop(0) closes each server without waiting for
        // open exchanges.
        SmartDns.release();
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void getByNameAsksTheServerOnceThenAnswersFromTheCache() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        SmartDnsJni.SetHttpDnsAddr(server(asked, "10.1.2.3", "10.1.2.4"), SDnsCommon.ISP_UNKNOWN);

        SmartDns.DNS_RES first = SmartDns.getByName("live.invalid", 3000, SmartDns.GFLAG_NONE);
        assertTrue(first.errMsg, first.success);
        assertEquals(Arrays.asList("10.1.2.3", "10.1.2.4"), first.IPList);

        SmartDns.DNS_RES second = SmartDns.getByName("live.invalid", 3000, SmartDns.GFLAG_NONE);
        assertTrue(second.success);
        assertEquals(first.IPList, second.IPList);
        // asked is still 1, so the second result never reached the server.
        assertEquals(1, asked.get());
        // The native call returns the same IPs as one string: success, a bar, then each address
        // followed by a comma.
        assertEquals("success|10.1.2.3,10.1.2.4,",
                new String(SmartDnsJni.getHostByName("live.invalid", 3000, SmartDns.GFLAG_NONE)));
    }

    @Test
    public void aFailingServerGivesTheFailureResult() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The cast passes null as the whole array, so ips is null and the server sends status 0,
        // rather than a list holding one null.
        SmartDnsJni.SetHttpDnsAddr(server(asked, (String[]) null), SDnsCommon.ISP_UNKNOWN);

        SmartDns.DNS_RES res = SmartDns.getByName("missing.invalid", 2500, SmartDns.GFLAG_NONE);
        assertFalse(res.success);
        // One request only: a failed answer is not retried at the same server.
        assertEquals(1, asked.get());
    }

    @Test
    public void theScheduleAsksOtherServersWhenTheSameIspServerFails() throws Exception {
        AtomicInteger failing = new AtomicInteger();
        AtomicInteger good = new AtomicInteger();
        SmartDnsJni.SetHttpDnsAddr(server(failing, (String[]) null), SDnsCommon.ISP_UNKNOWN);
        SmartDnsJni.SetHttpDnsAddr(server(failing, (String[]) null), SDnsCommon.ISP_CTL);
        SmartDnsJni.SetHttpDnsAddr(server(good, "10.9.9.1"), SDnsCommon.ISP_CNC);

        SmartDns.DNS_RES res = SmartDns.getByName("scheduled.invalid", 4000, SmartDns.GFLAG_NONE);
        assertTrue(res.errMsg, res.success);
        assertEquals(Arrays.asList("10.9.9.1"), res.IPList);
        // Both failing servers add to one counter, so 2 is their total, not the count for either
        // one.
        assertEquals(2, failing.get());
        assertEquals(1, good.get());
    }
}
