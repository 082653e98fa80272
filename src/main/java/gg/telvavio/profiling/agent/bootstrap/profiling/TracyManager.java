package gg.telvavio.profiling.agent.bootstrap.profiling;

import gg.telvavio.profiling.agent.bootstrap.AgentRuntime;
import gg.telvavio.profiling.agent.bootstrap.DawnAgentBootstrap;
import gg.telvavio.tracy.TracyClient;
import gg.telvavio.tracy.TracyLoader;
import gg.telvavio.tracy.TracyRecorder;
import gg.telvavio.tracy.TracySparseCapture;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.OptionalLong;

/**
 * Manages the Tracy client for real-time profiling and the recorder
 * used for on-demand trace capture.
 *
 * Recording controls the recorder, which captures a trace into a file.
 *
 * Zone enter and exit are routed through {@link TracySparseCapture} for the
 * render thread only while sparse capture is running and a render thread has
 * been named; every other thread goes straight to the Tracy client.
 */
public class TracyManager {

    /**
     * The prefix displayed in log messages to console.
     */
    private static final String LOG_PREFIX = "[Dawn::TracyManager] ";

    /**
     * Recorder currently capturing to a file, null when not recording.
     * Guarded by the class lock; start, stop and the recording queries
     * synchronize on the class.
     */
    private static TracyRecorder recorder;

    /**
     * Set while a stop writes and closes the recorder, so a second stop does not
     * stop and close it again. Guarded by the class lock.
     */
    private static boolean stopping;

    /**
     * Loads the Tracy native library from the directory extracted by the
     * bootstrap and creates the Tracy client. When sparse capture is
     * enabled, also starts a {@link TracySparseCapture}.
     *
     * No-op when the client is already initialized.
     */
    public static void initialize() {
        // Initialize Tracy' client (only if not already done).
        if (AgentRuntime.tracyClient != null) {
            // An existing client means the library is already loaded, and a second
            // TracyLoader.load would throw IllegalStateException.
            return;
        }

        final File nativesDir = DawnAgentBootstrap.getNativesDir().toFile();
        // listFiles returns null when the directory is missing or cannot be read.
        final File[] natives = nativesDir.listFiles((dir, name) -> name.startsWith("tracy_native"));

        // Exactly one matching file is required. Zero matches, several candidates or an unreadable
        // directory all leave the client null.
        if (natives == null || natives.length != 1) {
            System.err.println(LOG_PREFIX + "tracy native not found in " + nativesDir + ", running without Tracy");
            return;
        }

        final TracyLoader loader;
        final TracyClient client;
        // IllegalStateException comes from load when the library is already loaded, or from
        // createClient when no port in the search range is free. UnsatisfiedLinkError comes from
        // System.load when the binary cannot be linked.
        try {
            loader = TracyLoader.load(natives[0].getAbsolutePath());
            client = loader.createClient();
        } catch (final IllegalStateException | UnsatisfiedLinkError e) {
            System.err.println(LOG_PREFIX + "Cannot start the Tracy client, running without Tracy: " + e);
            return;
        }

        // The client is published only after both steps succeed. On any failure above, the field
        // stays null.
        AgentRuntime.tracyClient = client;
        System.out.println(LOG_PREFIX + "Tracy client initialized from " + natives[0].getAbsolutePath() + " on port " + client.getPort());

        // Sparse capture needs the client created on this loader, so it can only start after
        // createClient.
        if (AgentRuntime.SPARSE_CAPTURE) {
            startSparseCapture(loader);
        }
    }

