// Stand-in for the android-websockets WebSocketClient, which no registry serves: it hands the
// connection on to org.java-websocket's client.
package com.codebutler.android_websockets;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

public class WebSocketClient {
    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final org.java_websocket.client.WebSocketClient mClient;

    /** extraHeaders may be null. */
    public WebSocketClient(URI uri, final Listener listener, Map<String, String> extraHeaders) {
        mClient = new org.java_websocket.client.WebSocketClient(uri, extraHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                listener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    /** Connects on a background thread; the listener hears the outcome. */
    public void connect() {
        mClient.connect();
    }

    public void send(String message) {
        // Sends straight through org.java-websocket, which throws when the socket is not open.
        // android-websockets sends on its own thread and reports failures through onError.
        mClient.send(message);
    }
}
