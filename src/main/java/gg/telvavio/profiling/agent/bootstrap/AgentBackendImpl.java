/*
 * Implements IAgentBackend as a thin gate in front of the native profilers. Configuration queries
 * return AgentRuntime constants, which are fixed once AgentRuntime initializes. Tracy calls run
 * only when the TracyClient captured at construction is non-null, and go either to TracyManager's
 * static methods or straight to the client. Memory-profiler calls run only when the memprof flag
 * is set, and go through FmemprofManager.getProfiler(). When a side is off, each method returns a
 * neutral value (false, 0, an empty string or a fixed error text) instead of calling anything.
 */
package gg.telvavio.profiling.agent.bootstrap;

import gg.telvavio.profiling.agent.api.IAgentBackend;
import gg.telvavio.profiling.agent.bootstrap.profiling.FmemprofManager;
import gg.telvavio.profiling.agent.bootstrap.profiling.TracyManager;
import gg.telvavio.tracy.TracyClient;

import java.nio.ByteBuffer;

/**
 * Backend published through AgentBridge. Exposes the AgentRuntime flags and forwards
 * to Tracy and fmemprof, falling back to no-op results when either is unavailable.
 */
final class AgentBackendImpl implements IAgentBackend {

    /**
     * Captured once from AgentRuntime.tracyClient by AgentBridge.publish, so a client assigned to
     * AgentRuntime afterwards is not seen here. Null switches off every Tracy path below.
     */
    private final TracyClient tracy;
    /**
     * Passed in by AgentBridge.publish from DawnAgentBootstrap.setup, where it is true only if
     * FmemprofManager reported itself initialized.
     */
    private final boolean memprof;

    AgentBackendImpl(TracyClient tracy, boolean memprof) {
        this.tracy = tracy;
        this.memprof = memprof;
    }

    // ── Client toggle ───────────────────────────────────────────

    @Override
    public boolean isFeatherClientDisabled() {
        // Comes from the DAWN_AGENT_DISABLE_CLIENT setting, which is false unless configured.
        return AgentRuntime.DISABLE_DAWN_CLIENT;
    }

    // ── Profiling level & per-feature flags ─────────────────────

    @Override public int performanceProfiling() { return AgentRuntime.PERFORMANCE_PROFILING; }
    @Override public boolean isTracyFrameCaptureEnabled() { return AgentRuntime.TRACY_FRAME_CAPTURE; }
    @Override public boolean isTracyFramePlotsEnabled() { return AgentRuntime.TRACY_FRAME_PLOTS; }

    // ── Tracy ───────────────────────────────────────────────────

    @Override
    public boolean isTracyEnabled() {
        // Reads the captured field, so the answer stays the same for this instance even if
        // AgentRuntime.tracyClient changes later.
        return tracy != null;
    }

    @Override
    public boolean isSparseCaptureEnabled() {
        // Unlike isTracyEnabled, this reads AgentRuntime.sparseCapture live on each call. The
        // SPARSE_CAPTURE flag itself is not consulted.
        return AgentRuntime.sparseCapture != null;
    }

    // ── Recording defaults ──────────────────────────────────────

    @Override
    public int recordingDefaultMaxMemoryMb() {
        return AgentRuntime.RECORDING_DEFAULT_MAX_MEMORY_MB;
    }

    // ── Thread state & frames ───────────────────────────────────

    @Override
    public void setRenderThread(Thread thread) {
        // With no published client, TracyManager is never touched and the thread is dropped.
        if (tracy != null) {
            TracyManager.setRenderThread(thread);
        }
    }

    @Override
    public void markFrame() {
        if (tracy != null) {
            TracyManager.markFrame();
        }
    }

    // ── Zones ───────────────────────────────────────────────────

    @Override
    public void beginZoneDynamic(String zoneName, int color) {
        // Both this and endZone are gated by the same final field, so begin and end are skipped
        // together when Tracy is off.
        if (tracy != null) {
            TracyManager.beginZoneDynamic(zoneName, color);
        }
    }

    @Override
    public void endZone() {
        if (tracy != null) {
            TracyManager.endZone();
        }
    }

    // ── Message registration ────────────────────────────────────

    @Override
    public int registerMessage(String text) {
        // Returns 0 as the interface's no-handle result. Because tracy is final, sendMessage on
        // this instance is then skipped as well.
        if (tracy == null) return 0;
        return tracy.registerMessage(text);
    }

