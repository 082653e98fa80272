package gg.telvavio.tracy;

/** A boolean flag held in native storage, addressed by an opaque handle. */
public class ThreadLocalBoolean {

  private final long handle;

  /**
   * This constructor is package-private. Instances come from TracyLoader.createThreadLocalBoolean
   * once the library is loaded.
   */
  ThreadLocalBoolean() {
    handle = nLoad();
  }

  public void set(boolean value) {
    nSet(handle, value);
  }

  public boolean get() {
    return nGet(handle);
  }

  private static native long nLoad();

  private static native void nSet(long handle, boolean value);

  private static native boolean nGet(long handle);
}
