package gg.telvavio.tracy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Entry point for the Tracy native library.
 *
 * This facade loads the Tracy native binary and creates the single
 * {@link TracyClient}, along with recorders and sparse captures bound to it.
 */
public final class TracyLoader {

  /*
   * Use the tracy_native shared library.
   */
  private static final String LIBRARY_NAME = "tracy_native";

  /*
   * First TCP port to test for the client.
   */
  private static final int DEFAULT_PORT = 8086;

  /*
   * Number of consecutive ports to try.
   */
  private static final int PORT_SEARCH_RANGE = 20;

  /*
   * Single process-wide instance.
   */
  private static TracyLoader instance;

  /*
   * The client created by this loader, null until created.
   */
  private TracyClient client;

  /**
   * The constructor is private; the only instance is the one stored by load or loadFromPath.
   */
  private TracyLoader() { }

  /**
   * Loads the Tracy native library from the given absolute file path and returns
   * the singleton instance.
   *
   * @param libraryPath an absolute path to the native library (*.dll, *.so, or
   * *.dylib)
   * @throws NullPointerException if libraryPath is null
   * @throws IllegalStateException if the library is already loaded
   */
  public static synchronized TracyLoader load(final String libraryPath) {
    // An explicit check makes a null path fail with this message instead of inside System.load.
    if (libraryPath == null) {
      throw new NullPointerException("libraryPath");
    }

    // This is checked before System.load, so a second load throws IllegalStateException. If
    // System.load throws, instance stays null.
    checkNotLoaded();
    System.load(libraryPath);
    instance = new TracyLoader();

    return instance;
  }

  /**
   * Loads the Tracy native library using
   * {@link System#loadLibrary(String)} and returns the singleton instance.
   *
   * @throws IllegalStateException if the library is already loaded
   */
  public static synchronized TracyLoader loadFromPath() {
    checkNotLoaded();
    // This searches java.library.path using the platform's naming, for example libtracy_native.so
    // or tracy_native.dll.
    System.loadLibrary(LIBRARY_NAME);
    instance = new TracyLoader();

    return instance;
  }

  /**
   * @return true if the native library was loaded
   */
  public static synchronized boolean isLoaded() {
    return instance != null;
  }

  /**
   * @return the singleton loader
   * @throws IllegalStateException if the library is not yet loaded
   */
  public static synchronized TracyLoader getInstance() {
    if (instance == null) {
      throw new IllegalStateException("Tracy native library is not loaded; call TracyLoader.load() first");
    }

    return instance;
  }

  private static void checkNotLoaded() {
    if (instance != null) {
      throw new IllegalStateException("Tracy native library is already loaded");
    }
  }

  /**
   * Creates the Tracy client (a single library-wide instance) on a
   * free TCP port starting at {@link #DEFAULT_PORT}.
   *
   * @throws IllegalStateException if the client already exists, or no port in range is free
   */
  public synchronized TracyClient createClient() {
    // This is checked before the port search, so an existing client fails without probing ports.
    checkNoClient();
    return createClient0(findFreePortFrom(DEFAULT_PORT));
  }

  /**
   * Creates the Tracy client (a single library-wide instance) on a
   * free TCP port starting at the given port.
   *
   * @throws IllegalArgumentException if the port is outside 1-65535
   * @throws IllegalStateException if the client already exists, or no port in range is free
   */
  public synchronized TracyClient createClient(final int port) {
    // Only the start port is validated; the search range is clamped at 65535.
    if (port <= 0 || port > 65535) {
      throw new IllegalArgumentException("Invalid port: " + port);
    }

    checkNoClient();
    return createClient0(findFreePortFrom(port));
  }

  private TracyClient createClient0(final int port) {
    // The client is stored so createRecorder and createSparseCapture can reach it, and so
    // checkNoClient refuses a second one.
    return client = new TracyClient(port);
  }

  private void checkNoClient() {
    if (client != null) {
      throw new IllegalStateException("TracyClient already exists; the Tracy profiler is a process-wide singleton");
    }
  }

  /**
   * Creates a recorder bound to the port of the single library-wide Tracy client.
   *
   * @throws IllegalStateException if client does not exist
   */
  public synchronized TracyRecorder createRecorder() {
    if (client == null) {
      throw new IllegalStateException("No TracyClient was created; call createClient() before createRecorder()");
    }

    // The recorder receives only the client's port.
    return new TracyRecorder(client.getPort());
  }

  /**
   * Creates sparse capture bound to the single library-wide Tracy client.
   *
   * @throws IllegalStateException if client does not exist
   */
  public synchronized TracySparseCapture createSparseCapture() {
    if (client == null) {
      throw new IllegalStateException("No TracyClient was created; call createClient() before createSparseCapture()");
    }

    return new TracySparseCapture(client);
  }

  public synchronized ThreadLocalBoolean createThreadLocalBoolean() {
    return new ThreadLocalBoolean();
  }

  private static void checkPortAvailable(final int port) {
    if (!isPortAvailable(port)) {
      throw new IllegalStateException("Port " + port + " is not available for the Tracy client (another instance or application is using it?)");
    }
  }

  /**
   * Searches a TCP port for the Tracy client from startPort on, ensuring the
   * client does not attempt to take one that is already taken.
   *
   * @param startPort the first port to test
   * @return the first port free for listening
   * @throws IllegalStateException if no port in the search range is free
   */
  private static int findFreePortFrom(final int startPort) {
    // For example, start 8086 tries 8086 to 8105, while start 65530 tries only 65530 to 65535.
    final int lastPort = Math.min(startPort + PORT_SEARCH_RANGE - 1, 65535);

    for (int port = startPort; port <= lastPort; port++) {
      if (isPortAvailable(port)) {
        return port;
      }
    }

    throw new IllegalStateException("No free port for the Tracy client in range " + startPort + "-" + lastPort);
  }

  /**
   * Checks whether a TCP port is free for listening on the loopback interface.
   * A successful bind implies the native server's own bind will also succeed
   * unless another process races for the port in between.
   */
  private static boolean isPortAvailable(final int port) {
    // The probe socket closes on return, so the port is free again when the native client binds.
    // Another process can take it in between.
    try (ServerSocket socket = new ServerSocket()) {
      // Reuse is off so the probe does not succeed by sharing an address another socket still
      // holds.
      socket.setReuseAddress(false);
      socket.bind(new InetSocketAddress(loopback(), port), 1);
      return true;
    } catch (final IOException e) {
      // Any bind failure counts as taken, and the search moves on.
      return false;
    }
  }

  private static InetAddress loopback() throws IOException {
    return InetAddress.getByName("127.0.0.1");
  }
}
