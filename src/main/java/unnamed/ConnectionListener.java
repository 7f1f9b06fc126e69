/*
 * Lets a single object receive both the connection-open event and each incoming Packet through one
 * receiver type.
 */
package unnamed;

/**
 * Receives what the socket transport (Network) reads: one call when the connection is open, then
 * one call for each message from the server, in the order the server sent them.
 */
public interface ConnectionListener {
    void onConnected();

    void handlePacket(Packet packet);
}
