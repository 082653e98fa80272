package gg.telvavio.profiling.agent.api.profiling;

/**
 * Shared zone colours for auto-instrumented methods
 * Colour is packed as 0x00RRGGBB
 */
public final class ZoneColors {

    /**
     * 0x784F8A packs red 0x78, green 0x4F and blue 0x8A.
     */
    public static final int FEATHER   = 0x784F8A;  // Feather.* zones
    public static final int MINECRAFT = 0x588F9A;  // Minecraft.* zones

    private ZoneColors() {}

}
