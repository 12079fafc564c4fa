package com.zallalia.fastlikeafox;

import java.util.ArrayList;

/**
 * Worker that can run arbitrary tasks in the background.
 */
public class BackgroundWorker {
	/** The thread on which runnables will be executed */
	private BackgroundThread mThread = new BackgroundThread();

	/**
	 * Special runnable that clears its pending flag after it is done
	 */
	private class BarrierRunnable implements Runnable {
		Runnable runnable;
		final Object lock = new Object();
		/**
		 * Set by run() before submission and cleared under lock once the wrapped runnable
		 * finishes.
		 */
		boolean pending;

		@Override
		public void run() {
			runnable.run();

			synchronized (lock) {
				pending = false;
				lock.notify();
			}
		}
	}

	/**
	 * Thread that executes runnables as they come in
	 */
	private class BackgroundThread extends Thread {
		private final Object mLock = new Object();
		private ArrayList<Runnable> mNextRunnables = new ArrayList<Runnable>();

		public void submit(Runnable r) {
			synchronized (mLock) {
				mNextRunnables.add(r);
				mLock.notify();
			}
		}

		@Override
		public void run() {
			while (true) {
				try {
					Runnable r;

					synchronized (mLock) {
						while (mNextRunnables.isEmpty()) {
							mLock.wait();
						}
						// Runnables run one at a time, in the order they were submitted.
						r = mNextRunnables.get(0);
						mNextRunnables.remove(0);
					}

					r.run();
				} catch (InterruptedException e) {
					e.printStackTrace();
					// An interrupt ends the thread. Anything submitted afterwards is queued but
					// never run.
					break;
				}
			}
		}
	}

	BarrierRunnable mBarrierRunnable;

	public BackgroundWorker() {
		mThread.start();
	}

	/**
	 * Run the given runnable on the worker's thread
	 */
	public void run(Runnable r) {
		// While the barrier is on, each runnable gets a BarrierRunnable of its own, and only the
		// most recently submitted one can be waited on.
		if (mBarrierRunnable != null) {
			mBarrierRunnable = new BarrierRunnable();
			mBarrierRunnable.runnable = r;
			mBarrierRunnable.pending = true;
			mThread.submit(mBarrierRunnable);
		} else {
			mThread.submit(r);
		}
	}

	/**
	 * Enable barrier so the calling thread can wait for the next submitted
	 * runnable to run
	 */
	public void enableBarrier() {
		mBarrierRunnable = new BarrierRunnable();
	}

	/**
	 * Is the barrier currently enabled?
	 */
	public boolean barrierEnabled() {
		return mBarrierRunnable != null;
	}

	/**
	 * Wait until the last submitted runnable is executed. The barrier must
	 * be enabled.
	 */
	public void waitForBarrier() {
		// Returns at once if that runnable has already finished. An interrupt also returns without
		// waiting.
		try {
			synchronized (mBarrierRunnable.lock) {
				while (mBarrierRunnable.pending) {
					mBarrierRunnable.lock.wait();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Is this thread executing on the worker's thread?
	 */
	public boolean isCurrent() {
		return Thread.currentThread().equals(mThread);
	}
}
