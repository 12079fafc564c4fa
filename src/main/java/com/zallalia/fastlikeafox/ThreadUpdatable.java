/*
 * A single callback that advances an actor by the elapsed time delta, called apart from the
 * stage's own act pass.
 */
package com.zallalia.fastlikeafox;

/**
 * A background-stage actor that App also updates on its update thread.
 */
public interface ThreadUpdatable {
    void updateOnThread(float delta);
}