    /**
     * Starts sparse capture in fixed or adaptive mode, depending on the
     * configured mode. On failure the capture is closed and every frame is
     * recorded.
     *
     * @param loader Tracy loader used to create the sparse capture binding
     */
    private static void startSparseCapture(final TracyLoader loader) {
        // "fixed" uses a constant threshold; any other mode starts the
        // adaptive detector.
        final TracySparseCapture capture = loader.createSparseCapture();
        final boolean started;
        final String settings;
        try {
            // The mode match ignores case, and a null or unknown mode falls through to adaptive.
            if ("fixed".equalsIgnoreCase(AgentRuntime.SPARSE_CAPTURE_MODE)) {
                started = capture.start(
                    AgentRuntime.SPARSE_CAPTURE_FRAME_NAME,
                    AgentRuntime.SPARSE_CAPTURE_THRESHOLD_MS
                );
                settings = "fixed, threshold=" + AgentRuntime.SPARSE_CAPTURE_THRESHOLD_MS + "ms";
            } else {
                started = capture.startAdaptive(
                    AgentRuntime.SPARSE_CAPTURE_FRAME_NAME,
                    AgentRuntime.SPARSE_CAPTURE_MULTIPLIER,
                    AgentRuntime.SPARSE_CAPTURE_FLOOR_MS,
                    AgentRuntime.SPARSE_CAPTURE_WINDOW_FRAMES,
                    AgentRuntime.SPARSE_CAPTURE_POST_ROLL_FRAMES
                );
                settings = "adaptive, multiplier=" + AgentRuntime.SPARSE_CAPTURE_MULTIPLIER
                    + ", floor=" + AgentRuntime.SPARSE_CAPTURE_FLOOR_MS + "ms"
                    + ", window=" + AgentRuntime.SPARSE_CAPTURE_WINDOW_FRAMES
                    + ", postRoll=" + AgentRuntime.SPARSE_CAPTURE_POST_ROLL_FRAMES;
            }
        } catch (final IllegalArgumentException | IllegalStateException e) {
            // close() releases the capture's native handle. The error printed
            // here identifies which setting was rejected, so a misconfigured
            // property does not silently disable sparse capture.
            System.err.println(LOG_PREFIX + "Invalid sparse capture settings, recording every frame: " + e.getMessage());
            // The capture is closed and AgentRuntime.sparseCapture stays null, so every thread,
            // the render thread included, goes to the Tracy client.
            capture.close();
            return;
        }

        if (!started) {
            System.err.println(LOG_PREFIX + "Sparse capture did not start, recording every frame");
            // start returned false without throwing. The fallback is the same as above.
            capture.close();
            return;
        }

        // The capture is assigned only after a successful start, so sparseForCurrentThread never
        // routes into one that failed.
        AgentRuntime.sparseCapture = capture;
        System.out.println(LOG_PREFIX + "Sparse capture on (" + settings + ", frame set '"
            + AgentRuntime.SPARSE_CAPTURE_FRAME_NAME + "'); waiting for the client to name the render thread");
    }

    /**
     * Registers a new profiled method.
     *
     * @param className  The methods fully qualified class name
     * @param methodName The methods name
     * @param lineNumber The methods line number in the source file
     * @return The zone handle
     */
    public static OptionalLong registerZone(final String className, final String methodName, final int lineNumber) {
        // tracyClient is dereferenced without a check, so this must run only after initialize
        // created the client. For example, net/foo/Bar and tick give the display name Bar::tick.
        final long zoneHandle = AgentRuntime.tracyClient.registerZone(
                simplifyClassName(className) + "::" + methodName,
                className,
                methodName,
                lineNumber,
                AgentRuntime.DAWN_ZONE_COLOR
        );

        return OptionalLong.of(zoneHandle);
    }

    /**
     * Names the render thread whose zones and frame marks go through sparse
     * capture while it is running.
     */
    public static void setRenderThread(final Thread thread) {
        // This is stored even when sparse capture is off. Routing needs both this thread and a
        // running capture.
        AgentRuntime.renderThread = thread;
        if (AgentRuntime.sparseCapture != null) {
            System.out.println(LOG_PREFIX + "Render thread '" + thread.getName() + "' routed through sparse capture");
        }
    }

    /**
     * Returns the sparse capture when it is running and the calling thread is
     * the render thread, otherwise null.
     */
    private static TracySparseCapture sparseForCurrentThread() {
        // The field is read once so the null check and the returned value see the same capture.
        final TracySparseCapture capture = AgentRuntime.sparseCapture;
        // This is an identity comparison with the named thread. While renderThread is null,
        // nothing matches.
        return (capture != null && Thread.currentThread() == AgentRuntime.renderThread) ? capture : null;
    }

