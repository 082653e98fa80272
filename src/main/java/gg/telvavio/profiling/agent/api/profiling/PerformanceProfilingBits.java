package gg.telvavio.profiling.agent.api.profiling;

/**
 * Bit flags controlling the agent's dynamic Tracy integration.
 * Set via DAWN_AGENT_PROFILING_LEVEL ("none", "medium", "full" or a numeric bit mask)
 */
public class PerformanceProfilingBits {

    public static final int FEATHER_CLASSES            = 1;   // dynamic zones for Feather classes
    public static final int FEATHER_MIXIN_CLASSES      = 2;   // dynamic zones for Feather mixin classes
    public static final int FEATHER_DYNAMIC_ZONES      = 4;   // Feather.* dynamic Tracy zones
    public static final int MINECRAFT_DYNAMIC_ZONES    = 8;   // Minecraft.* dynamic Tracy zones
    public static final int JAVA_CALLSTACKS            = 16;  // Java callstacks for profiled methods
    /**
     * All bits set, so every flag is enabled, including any added later.
     */
    public static final int FULL        = -1;
    /**
     * 13 = 1 | 4 | 8: Feather classes plus Feather and Minecraft dynamic zones, without mixin
     * classes or callstacks.
     */
    public static final int MEDIUM               = 13;
    public static final int NONE               = 0;

}
