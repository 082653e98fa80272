/*
 * Integration tests that each run one nested main class through AgentProcess.run, then check the
 * text it printed and the trace file it recorded. AgentProcess.run takes the working directory, a
 * natives directory, extra configuration entries, the main class and its arguments, and returns
 * the output. Each main drives IAgentBackend and prints its answers as key=value pairs for the
 * test to match. Trace events are tab-separated lines, such as "\tzone_begin\tTick\n", and the
 * tests find them by substring.
 */
package gg.telvavio.feather.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.telvavio.profiling.agent.api.IAgentBackend;
import gg.telvavio.profiling.agent.api.profiling.PlotFormat;
import gg.telvavio.profiling.agent.bootstrap.AgentRuntime;
import gg.telvavio.tracy.TracySparseCapture;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TracyIT {

    /**
     * A fresh directory for each test; it is the working directory passed to run and holds the
     * trace file.
     */
    @TempDir
    Path dir;

    /** Records zones, zone text, a message, plot values, frames and a frame image into the file args[0]. */
    public static class RecordEvents {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            int message = backend.registerMessage("level loaded");
            // The returned long is the plot handle that plotValueInt and plotValueFloat below
            // take.
            long plot = backend.registerPlot("Entities", PlotFormat.NUMBER, false, false, 0x00ff00);
            // The second argument is a duration limit in seconds, as RecordingPastLimit shows with
            // 1; with 0 here, every later event lands in the trace.
            System.out.println("started=" + backend.startRecording(args[0], 0, 0));
            backend.beginZoneDynamic("Tick", 0xff0000);
            backend.emitZoneText("chunk 3");
            backend.endZone();
            backend.sendMessage(message);
            backend.plotValueInt(plot, 17);
            backend.plotValueFloat(plot, 2.5f);
            backend.markFrame();
            backend.markFrame();
            // The buffer is 4 * 2 * 4 = 32 bytes, four bytes for each pixel of the 4 by 2 image,
            // and the trace's frame_image line ends with that 32.
            backend.frameImage(ByteBuffer.allocateDirect(4 * 2 * 4), 4, 2, 1, true);
            // After a clean stop the test expects an empty recordingError between the quotes.
            System.out.println("stopped=" + backend.stopRecording() + " error='" + backend.recordingError() + "'");
        }
    }

    @Test
    void recordingHoldsEverythingSent() throws Exception {
        Path trace = dir.resolve("trace.txt");
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of(), RecordEvents.class, trace.toString());
        // Start and stop must both have succeeded, or the trace checks below would be meaningless.
        assertTrue(output.contains("started=true") && output.contains("stopped=true error=''"), output);
        String text = Files.readString(trace);
        for (String line : new String[] { "\tzone_begin\tTick\n", "\tzone_text\tchunk 3\n", "\tzone_end\tTick\n",
                "\tmessage\tlevel loaded\n", "\tplot\tEntities\t17\n", "\tplot\tEntities\t2.5\n",
                "\tframe_image\t4\t2\t1\t1\t32\n" }) {
            assertTrue(text.contains(line), line + " missing from\n" + text);
        }
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts markers even when
        // one ends the file: two markFrame calls give three pieces, and the count is 2.
        assertEquals(2, text.split("\tframe_mark\n", -1).length - 1, text);
    }

    /** A zone, a wait past the one-second limit of a recording to args[0], and a second zone. */
    public static class RecordingPastLimit {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            backend.startRecording(args[0], 1, 0);
            backend.beginZoneDynamic("Before", 0);
            backend.endZone();
            // 1300 ms runs 300 ms past the one-second limit, so the capture has ended before the
            // After zone.
            Thread.sleep(1300);
            backend.beginZoneDynamic("After", 0);
            backend.endZone();
            // The test expects recording=true and active=false: the recording still counts as
            // running, but its capture is no longer taking events.
            System.out.println("recording=" + backend.isRecording() + " active=" + backend.isRecordingActive());
            // Stopping still succeeds after the limit has ended the capture.
            System.out.println("stopped=" + backend.stopRecording());
        }
    }

    @Test
    void durationLimitEndsCaptureBeforeLaterEvents() throws Exception {
        Path trace = dir.resolve("trace.txt");
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of(), RecordingPastLimit.class, trace.toString());
        assertTrue(output.contains("recording=true active=false") && output.contains("stopped=true"), output);
        String text = Files.readString(trace);
        assertTrue(text.contains("\tzone_begin\tBefore\n") && text.contains("\tzone_end\tBefore\n"), text);
        assertFalse(text.contains("\tzone_begin\tAfter\n"), text);
    }

    /** Walks the recording's error paths; args[0] is a file to record to, args[1] one that can't be created. */
    public static class RecordingErrors {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            System.out.println("tracy=" + backend.isTracyEnabled());
            // args[1] lies in a directory that was never created, so the start fails with "Cannot
            // create <path>" and no recording begins.
            System.out.println("uncreatable=" + backend.startRecording(args[1], 0, 0) + " " + backend.recordingError()
                    + " recording=" + backend.isRecording());
            // A working recording, so the next start meets "A recording is already running".
            backend.startRecording(args[0], 0, 0);
            System.out.println("second=" + backend.startRecording(args[0], 0, 0) + " " + backend.recordingError());
            backend.stopRecording();
            // The recording was stopped just above, so this second stop fails with "No recording
            // is running".
            System.out.println("stopAgain=" + backend.stopRecording() + " " + backend.recordingError());
        }
    }

    @Test
    void recordingErrorPaths() throws Exception {
        String trace = dir.resolve("trace.txt").toString();
        // The "missing" directory is never created, so nothing can be written at this path.
        String uncreatable = dir.resolve("missing").resolve("trace.txt").toString();
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of(), RecordingErrors.class, trace, uncreatable);
        assertTrue(output.contains("uncreatable=false Cannot create " + uncreatable) && output.contains("recording=false"), output);
        assertTrue(output.contains("second=false A recording is already running"), output);
        assertTrue(output.contains("stopAgain=false No recording is running"), output);

        Path empty = Files.createDirectory(dir.resolve("empty"));
        // An empty natives directory leaves Tracy disabled, and every start then fails with "Tracy
        // is not enabled".
        output = AgentProcess.run(dir, empty, Map.of(), RecordingErrors.class, trace, uncreatable);
        assertTrue(output.contains("tracy=false") && output.contains("second=false Tracy is not enabled"), output);
    }

    /** Rounds of a recording to args[0] that two threads stop at once; prints each round's answers. */
    public static class ConcurrentStops {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            for (int round = 0; round < 50; round++) {
                backend.startRecording(args[0], 0, 0);
                // The barrier releases both threads together, so their stopRecording calls race.
                CyclicBarrier barrier = new CyclicBarrier(2);
                String[] answers = new String[2];
                Thread[] threads = new Thread[2];
                for (int i = 0; i < 2; i++) {
                    int index = i;
                    threads[i] = new Thread(() -> {
                        try {
                            barrier.await();
                            answers[index] = String.valueOf(backend.stopRecording());
                        } catch (Exception e) {
                            // Stores the exception text instead of an answer, so the line no
                            // longer matches the test's pattern.
                            answers[index] = e.toString();
                        }
                    });
                    threads[i].start();
                }
                for (Thread thread : threads) {
                    thread.join();
                }
                // Depending on which stop ran last, recordingError may be empty or may say no
                // recording is running; the test accepts both.
                System.out.println("round " + answers[0] + " " + answers[1] + " error='" + backend.recordingError() + "'");
            }
        }
    }

    @Test
    void concurrentStopsSaveOnceAndFailTheOther() throws Exception {
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of(), ConcurrentStops.class, dir.resolve("trace.txt").toString());
        int rounds = 0;
        for (String line : output.split("\n")) {
            if (line.startsWith("round ")) {
                rounds++;
                // Exactly one stop per round must return true and the other false.
                assertTrue(line.matches("round (true false|false true) error='(No recording is running)?'"), output);
            }
        }
        // All 50 rounds must have printed, which also shows that no thread hung.
        assertEquals(50, rounds, output);
    }

    /** Fast and slow frames on the render thread, and a zone on another thread, recorded to args[0]. */
    public static class SparseFrames {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            // AgentRuntime's sparse capture supplies the kept and dropped frame counters read
            // below.
            TracySparseCapture sparse = AgentRuntime.sparseCapture;
            backend.setRenderThread(Thread.currentThread());
            // Ends the frame that began when the capture started
            backend.markFrame();
            // The counters are read as a baseline here, so the printed numbers cover only the six
            // frames in the loop.
            long kept = sparse.getKeptFrames();
            long dropped = sparse.getDroppedFrames();
            backend.startRecording(args[0], 0, 0);
            for (int frame = 0; frame < 6; frame++) {
                // Frame 3 sleeps 250 ms, past the 100 ms threshold the test sets; the other five
                // frames end almost at once.
                backend.beginZoneDynamic(frame == 3 ? "Slow" : "Fast", 0);
                if (frame == 3) {
                    Thread.sleep(250);
                }
                backend.endZone();
                backend.markFrame();
            }
            // A zone on a thread other than the render thread, which the test expects in the trace
            // even though frames are dropped.
            Thread worker = new Thread(() -> {
                backend.beginZoneDynamic("Worker", 0);
                backend.endZone();
            });
            worker.start();
            worker.join();
            backend.stopRecording();
            // The threshold is printed in nanoseconds, so 100 ms appears as 100000000.
            System.out.println("sparse=" + backend.isSparseCaptureEnabled() + " kept=" + (sparse.getKeptFrames() - kept)
                    + " dropped=" + (sparse.getDroppedFrames() - dropped) + " threshold=" + sparse.getCurrentThresholdNanos());
        }
    }

    @Test
    void sparseCaptureKeepsSlowRenderFramesOnly() throws Exception {
        Path trace = dir.resolve("trace.txt");
        // Fixed mode with a 100 ms threshold, so a frame is kept only if it runs longer than that.
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of("DAWN_AGENT_SPARSE_CAPTURE_MODE", "fixed",
                "DAWN_AGENT_SPARSE_CAPTURE_THRESHOLD_MS", "100"), SparseFrames.class, trace.toString());
        // Of six frames, only the 250 ms one is kept, and the five fast ones are dropped.
        assertTrue(output.contains("sparse=true kept=1 dropped=5 threshold=100000000"), output);
        String text = Files.readString(trace);
        assertTrue(text.contains("\tzone_begin\tSlow\n") && text.contains("\tzone_end\tSlow\n"), text);
        // The kept frame's mark appears in the trace under the name Stutter.
        assertTrue(text.contains("\tframe_mark\tStutter\n"), text);
        assertTrue(text.contains("\tzone_begin\tWorker\n"), text);
        // Zones from dropped frames are absent from the trace.
        assertFalse(text.contains("\tzone_begin\tFast\n"), text);
    }

    /** Three frames on the render thread, recorded to args[0]. */
    public static class PlainFrames {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            backend.setRenderThread(Thread.currentThread());
            backend.startRecording(args[0], 0, 0);
            for (int frame = 0; frame < 3; frame++) {
                backend.beginZoneDynamic("Frame", 0);
                backend.endZone();
                backend.markFrame();
            }
            backend.stopRecording();
            System.out.println("sparse=" + backend.isSparseCaptureEnabled());
        }
    }

    @Test
    void invalidSparseSettingsRecordEveryFrame() throws Exception {
        Path trace = dir.resolve("trace.txt");
        // A multiplier of 1.0 is rejected, as the loader test also shows, so the agent prints a
        // warning, turns sparse capture off and records every frame.
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of("DAWN_AGENT_SPARSE_CAPTURE_MULTIPLIER", "1.0"),
                PlainFrames.class, trace.toString());
        assertTrue(output.contains("Invalid sparse capture settings") && output.contains("sparse=false"), output);
        String text = Files.readString(trace);
        // All three frames keep both their zone and their frame mark.
        assertEquals(3, text.split("\tzone_begin\tFrame\n", -1).length - 1, text);
        assertEquals(3, text.split("\tframe_mark\n", -1).length - 1, text);
    }

}