    /**
     * Begins a profiled zone, routing the event to the sparse capture on the
     * render thread and to the Tracy client otherwise.
     *
     * @param zoneId the zone handle from {@link #registerZone}
     */
    public static void beginZone(final long zoneId) {
        // Routing is decided on every call, so a begin and its end must see the same render thread
        // and capture state. Changing either while a zone is open sends the end to the other path.
        final TracySparseCapture sparse = sparseForCurrentThread();
        if (sparse != null) {
            sparse.beginZone(zoneId);
        } else {
            AgentRuntime.tracyClient.beginZone(zoneId);
        }
    }

    /**
     * Begins a zone identified by its display name, with the same routing as
     * {@link #beginZone}.
     */
    public static void beginZoneDynamic(final String zoneName, final int color) {
        // On the client path, the handle is resolved from the name, and the color is fixed by the
        // first use of that name.
        final TracySparseCapture sparse = sparseForCurrentThread();
        if (sparse != null) {
            sparse.beginZoneDynamic(zoneName, color);
        } else {
            AgentRuntime.tracyClient.beginZoneDynamic(zoneName, color);
        }
    }

    /**
     * Ends the most recently begun zone on the calling thread, matching {@link #beginZone}.
     */
    public static void endZone() {
        final TracySparseCapture sparse = sparseForCurrentThread();
        if (sparse != null) {
            sparse.endZone();
        } else {
            AgentRuntime.tracyClient.endZone();
        }
    }

    /**
     * Marks a frame boundary on whichever path owns the calling thread.
     * Render-thread frames go to sparse capture, all others to the Tracy client.
     *
     * Does nothing when the Tracy client is disabled.
     */
    public static void markFrame() {
        if (AgentRuntime.isTracyClientDisabled()) return;

        final TracySparseCapture sparse = sparseForCurrentThread();
        if (sparse != null) {
            sparse.markFrame();
        } else {
            AgentRuntime.tracyClient.markFrame();
        }
    }

    /**
     * Sends an arbitrary message to the Tracy client (profiler application).
     *
     * Does nothing when the Tracy client is disabled.
     */
    public static void sendMessage(final String text) {
        if (AgentRuntime.isTracyClientDisabled()) return;
        // Every call registers the text again and sends the id just returned.
        AgentRuntime.tracyClient.sendMessage(AgentRuntime.tracyClient.registerMessage(text));
    }

    /** The reason recording last failed to start or save, empty when it succeeded. */
    private static String lastRecordingError = "";

    /** Whether a recording is running, set once start succeeds and cleared after stop. */
    public static synchronized boolean isRecording() {
        // This stays true after a limit has ended capture, until stopRecording clears the
        // recorder.
        return recorder != null;
    }

    /**
     * Whether a recording is still capturing, which a limit can end before the
     * caller stops it.
     */
    public static synchronized boolean isRecordingActive() {
        // isActive asks the native state, so this can turn false while isRecording is still true.
        return recorder != null && recorder.isActive();
    }

    /**
     * Bytes currently held by the recorder, zero when not recording.
     */
    public static synchronized long getRecordingMemoryUsage() {
        // getMemoryUsage is static and not tied to this recorder. It is read only while a recorder
        // is held.
        return recorder == null ? 0L : TracyRecorder.getMemoryUsage();
    }

    /**
     * Starts recording to a file.
     *
     * @param outputPath destination file
     * @param maxDurationSeconds auto-stop after this many seconds, 0 for unlimited
     * @param maxMemoryBytes memory budget in bytes, 0 for unlimited
     * @return whether recording started
     */
    public static synchronized boolean startRecording(final String outputPath, final int maxDurationSeconds, final long maxMemoryBytes) {
        if (AgentRuntime.isTracyClientDisabled()) {
            lastRecordingError = "Tracy is not enabled";
            return false;
        }

        // Only one recorder runs at a time. It stays set from start until stopRecording finishes,
        // including while stop writes the file.
        if (recorder != null) {
            lastRecordingError = "A recording is already running";
            return false;
        }

        final int memoryLimitPercent = memoryLimitPercent(maxMemoryBytes);
        final TracyRecorder created = TracyLoader.getInstance().createRecorder();

        // The error is read before close, since getLastError throws once the handle is destroyed.
        // close frees the native recorder of the failed attempt.
        if (!created.start(outputPath, memoryLimitPercent, maxDurationSeconds)) {
            lastRecordingError = created.getLastError();
            created.close();
            return false;
        }

        recorder = created;
        lastRecordingError = "";
        // maxMemoryBytes >> 20 gives whole MiB, truncated, so 536870912 logs as 512 MB.
        System.out.println(LOG_PREFIX + "Recording to " + outputPath + (maxDurationSeconds > 0 ? " for " + maxDurationSeconds + "s" : "")
                + (maxMemoryBytes > 0 ? " or until " + (maxMemoryBytes >> 20) + " MB (" + memoryLimitPercent + "% of physical memory)" : ""));
        return true;
    }

