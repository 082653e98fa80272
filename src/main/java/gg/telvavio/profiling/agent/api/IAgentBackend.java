package gg.telvavio.profiling.agent.api;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.ApiStatus;

/**
 * The agent's backend, served from the bootstrap AgentBridge.
 *
 * <p>Callers obtain an instance of this type through the entry point described by
 * {@link AgentBridgeContract}.</p>
 */
@ApiStatus.Internal
public interface IAgentBackend {

    // ── Client toggle ───────────────────────────────────────────

    boolean isFeatherClientDisabled();

    // ── Profiling level & per-feature flags ─────────────────────

    int performanceProfiling();

    /**
     * These are configuration flags. True does not mean Tracy is running; isTracyEnabled answers
     * that.
     */
    boolean isTracyFrameCaptureEnabled();

    boolean isTracyFramePlotsEnabled();

    // ── Tracy ───────────────────────────────────────────────────

    boolean isTracyEnabled();

    /**
     * True only when a sparse capture instance exists at runtime, not merely when sparse capture
     * is configured.
     */
    boolean isSparseCaptureEnabled();

    // ── Recording defaults ──────────────────────────────────────

    int recordingDefaultMaxMemoryMb();

    // ── Thread state & frames ───────────────────────────────────

    void setRenderThread(Thread thread);

    /**
     * Ends the current frame; does nothing when Tracy is not enabled.
     */
    void markFrame();

    // ── Zones ───────────────────────────────────────────────────

    void beginZoneDynamic(String zoneName, int color);

    /**
     * Closes the zone opened by the matching beginZoneDynamic call.
     */
    void endZone();

    // ── Message registration ─────────────────────────────────────

    /**
     * Registers a message string with the Tracy backend.
     * @return the handle, or 0 if Tracy is not enabled
     */
    int registerMessage(String text);

    /**
     * Sends a previously-registered message.
     * @param messageId handle from {@link #registerMessage}
     */
    void sendMessage(int messageId);

    // ── Continuous metrics ──────────────────────────────────────

    /**
     * Allocates a Tracy plot handle for a continuous metric.
     * @return the handle, or 0 if Tracy is not enabled
     */
    long registerPlot(String name, int format, boolean step, boolean fill, int color);

    /**
     * Emits an integer value for a previously-registered plot.
     */
    void plotValueInt(long plotId, int value);

    /**
     * Emits a float value for a previously-registered plot.
     */
    void plotValueFloat(long plotId, float value);

    // ── Frame capture ───────────────────────────────────────────

    void frameImage(ByteBuffer image, int width, int height, int offset, boolean flip);
    
    // ── Dynamic zone enrichment ─────────────────────────────────

    void emitZoneText(String text);
    
    void emitZoneColor(int color);

    // ── Tracy recording ────────────────────────────────────────

    boolean isRecording();

    boolean isRecordingActive();

    long getRecordingMemoryUsage();

    /**
     * Returns false if the recording did not start, and recordingError then gives the reason.
     */
    boolean startRecording(String outputPath, int maxDurationSeconds, long maxMemoryBytes);

    boolean stopRecording();

    String recordingError();

    // ── Memory profiling (fmemprof) ─────────────────────────────

    boolean isMemprofAvailable();

    boolean isMemprofActive();

    boolean isMemprofPaused();

    /**
     * Sets the output path and then starts. Returns false if either step fails or memprof is
     * unavailable.
     */
    boolean startMemprof(String outputPath);

    boolean stopMemprof();

    boolean pauseMemprof();

    boolean resumeMemprof();

    void markMemprofFrame();

    long getMemprofSampleCount();

    long getMemprofTotalBytes();

    String getMemprofOutputPath();

}
