/*
 * Contract for a cast transport: start hands over the Listener, routes lists receivers to pass to
 * selectRoute, and sendMessage reaches the selected one until stop.
 */
package com.zallalia.fastlikeafox.cast;

import java.util.ArrayList;

/**
 * A cast transport: named routes to receivers and string messages to and from the selected one.
 */
public interface CastBackend {
    interface Listener {
        void onConnected();

        void onDisconnected();

        void onMessage(String message);
    }

    class Route {
        public String name;
    }

    void start(Listener listener);

    void stop();

    ArrayList<Route> routes();

    void selectRoute(Route route);

    void sendMessage(String message);
}
