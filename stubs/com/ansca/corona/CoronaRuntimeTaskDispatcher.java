// Stand-in for the engine's CoronaRuntimeTaskDispatcher (the engine is a host program, not rebuilt here).
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

/** Queues tasks to run later on the runtime's thread, the main looper here. */
public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CoronaRuntimeTaskDispatcher(LuaState L) {
		runtime = new CoronaRuntime(L);
	}

	public void send(final CoronaRuntimeTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Like the engine, each task leaves the Lua stack as it found it.
				LuaState L = runtime.getLuaState();
				int top = L.getTop();
				try {
					task.executeUsing(runtime);
				} finally {
					L.setTop(top);
				}
			}
		});
	}
}
