/*
 * Maps the game's tracing calls onto android.os.Trace sections; each begin needs a matching end on
 * the same thread.
 */
package com.zallalia.fastlikeafox;

import android.os.Trace;

import com.zallalia.fastlikeafox.platform.Tracing;

public class AndroidTracing implements Tracing {
	@Override
	public void begin(String name) {
		Trace.beginSection(name);
	}

	@Override
	public void end() {
		Trace.endSection();
	}
}
