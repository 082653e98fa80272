package gg.telvavio.tracy;

import java.nio.ByteBuffer;

/**
 * Client API used to integrate Tracy with the host application.
 *
 * <p>
 * This type wraps the native Tracy client and exposes zone tracing, frame
 * marking, plotting, messaging, and GPU operations.
 */
public class TracyClient {

  /*
   * Opaque pointer to the native client instance associated with this Java
   * object.
   */
  private final long tracyHandle;
  /**
   * The port is picked by the loader's free-port search, and recorders are bound to this port.
   */
  private final int port;
  /**
   * Resolves the handles behind {@link #beginZoneDynamic}: computed zone names
   * are registered once and their handles cached.
   */
  private final DynamicZoneRegistry dynamicZones =
      new DynamicZoneRegistry((name, color) -> registerZone(name, "", "", 0, color));

  /**
   * This constructor is package-private; TracyLoader creates the single client. The dynamicZones
   * initializer runs before this body, but its lambda reads tracyHandle only when a name is
   * resolved after construction.
   */
  TracyClient(int port) {
    this.port = port;
    // The exception class is passed in JNI internal form, with slashes:
    // java/lang/RuntimeException.
    this.tracyHandle = nLoad(RuntimeException.class.getName().replace('.', '/'), port);
  }

  public int getPort() {
    return port;
  }

  /**
   * This gives package-private access to the native pointer for other classes in this package.
   */
  long getNativeHandle() {
    return tracyHandle;
  }

  /**
   * Registers a profiling zone and returns its handle. The caller must cache
   * the returned handle if it is needed again.
   *
   * @param displayName The display name of this zone.
   * @param className The class name of the caller.
   * @param methodName The method name of the caller.
   * @param lineNumber The line number of the caller.
   * @param color The zone color.
   * @return the zone handle
   */
  public long registerZone(String displayName, String className, String methodName, int lineNumber, int color) {
    // Every call registers a new zone, even for the same arguments.
    return nRegisterZone(tracyHandle, displayName, className, methodName, lineNumber, color);
  }

  /**
   * Begins a profiling zone on the current thread.
   *
   * <p>
   * Every invocation must be paired with a call to {@link #endZone()}.
   *
   * @param zoneId the zone handle previously returned from
   *               {@link #registerZone(String, String, String, int, int) registerZone}.
   */
  public void beginZone(long zoneId) {
    nBeginZone(tracyHandle, zoneId);
  }

  /**
   * Begins a profiling zone with callstack sampling on the current thread.
   *
   * <p>
   * Every invocation must be paired with a call to {@link #endZone()}.
   *
   * @param zoneId the zone handle previously returned from
   *               {@link #registerZone(String, String, String, int, int) registerZone}.
   * @param depth The callstack depth to sample at the beginning of the zone.
   */
  public void beginZoneWithCallstack(long zoneId, int depth) {
    nBeginZoneWithCallstack(tracyHandle, zoneId, depth);
  }

  /**
   * Begins a zone whose display name is only known at runtime: resolves the
   * handle through this client's {@link DynamicZoneRegistry} and begins it.
   * The same end-zone pairing rules apply.
   *
   * @return the resolved (stable) zone handle
   */
  public long beginZoneDynamic(final String zoneName, final int color) {
    // After MAX_ZONES distinct names, new names resolve to the shared overflow zone.
    final long handle = dynamicZones.resolve(zoneName, color);
    beginZone(handle);
    return handle;
  }

  DynamicZoneRegistry dynamicZoneRegistry() {
    return dynamicZones;
  }

  /**
   * Ends the most recently begun profiling zone on the current thread.
   */
  public void endZone() {
    // Ends are matched to begins in stack order per thread, not by handle.
    nEndZone(tracyHandle);
  }

  /**
   * Registers a plot which can be used to visualize
   * numeric variables over time within the profiler UI.
   *
   * <p>
   * The returned plot handle is required when submitting
   * plot values.
   *
   * @param plotName the name of the plot
   * @param plotFormatType how the plot values are interpreted
   * @param step whether to draw the plot as steps
   * @param fill enable or disable filling below curve
   * @param color  the custom color of the plot
   * @return the plot handle
   */
  public long registerPlot(String plotName, PlotFormatType plotFormatType, boolean step, boolean fill, int color) {
    // The native side receives the ordinal, so the order of PlotFormatType constants is part of
    // that contract. Reordering them changes their meaning.
    return nRegisterPlot(tracyHandle, plotName, plotFormatType.ordinal(), step, fill, color);
  }

