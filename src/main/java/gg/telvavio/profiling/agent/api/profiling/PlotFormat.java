package gg.telvavio.profiling.agent.api.profiling;

/**
 * Format hints for plot values displayed in the Tracy Profiler UI
 */
public final class PlotFormat {

    /**
     * Used as a position in TracyClient.PlotFormatType, so these values must follow that enum's
     * order.
     */
    public static final int NUMBER     = 0;  // plain numeric value
    public static final int MEMORY     = 1;  // value in bytes
    public static final int PERCENTAGE = 2;  // value as a percentage

    private PlotFormat() {}

}
