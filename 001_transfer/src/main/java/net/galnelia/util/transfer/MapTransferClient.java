/*
 * Client end of a two-socket link that exchanges string maps with a MapTransferServer. connect
 * opens a send socket for requests this side starts, and a receive socket on which a daemon thread
 * answers the server's requests through the callback's onReceive. Each exchange is one string
 * written and one read back, with MapTransferUtil converting between maps and strings. A failure
 * on either socket ends in disconnect, which closes both and fires onDisconnect once.
 */
package net.galnelia.util.transfer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Map;

import net.galnelia.util.jersey.fastpack.BytePacker;
import net.galnelia.util.jersey.fastpack.ByteUnpacker;

public class MapTransferClient {

    /**
     * Read timeout in milliseconds, applied only to the send socket, so send waits at most a
     * minute for each reply; the receive socket has none and blocks until the server sends.
     */
    private static final int READ_TIMEOUT = 60 * 1000;

    private SocketAddress sendEndpoint;
    private Socket sendSocket;
    private BytePacker sendPacker;
    private ByteUnpacker sendUnpacker;

    private SocketAddress recvEndpoint;
    private Socket recvSocket;
    private BytePacker recvPacker;
    private ByteUnpacker recvUnpacker;
    private Thread recvThread;

    private MapTransferCallback callback;

    /**
     * Set only after both sockets are open and the receive thread has started; disconnect checks
     * it so onDisconnect fires once per connection.
     */
    private boolean isConnected;

    public MapTransferClient(String hostname, int sendPort, int recvPort) {
        sendEndpoint = new InetSocketAddress(hostname, sendPort);
        recvEndpoint = new InetSocketAddress(hostname, recvPort);
    }

    public MapTransferClient(InetAddress address, int sendPort, int recvPort) {
        sendEndpoint = new InetSocketAddress(address, sendPort);
        recvEndpoint = new InetSocketAddress(address, recvPort);
    }

    public void setCallback(MapTransferCallback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Connects the send socket before the receive socket, each within timeout milliseconds. Any
     * IOException on the way closes whatever was opened and is rethrown, leaving isConnected false
     * so onDisconnect does not fire.
     */
    public void connect(int timeout) throws IOException {
        try {
            sendSocket = new Socket();
            sendSocket.setSoTimeout(READ_TIMEOUT);
            sendSocket.connect(sendEndpoint, timeout);
            sendPacker = new BytePacker(sendSocket.getOutputStream());
            sendUnpacker = new ByteUnpacker(sendSocket.getInputStream());

            recvSocket = new Socket();
            recvSocket.connect(recvEndpoint, timeout);
            recvPacker = new BytePacker(recvSocket.getOutputStream());
            recvUnpacker = new ByteUnpacker(recvSocket.getInputStream());
            recvThread = new Thread() {
                @Override public void run() {
                    try {
                        recv();
                    }
                    catch(Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
            recvThread.setDaemon(true);
            recvThread.start();

            isConnected = true;
            if(callback != null) {
                try {
                    callback.onConnect();
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        catch(IOException exception) {
            disconnect();
            throw exception;
        }
    }

    public void disconnect() {
        // Closes both sockets first so a blocking read in the receive thread fails and the thread
        // can end, then joins it for up to a second; the loop repeats, at most ten times, only
        // when interrupting or joining throws.
        for(int i = 0; i < 10; i++) {
            if(sendSocket != null) {
                try { sendSocket.close(); sendSocket = null; } catch(Exception ignore) { }
            }
            if(recvSocket != null) {
                try { recvSocket.close(); recvSocket = null; } catch(Exception ignore) { }
            }
            if(recvThread != null) {
                try { recvThread.interrupt(); } catch(Exception ignore) { }
                try {
                    recvThread.join(1000);
                    recvThread = null;
                    break;
                }
                catch(Exception ignore) { }
            }
            else {
                break;
            }
        }
        sendSocket = null;
        recvSocket = null;
        recvThread = null;

        if(isConnected) {
            if(callback != null) {
                try {
                    callback.onDisconnect();
                }
                catch(Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        isConnected = false;
    }

    /**
     * Serves the server's requests until recvSocket is cleared. Each string read becomes a map for
     * onReceive, and the result is written back, or a null marker when there is no callback or the
     * result serializes to null. A callback exception skips the reply for that request; any other
     * failure disconnects, which clears recvSocket.
     */
    protected void recv() throws Exception {
        while(recvSocket != null) {
            try {
                String strParams = recvUnpacker.readString();
                Map<String, String> params = MapTransferUtil.stringToMap(strParams);
                if(callback != null) {
                    try {
                        Map<String, String> result = callback.onReceive(params);
                        String strResult = MapTransferUtil.mapToString(result);
                        if(strResult != null) {
                            recvPacker.writeString(strResult);
                        }
                        else {
                            recvPacker.writeNull();
                        }
                    }
                    catch(Exception exception) {
                        exception.printStackTrace();
                        continue;
                    }
                }
                else {
                    recvPacker.writeNull();
                }
            }
            catch(Exception exception) {
                disconnect();
            }
        }
    }

    /**
     * Writes the map, then blocks on the send socket for the reply. Only a SocketException
     * disconnects; other IOExceptions, such as a read timeout, propagate with the connection left
     * open.
     */
    public Map<String, String> send(Map<String, String> map) throws IOException {
        if(map == null) {
            return null;
        }

        try {
            String s = MapTransferUtil.mapToString(map);
            sendPacker.writeString(s);
            String strResult = sendUnpacker.readString();
            return MapTransferUtil.stringToMap(strResult);
        }
        catch(SocketException exception) {
            disconnect();
            throw exception;
        }
    }

    public InetAddress getLocalAddress() {
        if(isConnected && sendSocket != null) {
            if(sendSocket.getInetAddress() != null) {
                return sendSocket.getLocalAddress();
            }
        }
        return null;
    }

}
