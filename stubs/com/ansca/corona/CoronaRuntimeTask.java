// Stand-in for the engine's CoronaRuntimeTask (the engine is a host program, not rebuilt here).
package com.ansca.corona;

/** Work to run later on the runtime's thread. */
public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