  /**
   * Submits a new integer value.
   * @param plotHandle the plot handle returned by {@link #registerPlot(String, PlotFormatType, boolean, boolean, int) registerPlot}.
   * @param value the integer value to submit.
   */
  public void plotValueInt(long plotHandle, int value) {
    nPlotValueInt(tracyHandle, plotHandle, value);
  }

  /**
   * Submits a new floating-point value.
   * @param plotHandle the plot handle returned by {@link #registerPlot(String, PlotFormatType, boolean, boolean, int) registerPlot}.
   * @param value the float value to submit.
   */
  public void plotValueFloat(long plotHandle, float value) {
    nPlotValueFloat(tracyHandle, plotHandle, value);
  }

  /**
   * Registers a message for use with {@link #sendMessage(int) sendMessage}.
   *
   * @param message the message text.
   * @return the message id
   */
  public int registerMessage(String message) {
    // Each call registers a new message, and sendMessage takes only the returned id.
    return nRegisterMessage(tracyHandle, message);
  }

  /**
   * Sends a previously registered message to the profiler.
   *
   * @param messageId the id returned by {@link #registerMessage(String) registerMessage}.
   */
  public void sendMessage(int messageId) {
    nSendMessage(tracyHandle, messageId);
  }

  /**
   * Begins a section.
   *
   * @param category The category of the section.
   * @param name The name of the section.
   * @return The section ID that can later be passed to
   *         {@link #endSection(int) endSection}.
   */
  public int beginSection(int category, String name) {
    // The returned id, not the name, identifies the section for endSection.
    return nBeginSection(tracyHandle, category, name);
  }

  /**
   * Ends a section previously started through beginSection.
   *
   * @param id The identifier returned by {@link #beginSection(int, String) beginSection}.
   */
  public void endSection(int id) {
    nEndSection(tracyHandle, id);
  }

  /**
   * Sets up the description of a section category.
   *
   * @param category The category being set up.
   * @param description The description of the category.
   */
  public void setupSection(int category, String description) {
    nSetupSection(tracyHandle, category, description);
  }

  /**
   * Marks the end of a frame.
   */
  public void markFrame() {
    nMarkFrame(tracyHandle);
  }

  /**
   * Submits data for a frame image.
   *
   * @param imageData   The image data.
   * @param width       The width of the image.
   * @param height      The height of the image.
   * @param frameOffset The offset index of this frame image.
   * @param flip        Whether or not to flip the image data.
   */
  public void frameImage(ByteBuffer imageData, int width, int height, int frameOffset, boolean flip) {
    nFrameImage(tracyHandle, imageData, width, height, frameOffset, flip);
  }

  /**
   * Attaches a text string to the currently active zone.
   */
  public void emitZoneText(String text) {
    // This must be called between a begin and its end on the same thread, or there is no active
    // zone.
    nEmitZoneText(tracyHandle, text);
  }

  /**
   * Attaches a numeric value to the currently active zone.
   */
  public void emitZoneValue(long value) {
    nEmitZoneValue(tracyHandle, value);
  }

  public void emitZoneName(String name) {
    nEmitZoneName(tracyHandle, name);
  }

  public void emitZoneColor(int color) {
    nEmitZoneColor(tracyHandle, color);
  }

  /**
   * Pair each free with the pointer value passed to the matching alloc.
   */
  public void emitMemoryAlloc(long ptr, long size) {
    nEmitMemoryAlloc(tracyHandle, ptr, size);
  }

  public void emitMemoryFree(long ptr) {
    nEmitMemoryFree(tracyHandle, ptr);
  }

  /**
   * Creates a GPU context.
   *
   * @param name         Context name.
   * @param type         Backend GPU API type, one of the GPU_TYPE constants.
   * @param gpuTimestamp Initial GPU timestamp
   * @param period       GPU timestamp period
   */
  public void gpuContextCreate(String name, int type, long gpuTimestamp, float period) {
    // type takes one of the GPU_TYPE constants below.
    nGpuContextCreate(tracyHandle, name, type, gpuTimestamp, period);
  }

