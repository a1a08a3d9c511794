/*
 * Server end of the two-socket map link, serving one client at a time. start launches two daemon
 * listener threads. One accepts the connection whose requests a recv thread answers through the
 * callback; the other accepts the connection that send uses for requests this side starts. The
 * recv thread reads nothing until the send side is accepted and isConnected is set, so a client
 * must open both sockets. Listeners, the recv thread, send or the caller may trigger disconnect,
 * which an atomic flag limits to one run at a time.
 */
package net.galnelia.util.transfer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.galnelia.util.jersey.fastpack.BytePacker;
import net.galnelia.util.jersey.fastpack.ByteUnpacker;

public class MapTransferServer {

    private static final int READ_TIMEOUT = 60 * 1000;

    private int recvPort;
    /**
     * Read by the listener threads on every pass, hence volatile; stop clears it.
     */
    private volatile boolean isRunning;

    private Thread recvListenThread;
    private ServerSocket recvListenSocket;
    private Socket recvSocket;
    private BytePacker recvPacker;
    private ByteUnpacker recvUnpacker;
    private Thread recvThread;

    private int sendPort;
    private Thread sendListenThread;
    private ServerSocket sendListenSocket;
    private Socket sendSocket;
    private BytePacker sendPacker;
    private ByteUnpacker sendUnpacker;

    private MapTransferCallback callback;

    /**
     * Set once the send connection is accepted and cleared by disconnect; polled by the recv
     * thread, and by sendListen, which waits for it to drop before taking a new connection.
     */
    private volatile boolean isConnected;
    /**
     * True while a disconnect runs; lets only one caller tear down at a time and holds off the
     * recv thread's reads meanwhile.
     */
    private AtomicBoolean isDisconnecting = new AtomicBoolean(false);

    public MapTransferServer(int recvPort, int sendPort) {
        this.recvPort = recvPort;
        this.sendPort = sendPort;
    }

    public void setCallback(MapTransferCallback callback) {
        this.callback = callback;
    }

    /**
     * Each listener thread reruns its listen method after any exception for as long as isRunning
     * holds, rebinding its port each time.
     */
    public void start() {
        isRunning = true;

        recvListenThread = new Thread() {
            @Override
            public void run() {
                while(isRunning) {
                    try { recvListen(); } catch(Exception exception) { exception.printStackTrace(); }
                }
            }
        };
        recvListenThread.setDaemon(true);
        recvListenThread.start();

        sendListenThread = new Thread() {
            @Override
            public void run() {
                while(isRunning) {
                    try { sendListen(); } catch(Exception exception) { exception.printStackTrace(); }
                }
            }
        };
        sendListenThread.setDaemon(true);
        sendListenThread.start();
    }

    /**
     * Clears isRunning before closing the listening sockets, so the accept that each close
     * interrupts throws into loops that then stop instead of rebinding.
     */
    public void stop() {
        if(isRunning) {
            isRunning = false;

            disconnect();

            for(int i = 0; i < 10; i++) {
                if(recvListenSocket != null) {
                    try { recvListenSocket.close(); } catch(Exception ignore) { }
                }
                if(recvListenThread != null) {
                    try { recvListenThread.interrupt(); } catch(Exception ignore) { }
                    try { recvListenThread.join(1000); } catch(Exception ignore) { }
                }
                recvListenThread = null;
                recvListenSocket = null;

                if(sendListenSocket != null) {
                    try { sendListenSocket.close(); } catch(Exception ignore) { }
                }
                if(sendListenThread != null) {
                    try { sendListenThread.interrupt(); } catch(Exception ignore) { }
                    try { sendListenThread.join(); } catch(Exception ignore) { }
                }
                sendListenThread = null;
                sendListenSocket = null;
            }
        }
    }