    /**
     * The recorder expresses its memory budget as a percentage of physical memory,
     * so scale the requested byte cap against it, rounding up and clamping to 1-999.
     *
     * @param maxMemoryBytes memory budget in bytes, 0 for unlimited
     * @return percent for the native call, 0 for unlimited or when the machine's memory
     * size cannot be read
     */
    private static int memoryLimitPercent(final long maxMemoryBytes) {
        // Zero or negative means no cap, and 0 is what the recorder reads as unlimited.
        if (maxMemoryBytes <= 0) return 0;

        final long physical = physicalMemorySize();
        if (physical <= 0) {
            // Better no cap than one computed from an unknown denominator.
            System.err.println(LOG_PREFIX + "Physical memory size unknown, the recorder gets no native memory limit");
            return 0;
        }

        // This is ceiling division. For example, 512 MiB against 16 GiB is 53687091200 /
        // 17179869184 = 3.125, rounded up to 4.
        final long percent = (maxMemoryBytes * 100 + physical - 1) / physical;
        // The lower bound keeps a small positive cap from becoming 0, which would mean unlimited.
        // Caps above 9.99 times physical memory become 999.
        return (int) Math.max(1, Math.min(999, percent));
    }

    /**
     * Total physical memory in bytes, or 0 when the platform bean does not expose it.
     */
    private static long physicalMemorySize() {
        final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Only the com.sun.management subtype exposes total memory. Any other bean yields 0, and
        // so no cap.
        return os instanceof com.sun.management.OperatingSystemMXBean
                ? ((com.sun.management.OperatingSystemMXBean) os).getTotalMemorySize()
                : 0;
    }

    /**
     * Stops the running recording and writes the file. Returns false when no recording
     * was running or the file failed to write, with {@link #recordingError} holding the reason.
     */
    public static boolean stopRecording() {
        final TracyRecorder active;

        // Only the read and the claim of the stop happen under the lock. recorder stays set during
        // stop, so concurrent starts are refused and isRecording stays true; a concurrent stop is
        // refused too.
        synchronized (TracyManager.class) {
            active = recorder;
            if (active == null || stopping) {
                lastRecordingError = active == null ? "No recording is running" : "The recording is already stopping";
                return false;
            }
            stopping = true;
        }

        // Stopped off the class lock, since the native stop may block.
        final boolean saved = active.stop();
        // This is read before close, which zeroes the handle and makes getLastError throw.
        final String error = active.getLastError();

        synchronized (TracyManager.class) {
            // The field is cleared whether or not the file was saved. The native message becomes
            // the last error either way.
            recorder = null;
            stopping = false;
            lastRecordingError = error;
        }

        // The recorder is closed outside the lock, after the field no longer points to it.
        active.close();
        System.out.println(LOG_PREFIX + (saved ? "Recording saved" : "Recording failed: " + error));
        return saved;
    }

    /** Why the last recording failed, empty when the last one succeeded. */
    public static synchronized String recordingError() {
        return lastRecordingError;
    }

    /**
     * Begins the zone of a profiled method.
     *
     * @param zoneId the zone handle returned by {@link #registerZone(String, String, int)}
     */
    public static void profileMethodStart(final long zoneId) {
        beginZone(zoneId);
    }

    /**
     * Ends the zone of a profiled method.
     *
     * @param zoneId the zone handle returned by {@link #registerZone(String, String, int)}
     */
    public static void profileMethodEnd(final long zoneId) {
        endZone();
    }

