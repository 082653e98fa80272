package gg.telvavio.profiling.agent.bootstrap;

import gg.telvavio.profiling.agent.api.profiling.PerformanceProfilingBits;
import gg.telvavio.profiling.agent.bootstrap.profiling.FmemprofManager;
import gg.telvavio.profiling.agent.bootstrap.profiling.ProfilingTransformer;
import gg.telvavio.profiling.agent.bootstrap.profiling.TracyManager;

import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Bootstrap entry point of the agent: loads the configuration, initializes the native
 * profilers and publishes the backend through AgentBridge
 */
public class DawnAgentBootstrap {

    private static Instrumentation instrumentation;
    private static Path nativesDir;

    /**
     * Agent entry point. The argument is the natives folder, optionally followed by a comma and
     * the config file.
     */
    public static void premain(String args, Instrumentation inst) {
        String[] parts = args.split(",", 2);
        if (parts.length > 1) {
            initializeConfig(Paths.get(parts[1]));
        }
        setup(inst, Paths.get(parts[0]));
    }

    /**
     * Must run before anything reads AgentRuntime, setup included. Otherwise the default file is
     * already loaded and this path is ignored.
     */
    public static void initializeConfig(Path configPath) {
        AgentConfig.initialize(configPath);
    }

    /**
     * Publishing comes last so the backend sees the memprof result and the Tracy client set up
     * above.
     */
    public static void setup(Instrumentation instrumentation, Path nativesDir) {
        DawnAgentBootstrap.instrumentation = instrumentation;
        DawnAgentBootstrap.nativesDir = nativesDir;

        boolean memprofAvailable = false;

        // fmemprof is only initialized when its native library is present in the natives directory
        if (AgentRuntime.MEMPROF && Files.isRegularFile(nativesDir.resolve(System.mapLibraryName("fmemprof-agent")))) {
            // Any Throwable, including a failure to link the native library, leaves memprof
            // unavailable instead of aborting setup.
            try {
                FmemprofManager.initialize();
                // initialize can return without succeeding, so availability is read back
                // afterwards.
                memprofAvailable = FmemprofManager.isInitialized();
            } catch (Throwable t) {
                System.err.println("[Dawn::DawnAgentBootstrap] Failed to initialize fmemprof: " + t);
            }
        }

        // Tracy is only needed when some profiling is enabled
        if (AgentRuntime.PERFORMANCE_PROFILING != PerformanceProfilingBits.NONE) {
            TracyManager.initialize();
        }

        // Methods can only open zones once the client exists, since registerZone needs it
        if (AgentRuntime.tracyClient != null) {
            instrumentation.addTransformer(new ProfilingTransformer());
        }

        // Publish interface to the client
        AgentBridge.publish(memprofAvailable);
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static Path getNativesDir() {
        return nativesDir;
    }
    
}