    /**
     * Binds the request port with address reuse, so a rebind after an error is not refused by a
     * lingering old socket. Each accepted socket replaces the current client: the existing pair is
     * disconnected first, then a new daemon recv thread serves the new socket.
     */
    protected void recvListen() throws Exception {
        InetSocketAddress address = new InetSocketAddress(recvPort);
        recvListenSocket = new ServerSocket();
        recvListenSocket.setReuseAddress(true);
        recvListenSocket.bind(address);

        while(isRunning) {
            Socket socket = recvListenSocket.accept();

            if(recvSocket != null) {
                disconnect();
            }

            try {
                recvSocket = socket;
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
                continue;
            }
            catch(IOException exception) {
                exception.printStackTrace();
                disconnect();
                throw exception;
            }
        }
    }

    /**
     * Binds the send port and takes each accepted socket as the send channel once the previous
     * connection is released. onConnect runs before isConnected is set, so the recv thread starts
     * reading only after the callback returns.
     */
    protected void sendListen() throws Exception {
        InetSocketAddress address = new InetSocketAddress(sendPort);
        sendListenSocket = new ServerSocket();
        sendListenSocket.setReuseAddress(true);
        sendListenSocket.bind(address);

        while(isRunning) {
            Socket socket = sendListenSocket.accept();

            // wait until the previous connection has been released
            while(isConnected) {
                try { Thread.sleep(10); } catch(Exception ignore) { }
            }

            try {
                sendSocket = socket;
                sendSocket.setSoTimeout(READ_TIMEOUT);
                sendPacker = new BytePacker(sendSocket.getOutputStream());
                sendUnpacker = new ByteUnpacker(sendSocket.getInputStream());

                if(callback != null) {
                    try {
                        callback.onConnect();
                    }
                    catch(Exception exception) {
                        exception.printStackTrace();
                    }
                }

                isConnected = true;
            }
            catch(IOException exception) {
                exception.printStackTrace();
                disconnect();
                throw exception;
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isDisconnecting() {
        return isDisconnecting.get();
    }

    public void disconnect() {
        if(!isDisconnecting.compareAndSet(false, true)) {
            return;
        }

        // In practice this makes one pass; it repeats, at most ten times, only when joining the
        // recv thread throws. The receive socket is closed first so a recv thread blocked in
        // readString fails out before it is joined.
        for(int i = 0; i < 10; i++) {
            if(recvSocket != null) {
                try { recvSocket.close(); recvSocket = null; } catch(Exception ignore) { }
            }
            // The recv thread, disconnecting after a read error, neither interrupts nor joins itself.
            if(recvThread != null && recvThread != Thread.currentThread()) {
                try { recvThread.interrupt(); } catch(Exception ignore) { }
                try { recvThread.join(1000); recvThread = null; } catch(Exception ignore) { continue; }
            }
            if(sendSocket != null) {
                try { sendSocket.close(); sendSocket = null; } catch(Exception ignore) { }
            }
            break;
        }

        recvSocket = null;
        recvThread = null;
        sendSocket = null;

        // Checked before the flag is cleared, so onDisconnect fires only for a connection whose
        // send side was accepted.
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
        isDisconnecting.set(false);
    }

    /**
     * Loops until recvSocket is cleared, sleeping in 10 ms steps while no send connection exists
     * or a disconnect is under way. Each request string becomes a map for onReceive, and the
     * result, or a null marker, is written back. A callback exception writes no reply, and any
     * other failure calls disconnect, whose clearing of recvSocket ends the loop.
     */
    protected void recv() throws Exception {
        while(recvSocket != null) {
            try {
                while(isConnected == false || isDisconnecting.get()) {
                    Thread.sleep(10);
                }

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
     * Returns null without any I/O when no send connection is held or the map is null. The reply
     * read is bounded by READ_TIMEOUT; only a SocketException disconnects, and other errors
     * propagate with the connection kept.
     */
    public Map<String, String> send(Map<String, String> map) throws Exception {
        if(sendSocket == null) {
            return null;
        }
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

    /**
     * Both address getters report the request connection, not the send one, and return null when
     * no request connection is held.
     */
    public SocketAddress getLocalSocketAddress() {
        if(recvSocket != null) {
            return recvSocket.getLocalSocketAddress();
        }
        return null;
    }

    public SocketAddress getRemoteSocketAddress() {
        if(recvSocket != null) {
            return recvSocket.getRemoteSocketAddress();
        }
        return null;
    }

}