    // Per-thread nesting depth and start times for the slow-zone detector,
    // below. A ThreadLocal keeps the increment/decrement race-free and the
    // fixed array has no allocation per zone; levels deeper than MAX_DEPTH
    // are not timed, but nesting stays correct.
    private static final int MAX_DEPTH = 64;
    private static final ThreadLocal<long[]> TIMED_STARTS = ThreadLocal.withInitial(() -> new long[MAX_DEPTH]);
    /**
     * A one-element array lets the depth change in place without boxing.
     */
    private static final ThreadLocal<int[]> TIMED_DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * {@link #profileMethodStart} plus a start timestamp for the current nesting level.
     *
     * @param zoneId the zone handle returned by {@link #registerZone(String, String, int)}
     */
    public static void profileMethodStartTimed(final long zoneId) {
        // The zone begins first and the clock is read after, so the begin call is not counted in
        // the elapsed time.
        beginZone(zoneId);
        final int[] depth = TIMED_DEPTH.get();
        final long[] starts = TIMED_STARTS.get();
        if (depth[0] < starts.length) starts[depth[0]] = System.nanoTime();
        // The depth is incremented even past MAX_DEPTH, so each end finds its own level.
        depth[0]++;
    }

    /**
     * {@link #profileMethodEnd} plus a slow-zone stack attachment. Zones
     * running longer than 1ms carry the caller's stack as zone text. Zones
     * routed through sparse capture are skipped.
     *
     * @param zoneId the zone handle returned by {@link #registerZone(String, String, int)}
     */
    public static void profileMethodEndTimed(final long zoneId) {
        final int[] depth = TIMED_DEPTH.get();
        // An end with no timed start on this thread leaves the depth at 0 instead of going
        // negative, and only ends the zone.
        if (depth[0] > 0) {
            depth[0]--;
            final long[] starts = TIMED_STARTS.get();
            // Levels at or past MAX_DEPTH were never stamped, so they are not timed.
            if (depth[0] < starts.length) {
                final long elapsedNs = System.nanoTime() - starts[depth[0]];
                // The threshold is strictly over CALLSTACK_THRESHOLD_NS (1 ms). A zone opened in
                // sparse capture is not the client's active zone, so no text is sent for it.
                if (elapsedNs > AgentRuntime.CALLSTACK_THRESHOLD_NS && sparseForCurrentThread() == null) {
                    // This must run before endZone below, since zone text attaches to the zone
                    // still open on this thread.
                    AgentRuntime.tracyClient.emitZoneText(buildStackText(elapsedNs));
                }
            }
        }
        endZone();
    }

    /** Slow-zone text: the stalled duration plus the caller's stack frames. */
    private static String buildStackText(final long elapsedNs) {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        final StringBuilder sb = new StringBuilder(512);
        // Time is shown in whole milliseconds, truncated, so 1_999_999 ns reads as stalled 1ms.
        sb.append("stalled ").append(elapsedNs / 1_000_000L).append("ms; caller stack:");
        // [0]=getStackTrace [1]=here [2]=profileMethodEndTimed [3]=the timed method,
        // so the caller's frames start at [4].
        for (int i = 4, frames = 0; i < stack.length && frames < 20; i++, frames++) {
            sb.append('\n').append(stack[i].getClassName()).append('#').append(stack[i].getMethodName())
                    .append(':').append(stack[i].getLineNumber());
            // The length is checked after appending, so the text may run one frame past 1800
            // characters.
            if (sb.length() > 1800) break;
        }
        return sb.toString();
    }

    /**
     * Simplify a class name to only the inner class name.
     *
     * @param className The fully qualified class name
     * @return The simplified class name
     */
    private static String simplifyClassName(final String className) {
        // lastIndexOf gives -1 when there is no '/', so the whole name is kept. '$' is not split,
        // so Outer$Inner stays as is.
        final String simpleClassName = className.substring(className.lastIndexOf('/') + 1); // Remove package
        return simpleClassName.substring(simpleClassName.lastIndexOf('.') + 1); // Remove enclosing class names if any
    }

}
