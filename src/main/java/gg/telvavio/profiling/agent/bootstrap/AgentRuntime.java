/*
 * Exposes agent settings as static fields computed once, in declaration order, when the class
 * initializes, each read through AgentConfig. The config source therefore has to be settled before
 * the first access to this class. Next to these constants it holds mutable static slots for the
 * Tracy client, the sparse-capture object and the render thread, which this class never assigns
 * itself.
 */
package gg.telvavio.profiling.agent.bootstrap;

import gg.telvavio.profiling.agent.api.profiling.PerformanceProfilingBits;
import gg.telvavio.profiling.agent.api.profiling.ZoneColors;
import gg.telvavio.tracy.TracyClient;
import gg.telvavio.tracy.TracySparseCapture;

/**
 * AgentRuntime is the agent's configuration and runtime state provider
 * It reads config from AgentConfig and holds the native profiler state
 */
public class AgentRuntime {

    // --- Config Flags --------------------------------------------------------

    public static final boolean DISABLE_DAWN_CLIENT = AgentConfig.getBool("DAWN_AGENT_DISABLE_CLIENT", false);
    /**
     * "full" (the default) resolves to -1, which sets every bit. "none" resolves to 0, which makes
     * DawnAgentBootstrap skip TracyManager.initialize.
     */
    public static final int PERFORMANCE_PROFILING = resolveProfilingLevel(
            AgentConfig.getString("DAWN_AGENT_PROFILING_LEVEL", "full"));
    public static final boolean MEMPROF = AgentConfig.getBool("DAWN_AGENT_MEMPROF", true);
    public static final boolean MEMPROF_AUTOSTART = AgentConfig.getBool("DAWN_AGENT_MEMPROF_AUTOSTART", false);
    public static final String MEMPROF_AUTOSTART_OUTPUT = AgentConfig.getString("DAWN_AGENT_MEMPROF_AUTOSTART_OUTPUT", "");
    public static final int MEMPROF_AUTOSTART_DEPTH = AgentConfig.getInt("DAWN_AGENT_MEMPROF_AUTOSTART_DEPTH", 0);

    // --- Tracy runtime config ------------------------------------------------

    public static final boolean TRACY_FRAME_CAPTURE = AgentConfig.getBool("DAWN_AGENT_TRACY_FRAME_CAPTURE", false);
    public static final boolean TRACY_FRAME_PLOTS = AgentConfig.getBool("DAWN_AGENT_TRACY_FRAME_PLOTS", true);

    /**
     * The backend's isSparseCaptureEnabled checks the sparseCapture object, not this flag.
     */
    public static final boolean SPARSE_CAPTURE = AgentConfig.getBool("DAWN_AGENT_SPARSE_CAPTURE", true);
    public static final String SPARSE_CAPTURE_MODE = AgentConfig.getString("DAWN_AGENT_SPARSE_CAPTURE_MODE", "adaptive");
    public static final String SPARSE_CAPTURE_FRAME_NAME = AgentConfig.getString("DAWN_AGENT_SPARSE_CAPTURE_FRAME_NAME", "Stutter");
    /**
     * Read with getInt or getDouble, so a malformed value such as 50ms prints a warning and uses
     * the default shown.
     */
    public static final int SPARSE_CAPTURE_THRESHOLD_MS = AgentConfig.getInt("DAWN_AGENT_SPARSE_CAPTURE_THRESHOLD_MS", 50);
    public static final double SPARSE_CAPTURE_MULTIPLIER = AgentConfig.getDouble("DAWN_AGENT_SPARSE_CAPTURE_MULTIPLIER", 4.0);
    public static final int SPARSE_CAPTURE_FLOOR_MS = AgentConfig.getInt("DAWN_AGENT_SPARSE_CAPTURE_FLOOR_MS", 1);
    public static final int SPARSE_CAPTURE_WINDOW_FRAMES = AgentConfig.getInt("DAWN_AGENT_SPARSE_CAPTURE_WINDOW_FRAMES", 100);
    public static final int SPARSE_CAPTURE_POST_ROLL_FRAMES = AgentConfig.getInt("DAWN_AGENT_SPARSE_CAPTURE_POST_ROLL_FRAMES", 3);

    /**
     * Served as megabytes by recordingDefaultMaxMemoryMb, while startRecording takes a long byte
     * count. 4096 MB is 4294967296 bytes, which exceeds int range.
     */
    public static final int RECORDING_DEFAULT_MAX_MEMORY_MB = AgentConfig.getInt("DAWN_AGENT_RECORDING_DEFAULT_MAX_MEMORY_MB", 4096);

    /**
     * Empty, so isFullyProfiledPackage returns false for every class name.
     */
    public static final String[] FULLY_PROFILED_PACKAGES = { };

    // --- Instrumentation targeting -------------------------------------------
    
    public static String[] PROFILED_METHODS = {  };
    /**
     * Non-final and empty at start; nothing in this class fills it.
     */
    public static String[] CALLSTACK_ZONES = {  };
    /**
     * 1_000_000 ns is 1 ms.
     */
    public static final long CALLSTACK_THRESHOLD_NS = 1_000_000L;
    public static String[] EXCLUDED_METHODS = {  };

    // --- Zone category colours -----------------------------------------------

    public static final int DAWN_ZONE_COLOR   = ZoneColors.FEATHER;
    public static final int MINECRAFT_ZONE_COLOR  = ZoneColors.MINECRAFT;

    // --- Mutable state -------------------------------------------------------

    public static TracyClient tracyClient;
    /**
     * Read live by AgentBackendImpl.isSparseCaptureEnabled, where non-null means sparse capture is
     * on.
     */
    public static TracySparseCapture sparseCapture;

    // --- Thread state --------------------------------------------------------

    public static volatile Thread renderThread;

    /**
     * These read the live field, whereas the published backend keeps the client it was constructed
     * with.
     */
    public static boolean isTracyClientEnabled() { return tracyClient != null; }
    public static boolean isTracyClientDisabled() { return tracyClient == null; }

    public static boolean isFullyProfiledPackage(String className) {
        for (String pkg : FULLY_PROFILED_PACKAGES) {
            if (className.startsWith(pkg)) return true;
        }
        return false;
    }

    /**
     * Names match case-insensitively, and anything else is parsed as a raw bit mask: "3" gives
     * FEATHER_CLASSES|FEATHER_MIXIN_CLASSES. " 3" with a leading space, or "high", fails to parse
     * and falls back to FULL.
     */
    private static int resolveProfilingLevel(String value) {
        switch (value.toLowerCase()) {
            case "none": return PerformanceProfilingBits.NONE;
            // MEDIUM is 13 = 1 + 4 + 8: Feather classes plus Feather and Minecraft dynamic zones,
            // leaving out mixin classes (2) and Java callstacks (16).
            case "medium": return PerformanceProfilingBits.MEDIUM;
            case "full": return PerformanceProfilingBits.FULL;
            default:
                try { return Integer.parseInt(value); }
                catch (NumberFormatException nfe) { return PerformanceProfilingBits.FULL; }
        }
    }

}