    @Override
    public void sendMessage(int messageId) {
        if (tracy != null) tracy.sendMessage(messageId);
    }

    // ── Continuous metrics ──────────────────────────────────────

    @Override
    public long registerPlot(String name, int format, boolean step, boolean fill, int color) {
        if (tracy == null) return 0L;
        // format is used as an ordinal into TracyClient.PlotFormatType, so PlotFormat.NUMBER (0)
        // picks the first constant. A value outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return tracy.registerPlot(name, TracyClient.PlotFormatType.values()[format], step, fill, color);
    }

    @Override
    public void plotValueInt(long plotId, int value) {
        if (tracy != null) tracy.plotValueInt(plotId, value);
    }

    @Override
    public void plotValueFloat(long plotId, float value) {
        if (tracy != null) tracy.plotValueFloat(plotId, value);
    }

    // ── Frame capture ───────────────────────────────────────────

    @Override
    public void frameImage(ByteBuffer img, int w, int h, int off, boolean flip) {
        if (tracy != null) {
            tracy.frameImage(img, w, h, off, flip);
        }
    }

    // ── Dynamic zone enrichment ─────────────────────────────────
    
    @Override
    public void emitZoneText(String text) {
        // Zone text and colour go to the client directly rather than through TracyManager.
        if (tracy != null) {
            tracy.emitZoneText(text);
        }
    }
    
    @Override
    public void emitZoneColor(int color) {
        if (tracy != null) {
            tracy.emitZoneColor(color);
        }
    }

    // ── Tracy recording ────────────────────────────────────────

    @Override public boolean isRecording() { return tracy != null && TracyManager.isRecording(); }

    @Override public boolean isRecordingActive() { return tracy != null && TracyManager.isRecordingActive(); }

    @Override public long getRecordingMemoryUsage() {
        // Reports 0 bytes when Tracy is off instead of calling TracyManager.
        if (tracy == null) return 0;
        return TracyManager.getRecordingMemoryUsage();
    }

    @Override public boolean startRecording(String outputPath, int maxDurationSeconds, long maxMemoryBytes) {
        if (tracy == null) return false;
        return TracyManager.startRecording(outputPath, maxDurationSeconds, maxMemoryBytes);
    }

    @Override
    public boolean stopRecording() {
        if (tracy == null) return false;
        return TracyManager.stopRecording();
    }

    @Override
    public String recordingError() {
        // A fixed message instead of delegating, so a start that failed for lack of Tracy still
        // has a readable reason.
        if (tracy == null) return "Tracy is not enabled";
        return TracyManager.recordingError();
    }

    // ── Memory profiling (fmemprof) ─────────────────────────────

    @Override public boolean isMemprofAvailable() { return memprof; }

    @Override
    public boolean isMemprofActive() { return memprof && FmemprofManager.getProfiler().isActive(); }

    @Override public boolean isMemprofPaused() { return memprof && FmemprofManager.getProfiler().isPaused(); }

    @Override
    public boolean startMemprof(String outputPath) {
        // The && chain runs left to right: the output path must be accepted before start is
        // called. A false from setOutputPath skips start and returns false.
        return memprof
                && FmemprofManager.getProfiler().setOutputPath(outputPath)
                && FmemprofManager.getProfiler().start();
    }

    @Override
    public boolean stopMemprof() {
        return memprof && FmemprofManager.getProfiler().stop();
    }

    @Override
    public boolean pauseMemprof() {
        return memprof && FmemprofManager.getProfiler().pause();
    }

    @Override
    public boolean resumeMemprof() {
        return memprof && FmemprofManager.getProfiler().resume();
    }

    @Override public void markMemprofFrame() { if (memprof) FmemprofManager.getProfiler().markFrame(); }

    @Override
    public long getMemprofSampleCount() {
        if (!memprof) return 0;
        return FmemprofManager.getProfiler().getSampleCount();
    }

    @Override
    public long getMemprofTotalBytes() {
        if (!memprof) return 0;
        return FmemprofManager.getProfiler().getTotalBytesAllocated();
    }

    @Override
    public String getMemprofOutputPath() {
        // An empty string, not null, stands for no output path when fmemprof is unavailable.
        if (!memprof) return "";
        return FmemprofManager.getProfiler().getOutputPath();
    }

}
