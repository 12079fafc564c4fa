/*
 * Sections nest like a stack, so every begin needs one end.
 */
package com.zallalia.fastlikeafox.platform;

/**
 * Named trace sections; each end() closes the most recent begin() on the same thread.
 */
public interface Tracing {
    void begin(String name);

    void end();
}
