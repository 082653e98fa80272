package gg.telvavio.tracy;

/**
 * Java wrapper around TracySparseCapture — an in-process gate that gates Tracy emission on
 * real-time frame duration. Frames slower than a threshold are kept; faster frames are
 * dropped.
 *
 * <p>Use this when your fast-vs-slow signal is a wall-clock timing, not a specific call path.
 *
 * <pre>{@code
 * sparse.startAdaptive("frame", 1.1, 0, 60); // threshold at 1.1× the rolling average of the last 60 frames
 * while (loop) {
 *   sparse.beginZoneDynamic("flush", 0x800080);
 *   // work
 *   sparse.endZone();
 *   sparse.markFrame();
 * }
 * sparse.stop();
 * sparse.close();
 * }</pre>
 */
public class TracySparseCapture implements AutoCloseable {
  private long handle;
  private final DynamicZoneRegistry dynamicZones;

  TracySparseCapture(TracyClient client) {
    // The native object is tied to the client's native handle. Zone handles come from the client's
    // shared registry, so names resolved here match those resolved elsewhere on the same client.
    this.handle = nLoad(client.getNativeHandle());
    this.dynamicZones = client.dynamicZoneRegistry();
  }

  /** Start with a fixed threshold. Frames lasting longer than {@code frameThresholdMs} are kept. */
  public boolean start(String frameName, int frameThresholdMs) {
    checkHandle();
    // Zero and negative thresholds are rejected before the native call.
    if (frameThresholdMs <= 0) throw new IllegalArgumentException("frameThresholdMs must be > 0");
    return nStart(handle, frameName, frameThresholdMs);
  }

  /**
   * Start with an adaptive threshold: keep frames slower than {@code multiplier} × the
   * rolling average of the last {@code windowFrames} durations, with a floor of
   * {@code floorMs} and no post-roll.
   *
   * <p>A typical setup is {@code startAdaptive("frame", 1.1, 0, 60)} — keep anything 10% above
   * the recent average.
   */
  public boolean startAdaptive(String frameName, double multiplier, int floorMs, int windowFrames) {
    // A post-roll of 0 means no extra frames are kept after a kept frame.
    return startAdaptive(frameName, multiplier, floorMs, windowFrames, 0);
  }

  /**
   * Adaptive threshold with a hard floor (in ms) and a post-roll window.
   *
   * <p>{@code floorMs} puts an absolute minimum on the threshold.
   *
   * <p>{@code postRollFrames} is the number of frames to keep after a kept frame.
   */
  public boolean startAdaptive(String frameName, double multiplier, int floorMs, int windowFrames, int postRollFrames) {
    checkHandle();
    // A multiplier of 1.0 or less is rejected. For example, with a 16 ms rolling average, 1.1
    // gives a threshold of 17.6 ms.
    if (multiplier <= 1.0) throw new IllegalArgumentException("multiplier must be > 1.0");
    if (floorMs < 0) throw new IllegalArgumentException("floorMs must be >= 0");
    if (windowFrames <= 0) throw new IllegalArgumentException("windowFrames must be > 0");
    if (postRollFrames < 0) throw new IllegalArgumentException("postRollFrames must be >= 0");
    return nStartAdaptive(handle, frameName, multiplier, floorMs, windowFrames, postRollFrames);
  }

  /** Stop the filter. */
  public void stop() {
    checkHandle();
    nStop(handle);
  }

  public boolean isRunning() {
    checkHandle();
    return nIsRunning(handle);
  }

  /** Begin a Tracy zone via a handle obtained from {@link DynamicZoneRegistry#resolve}. */
  public void beginZone(long zoneHandle) {
    nBeginZone(handle, zoneHandle);
  }

  /**
   * Resolve a runtime-named zone and open it in this capture's context.
   *
   * <p>The matching {@link #endZone()} call is required.
   *
   * @return the resolved zone handle
   */
  public long beginZoneDynamic(String zoneName, int color) {
    long zoneHandle = dynamicZones.resolve(zoneName, color);
    beginZone(zoneHandle);
    // The handle is returned so that later frames can call beginZone(long) directly and skip
    // resolving the name again.
    return zoneHandle;
  }

  public void endZone() {
    nEndZone(handle);
  }

  /** Mark the end of a frame. */
  public void markFrame() {
    nMarkFrame(handle);
  }

  public long getKeptFrames() {
    checkHandle();
    return nGetKeptFrames(handle);
  }

  public long getDroppedFrames() {
    checkHandle();
    return nGetDroppedFrames(handle);
  }

  /** Frames kept as context around kept frames. */
  public long getContextFrames() {
    checkHandle();
    return nGetContextFrames(handle);
  }

  /**
   * The value is in nanoseconds, while thresholds are set in milliseconds: 17.6 ms reads back as
   * 17,600,000.
   */
  public long getCurrentThresholdNanos() {
    checkHandle();
    return nGetCurrentThresholdNanos(handle);
  }

  @Override
  public void close() {
    if (handle != 0) {
      nDestroy(handle);
      // Zeroing the handle makes a second close() do nothing and makes every checkHandle() caller
      // throw afterwards.
      handle = 0;
    }
  }

  /**
   * A handle of 0 marks a closed capture. It is only set by close().
   */
  private void checkHandle() {
    if (handle == 0) throw new IllegalStateException("TracySparseCapture was destroyed");
  }

  private static native long nLoad(long clientHandle);
  private static native void nDestroy(long handle);
  private static native boolean nStart(long handle, String frameName, int frameThresholdMs);
  private static native boolean nStartAdaptive(long handle, String frameName, double multiplier, int floorMs, int windowFrames, int postRollFrames);
  private static native void nStop(long handle);
  private static native boolean nIsRunning(long handle);
  private static native void nBeginZone(long handle, long zoneHandle);
  private static native void nEndZone(long handle);
  private static native void nMarkFrame(long handle);
  private static native long nGetKeptFrames(long handle);
  private static native long nGetDroppedFrames(long handle);
  private static native long nGetContextFrames(long handle);
  private static native long nGetCurrentThresholdNanos(long handle);
}
