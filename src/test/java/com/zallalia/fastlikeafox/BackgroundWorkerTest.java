/*
 * Checks BackgroundWorker's barrier by queueing work while the worker thread is held up, then
 * releasing it and waiting on the barrier.
 */
package com.zallalia.fastlikeafox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;

public class BackgroundWorkerTest {
    /**
     * With the barrier on, two runnables handed in before the worker gets to them each run once,
     * in order, and the barrier waits for the last one.
     */
    @Test
    public void eachRunnableRunsOnceBehindTheBarrier() throws Exception {
        BackgroundWorker worker = new BackgroundWorker();
        final CountDownLatch busy = new CountDownLatch(1);
        // This first runnable blocks the worker on the latch, so the two that follow are both
        // handed in before the worker can take either.
        worker.run(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        // StringBuffer's synchronized appends happen on the worker thread and are read on the test
        // thread.
        final StringBuffer ran = new StringBuffer();
        worker.enableBarrier();
        worker.run(new Runnable() {
            @Override
            public void run() {
                ran.append("a");
            }
        });
        worker.run(new Runnable() {
            @Override
            public void run() {
                ran.append("b");
            }
        });
        // Releases the blocked runnable only after both others are queued; if either ran twice or
        // out of order, ran would not read ab.
        busy.countDown();
        worker.waitForBarrier();
        assertEquals("ab", ran.toString());
    }
}
