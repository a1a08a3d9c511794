/*
 * Tests a server and a client that trade string maps over two loopback ports: one for the client's
 * requests and one for the server's pushes. Each test starts a new server on two free ports, with
 * a Recorder on each end that queues connect, disconnect and received-map events. The tests check
 * what each send returns and the order in which these events arrive. connect() waits until both
 * listeners are bound before the client connects, and stop() disconnects the client and stops the
 * server after every test.
 */
package net.galnelia.util.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MapTransferTest {

    /** Records "connect", "disconnect" and every received map, and answers with reply. */
    static class Recorder implements MapTransferCallback {
        /**
         * Holds the strings "connect" and "disconnect" and each received map, in arrival order;
         * the queue is unbounded, so a callback never blocks on it.
         */
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        /**
         * Volatile so that a reply the test thread sets is seen by whatever thread runs onReceive;
         * by default the received map is echoed back.
         */
        volatile UnaryOperator<Map<String, String>> reply = map -> map;

        @Override public void onConnect() { events.add("connect"); }
        @Override public void onDisconnect() { events.add("disconnect"); }
        /**
         * The map is queued before the reply is computed, and the reply becomes the sender's send
         * result: with reply returning null, client.send returns null.
         */
        @Override public Map<String, String> onReceive(Map<String, String> map) {
            events.add(map);
            return reply.apply(map);
        }

        /**
         * Fails after 5 s instead of hanging when an expected callback never comes.
         */
        Object next() throws InterruptedException {
            Object event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(event, "no event within 5 s");
            return event;
        }
    }

    private final Recorder serverSide = new Recorder();
    private final Recorder clientSide = new Recorder();
    private MapTransferServer server;
    private MapTransferClient client;

    private int recvPort;
    private int sendPort;

    @BeforeEach
    void start() throws Exception {
        // Binds two ephemeral sockets only to learn two free ports; both are closed again before
        // the server binds them.
        try(ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            recvPort = a.getLocalPort();
            sendPort = b.getLocalPort();
        }
        server = new MapTransferServer(recvPort, sendPort);
        server.setCallback(serverSide);
        server.start();
        // The client gets the same port pair in the same order as the server, but stays
        // unconnected until a test calls connect().
        client = new MapTransferClient(InetAddress.getLoopbackAddress(), recvPort, sendPort);
        client.setCallback(clientSide);
    }

    @AfterEach
    void stop() {
        // Runs even for tests that never connect the client, such as
        // requestConnectionEndClosesPushConnection.
        client.disconnect();
        server.stop();
    }

    /**
     * Connects once both listeners are bound. A connect that reaches only one of them would leave
     * the server a half connection whose teardown races the next one.
     */
    private void connect() throws Exception {
        awaitListeners();
        client.connect(1000);
    }

    private void awaitListeners() throws Exception {
        // Probes each port by trying to bind it: a BindException means the server holds it. A
        // successful probe is closed, and the loop sleeps 10 ms and tries again, up to 500 times
        // (about 5 s).
        for(int port : new int[] { recvPort, sendPort }) {
            for(int i = 0; ; i++) {
                try(ServerSocket probe = new ServerSocket(port)) {
                    // Checked only while the port is still free, so the test fails on the 500th
                    // probe that binds.
                    assertTrue(i < 500, "server not listening on " + port);
                    Thread.sleep(10);
                }
                catch(BindException bound) {
                    break;
                }
            }
        }
    }

    @Test
    void clientSendReturnsServerCallbackMap() throws Exception {
        connect();
        Map<String, String> map = new LinkedHashMap<>();
        // Keys and values hold non-ASCII text, '=', '&', '%', '+', a space, a newline and an empty
        // string, which a line of key=value pairs must escape.
        map.put("key3", "こんにちは");
        map.put("a=b&c%d+e f", "=&%+ \n");
        map.put("", "");
        map.put("z", "last");
        Map<String, String> result = client.send(map);
        // Entry lists are compared rather than maps, because map equality ignores order; the
        // server's echo must keep the insertion order.
        assertEquals(new ArrayList<>(map.entrySet()), new ArrayList<>(result.entrySet()));
        // The server's events are read after send has returned: first its connect, then the map it
        // received.
        assertEquals("connect", serverSide.next());
        assertEquals(map, serverSide.next());

        serverSide.reply = received -> null;
        assertNull(client.send(Map.of("k", "v")));
    }

    @Test
    void serverSendReturnsClientCallbackMap() throws Exception {
        // Sending before any client has connected returns null.
        assertNull(server.send(Map.of("k", "v")));
        connect();
        assertEquals("connect", serverSide.next());
        // The client's reply is built from the request: q = "質問" gives answer = "質問!".
        clientSide.reply = received -> Map.of("answer", received.get("q") + "!");
        assertEquals(Map.of("answer", "質問!"), server.send(Map.of("q", "質問")));
        assertEquals("connect", clientSide.next());
        assertEquals(Map.of("q", "質問"), clientSide.next());
    }

    @Test
    void connectDisconnectAndReconnect() throws Exception {
        connect();
        assertEquals("connect", clientSide.next());
        assertEquals("connect", serverSide.next());

        // A disconnect started by the server reports to the server first and then to the client;
        // after it, server.send returns null.
        server.disconnect();
        assertEquals("disconnect", serverSide.next());
        assertEquals("disconnect", clientSide.next());
        assertNull(server.send(Map.of("k", "v")));
        // onDisconnect runs just before the client clears its flag.
        for(int i = 0; client.isConnected() && i < 500; i++) {
            Thread.sleep(10);
        }

        // The same client and server objects connect again, and the new connection carries a send
        // as before.
        connect();
        assertEquals("connect", clientSide.next());
        assertEquals("connect", serverSide.next());
        assertEquals(Map.of("key4", "value4"), client.send(Map.of("key4", "value4")));
        assertEquals(Map.of("key4", "value4"), serverSide.next());

        // A disconnect started by the client reports to the client first, then to the server.
        client.disconnect();
        assertEquals("disconnect", clientSide.next());
        assertEquals("disconnect", serverSide.next());
    }

    /** When the request connection ends, the server's recv thread disconnects and closes the push connection too. */
    @Test
    void requestConnectionEndClosesPushConnection() throws Exception {
        // Raw sockets take the place of MapTransferClient, so awaitListeners is called directly.
        awaitListeners();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try(Socket requests = new Socket(loopback, recvPort); Socket pushes = new Socket(loopback, sendPort)) {
            // The server's connect event arrives once both raw sockets are open.
            assertEquals("connect", serverSide.next());
            requests.close();
            // Closing only the request socket makes the server report a disconnect.
            assertEquals("disconnect", serverSide.next());
            pushes.setSoTimeout(5000);
            // A read of -1 shows that the server closed the push socket; the 5 s timeout turns a
            // socket left open into an exception instead of a hang.
            assertEquals(-1, pushes.getInputStream().read());
        }
    }

}
