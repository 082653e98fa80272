package gg.telvavio.tracy;

/**
 * Records a Tracy trace into a file. The recorder is bound to the port of
 * the {@link TracyClient} and stops on an explicit call or when a duration
 * or memory limit is hit.
 */
public class TracyRecorder implements AutoCloseable {

  /*
   * Port of the TracyClient whose data is recorded.
   */
  private final int port;

  /*
   * Opaque pointer to the native recorder instance associated with this
   * Java object, 0 once destroyed.
   */
  private long handle;

  /**
   * The native state is returned as an ordinal, so this order must match the native side.
   */
  public enum State {
    /**
     * Initial state of the recorder object.
     */
    IDLE,
    /**
     * The recorder is connecting to the client.
     */
    CONNECTING,
    /**
     * The recorder is receiving data. This state is considered "active".
     */
    RECORDING,
    /**
     * The recording has stopped and the data is being saved.
     *
     * This state is considered "active".
     */
    SAVING,
    /**
     * Indicates that recording completed successfully.
     */
    FINISHED,
    /**
     * The recording failed.
     */
    FAILED;

  }

  TracyRecorder(final int port) {
    this.port = port;
    // The native recorder is created here and released only by close.
    this.handle = nLoad();
  }

  @Override
  public void close() {
    // close is idempotent. The handle is zeroed after destroy, and every other instance method
    // then throws IllegalStateException.
    if (handle != 0) {
      nDestroy(handle);
      handle = 0;
    }

  }

  /**
   * Starts recording to a file.
   *
   * The recorder records the client on its port until {@link #stop()} is
   * called or a limit is hit.
   *
   * @param outputPath file to write
   * @param memoryLimitPercent stop after this percent of physical memory is
   *            used, 0 for unlimited
   * @param maxDurationSeconds stop after this many seconds of recording, 0 for unlimited
   * @return whether the recording started
   */
  public boolean start(final String outputPath, final int memoryLimitPercent, final int maxDurationSeconds) {
    checkHandle();

    if (outputPath == null) {
      throw new NullPointerException("outputPath");
    }

    return nStart(handle, outputPath, port, memoryLimitPercent, maxDurationSeconds);
  }

  /**
   * Stops recording and writes the file.
   *
   * @return whether the file was written successfully
   */
  public boolean stop() {
    checkHandle();

    return nStop(handle);
  }

  public State getState() {
    checkHandle();

    // An ordinal outside State's range throws ArrayIndexOutOfBoundsException.
    return State.values()[nGetState(handle)];
  }

  /** True while CONNECTING, RECORDING or SAVING. */
  public boolean isActive() {
    final State state = getState();
    // IDLE, FINISHED and FAILED count as inactive.
    return state == State.CONNECTING || state == State.RECORDING || state == State.SAVING;
  }

  /** The error message reported by the native recorder. */
  public String getLastError() {
    checkHandle();

    return nGetLastError(handle);
  }

  /**
   * Bytes currently used by the native recorder.
   *
   * @return Size in bytes.
   */
  public static long getMemoryUsage() {
    // This is static, so it reports native recorder memory without any instance handle.
    return nGetMemoryUsage();
  }

  private void checkHandle() {
    if (handle == 0) {
      throw new IllegalStateException("TracyRecorder was destroyed");
    }
  }

  private static native long nLoad();

  private static native void nDestroy(long handle);

  private static native boolean nStart(long handle, String outputPath, int port, int memoryLimitPercent, int maxDurationSeconds);

  private static native boolean nStop(long handle);

  private static native int nGetState(long handle);

  private static native String nGetLastError(long handle);

  private static native long nGetMemoryUsage();
}