  /**
   * Starts a GPU zone.
   *
   * @param name       The name of the zone.
   * @param queryId    GPU time query ID.
   * @param contextId  GPU context ID.
   */
  public void gpuZoneBegin(String name, int queryId, int contextId) {
    nGpuZoneBegin(tracyHandle, name, queryId, contextId);
  }

  /**
   * Ends a GPU zone.
   *
   * @param queryId    GPU time query ID. Must match the
   *                   corresponding gpuZoneBegin call.
   * @param contextId  GPU context ID.
   */
  public void gpuZoneEnd(int queryId, int contextId) {
    // queryId and contextId must match the ones passed to gpuZoneBegin.
    nGpuZoneEnd(tracyHandle, queryId, contextId);
  }

  /**
   * Submits a GPU timestamp for a query.
   *
   * @param gpuTimestamp GPU timestamp of the query.
   * @param queryId      GPU time query ID.
   * @param contextId    GPU context ID.
   */
  public void gpuTime(long gpuTimestamp, int queryId, int contextId) {
    nGpuTime(tracyHandle, gpuTimestamp, queryId, contextId);
  }

  /**
   * Calibrates the GPU and CPU clocks.
   *
   * @param gpuTimestamp - GPU timestamp of the reference pair.
   * @param cpuDelta     - The cpu delta of the reference pair.
   * @param contextId    - GPU context ID
   */
  public void gpuContextCalibrate(long gpuTimestamp, long cpuDelta, int contextId) {
    nGpuContextCalibrate(tracyHandle, gpuTimestamp, cpuDelta, contextId);
  }

  /**
   * Every native call below except nLoad takes the client pointer returned by nLoad as its first
   * argument.
   */
  private static native long nLoad(String errorClassName, int port);

  private static native long nRegisterZone(long handle, String name, String className, String methodName, int lineNumber, int color);

  private static native void nBeginZone(long handle, long zoneId);

  private static native void nBeginZoneWithCallstack(long handle, long zoneId, int depth);

  private static native void nEndZone(long handle);

  private static native long nRegisterPlot(long handle, String plotName, int plotFormatType, boolean step, boolean fill, int color);

  private static native void nPlotValueInt(long handle, long plotHandle, int value);

  private static native void nPlotValueFloat(long handle, long plotHandle, float value);

  private static native int nRegisterMessage(long handle, String message);

  private static native void nSendMessage(long handle, int messageId);

  private static native int nBeginSection(long handle, int category, String name);

  private static native void nEndSection(long handle, int id);

  private static native void nSetupSection(long handle, int category, String description);

  private static native void nMarkFrame(long handle);

  private static native void nFrameImage(long handle, ByteBuffer imageData, int width, int height, int frameOffset, boolean flip);

  private static native void nEmitZoneText(long handle, String string);

  private static native void nEmitZoneValue(long handle, long value);

  private static native void nEmitZoneName(long handle, String name);

  private static native void nEmitZoneColor(long handle, int color);

  private static native void nEmitMemoryAlloc(long handle, long ptr, long size);

  private static native void nEmitMemoryFree(long handle, long ptr);

  private static native void nGpuContextCreate(long handle, String name, int type, long gpuTimestamp, float period);

  private static native void nGpuZoneBegin(long handle, String name, int queryId, int contextId);

  private static native void nGpuZoneEnd(long handle, int queryId, int contextId);

  private static native void nGpuTime(long handle, long gpuTimestamp, int queryId, int contextId);

  private static native void nGpuContextCalibrate(long handle, long gpuTimestamp, long cpuDelta, int contextId);

  public enum PlotFormatType {

    /**
     * Values are sent by ordinal, so keep this order in step with the native side.
     */
    NUMBER,

    MEMORY,

    PERCENTAGE

  }

  /**
   * Constants identifying the GPU backend type passed to
   * {@link #gpuContextCreate(String, int, long, float) gpuContextCreate}.
   */
  public static final int GPU_TYPE_OPENGL = 0;
  public static final int GPU_TYPE_VULKAN = 1;
  public static final int GPU_TYPE_DIRECT3D11 = 2;
  public static final int GPU_TYPE_DIRECT3D12 = 3;
  public static final int GPU_TYPE_OPENCL = 4;


}
