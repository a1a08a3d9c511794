/*
 * Runs the map transfer server and client together in one JVM over localhost, each on its own
 * thread. The server takes requests on 12345 and opens its own outgoing channel on 12346. The
 * client, given the same ports in the same order, sends on 12345 and answers on 12346. The client
 * sends two maps and prints the server's fixed reply. The server drops the connection three
 * seconds after starting, and the client later reconnects and sends once more.
 */
import java.util.LinkedHashMap;
import java.util.Map;

import net.galnelia.util.transfer.MapTransferCallback;
import net.galnelia.util.transfer.MapTransferClient;
import net.galnelia.util.transfer.MapTransferServer;

public class Test {

    public static void main(String[] args) throws Exception {
        new Thread() {
            @Override public void run() {
                try { server(); } catch(Exception exception) { exception.printStackTrace(); }
            }
        }.start();
        // The server's listener threads bind their ports asynchronously: let them before connecting.
        Thread.sleep(1000);
        new Thread() {
            @Override public void run() {
                try { client(); } catch(Exception exception) { exception.printStackTrace(); }
            }
        }.start();
        // Keeps main alive while the exchange runs; the two worker threads are not daemons, so the
        // JVM also waits for them to finish.
        Thread.sleep(10000);
    }

    private static void server() throws Exception {
        MapTransferServer s = new MapTransferServer(12345, 12346);
        s.setCallback(new MapTransferCallback() {
            @Override public void onConnect() { System.out.println("# Server onConnect: "); }
            @Override public void onDisconnect() { System.out.println("# Server onDisconnect: "); }
            @Override public Map<String, String> onReceive(Map<String, String> map) {
                System.out.println("# Server onReceive: map=" + map);
                Map<String, String> result = new LinkedHashMap<>();
                result.put("HOGE", "FUGA");
                return result;
            }
        });
        s.start();
        // Gives the client time to connect and send before the server drops the link; disconnect
        // leaves the listener threads running, so the later reconnect is still accepted.
        Thread.sleep(3000);
        s.disconnect();
        Thread.sleep(3000);
    }

    private static void client() throws Exception {
        MapTransferClient c = new MapTransferClient("localhost", 12345, 12346);
        c.setCallback(new MapTransferCallback() {
            @Override public void onConnect() { System.out.println("# Client onConnect: "); }
            @Override public void onDisconnect() { System.out.println("# Client onDisconnect: "); }
            @Override public Map<String, String> onReceive(Map<String, String> map) {
                System.out.println("# Client onReceive: map=" + map);
                return null;
            }
        });
        c.connect(5000);

        Map<String, String> map = new LinkedHashMap<>();
        map.put("key1", "value1");
        map.put("key2", "value2");
        c.send(map);

        map.clear();
        map.put("key3", "こんにち" + "は");
        Map<String, String> result = c.send(map);
        System.out.println("RESULT=" + result);

        // Waits past the server's disconnect, so the second connect opens a fresh pair of sockets.
        Thread.sleep(10000);

        c.connect(5000);
        map.clear();
        map.put("key4", "value4");
        c.send(map);
    }

}
