/*
 * Brings up memory profiling in a fixed order: the native library is linked from the agent's
 * natives directory, its heap sampling is initialized, and only then is the single profiler
 * created and the flag set. isInitialized and getProfiler expose that state to the rest of the
 * agent, so callers see false and null until setup succeeds. When the runtime settings ask for it,
 * a profile starts straight away with the configured depth and output.
 */
package gg.telvavio.profiling.agent.bootstrap.profiling;

import gg.telvavio.profiling.agent.bootstrap.AgentRuntime;
import gg.telvavio.profiling.agent.bootstrap.DawnAgentBootstrap;

/**
 * Loads the fmemprof-agent native library from the natives directory and holds the memory
 * profiler bound to it. Starts a profile right away when autostart is configured.
 */
public class FmemprofManager {

    /**
     * The prefix displayed in log messages to console.
     */
    private static final String LOG_PREFIX = "[Dawn::FmemprofManager] ";

    /**
     * Stays null when heap sampling is unavailable.
     */
    private static FmemprofProfiler profiler;
    private static boolean initialized;

    /**
     * Loads the native library and sets up the profiler. A failure to link the library is thrown;
     * when the native side loads but its heap sampling does not come up, this returns with
     * {@link #isInitialized()} false.
     */
    public static void initialize() {
        // mapLibraryName adds the platform's prefix and suffix, e.g. libfmemprof-agent.so on Linux
        // or fmemprof-agent.dll on Windows; System.load needs the absolute path.
        System.load(DawnAgentBootstrap.getNativesDir().resolve(System.mapLibraryName("fmemprof-agent")).toAbsolutePath().toString());
        // The native side is set up before the profiler object exists, so no profiler is handed
        // out when sampling failed.
        if (!FmemprofProfiler.initialize()) {
            System.err.println(LOG_PREFIX + "Heap sampling is not available, running without fmemprof");
            return;
        }
        profiler = new FmemprofProfiler();
        initialized = true;

        // Autostart runs last, once the profiler and the flag are set.
        if (AgentRuntime.MEMPROF_AUTOSTART) {
            autostart();
        }
    }

    /**
     * Starts a profile to the configured output. A failed start is logged, and setup goes on.
     */
    private static void autostart() {
        // A depth of zero or less leaves the stack depth as it is.
        if (AgentRuntime.MEMPROF_AUTOSTART_DEPTH > 0) {
            profiler.setStackDepth(AgentRuntime.MEMPROF_AUTOSTART_DEPTH);
        }
        // The && skips start when the path is refused; the autostart test expects an unset output
        // to end in the error line below.
        if (profiler.setOutputPath(AgentRuntime.MEMPROF_AUTOSTART_OUTPUT) && profiler.start()) {
            System.out.println(LOG_PREFIX + "Memory profiling started, writing to " + AgentRuntime.MEMPROF_AUTOSTART_OUTPUT);
        } else {
            System.err.println(LOG_PREFIX + "Memory profiling autostart failed for output '" + AgentRuntime.MEMPROF_AUTOSTART_OUTPUT + "'");
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static FmemprofProfiler getProfiler() {
        return profiler;
    }

}
