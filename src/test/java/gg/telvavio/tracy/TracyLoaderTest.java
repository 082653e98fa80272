/*
 * Tests TracyLoader's one-per-JVM rules and the checks on arguments and closed objects for the
 * sparse capture and the recorder.
 */
package gg.telvavio.tracy;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The binding's own rules, with the built tracy_native. The loader is one per JVM, so the first
 * test loads it and makes the client that the second uses.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TracyLoaderTest {

    @Test
    @Order(1)
    void loaderAndClientAreOnePerJvm() throws Exception {
        // getInstance throws until load has run.
        assertThrows(IllegalStateException.class, TracyLoader::getInstance);
        // The natives.dir property picks the library folder and defaults to target/natives.
        String library = Paths.get(System.getProperty("natives.dir", "target/natives"), "tracy_native.so").toAbsolutePath().toString();
        TracyLoader loader = TracyLoader.load(library);
        assertSame(loader, TracyLoader.getInstance());
        // A second load throws, even with the same path.
        assertThrows(IllegalStateException.class, () -> TracyLoader.load(library));

        // Recorders and sparse captures can't be made before a client exists.
        assertThrows(IllegalStateException.class, loader::createRecorder);
        assertThrows(IllegalStateException.class, loader::createSparseCapture);
        // Port 0 is rejected.
        assertThrows(IllegalArgumentException.class, () -> loader.createClient(0));

        // The socket holds a free loopback port with address reuse off, so the client can't take
        // it and must move to a higher port.
        try (ServerSocket held = new ServerSocket()) {
            held.setReuseAddress(false);
            held.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
            int port = loader.createClient(held.getLocalPort()).getPort();
            assertTrue(port > held.getLocalPort(), "client took port " + port + " beside " + held.getLocalPort());
        }
        // Only one client is allowed, so a second createClient throws.
        assertThrows(IllegalStateException.class, loader::createClient);
    }

    @Test
    @Order(2)
    void sparseCaptureArgumentsAndClosedObjects() {
        TracyLoader loader = TracyLoader.getInstance();
        TracySparseCapture sparse = loader.createSparseCapture();
        // A threshold of 0 is rejected; 16 is used after close below.
        assertThrows(IllegalArgumentException.class, () -> sparse.start("frame", 0));
        // startAdaptive rejects a multiplier of 1.0, a negative third argument, a zero fourth
        // argument and a negative fifth argument.
        assertThrows(IllegalArgumentException.class, () -> sparse.startAdaptive("frame", 1.0, 0, 60));
        assertThrows(IllegalArgumentException.class, () -> sparse.startAdaptive("frame", 1.1, -1, 60));
        assertThrows(IllegalArgumentException.class, () -> sparse.startAdaptive("frame", 1.1, 0, 0));
        assertThrows(IllegalArgumentException.class, () -> sparse.startAdaptive("frame", 1.1, 0, 60, -1));
        sparse.close();
        // After close, start throws IllegalStateException instead of checking its arguments.
        assertThrows(IllegalStateException.class, () -> sparse.start("frame", 16));

        TracyRecorder recorder = loader.createRecorder();
        recorder.close();
        // A closed recorder refuses to start in the same way.
        assertThrows(IllegalStateException.class, () -> recorder.start("trace.txt", 0, 0));
    }

}
