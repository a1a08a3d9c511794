/*
 * Hooks called on connect, disconnect and each received map, whose return becomes the reply.
 */
package net.galnelia.util.transfer;

import java.util.Map;

public interface MapTransferCallback {

    void onConnect();

    void onDisconnect();

    Map<String, String> onReceive(Map<String, String> map);

}
