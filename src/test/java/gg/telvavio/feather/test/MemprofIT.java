/*
 * Exercises memory profiling end to end in child JVMs. The tests cover a full start, pause,
 * resume, frame-mark and stop cycle with its written profile, autostart from config, a natives
 * folder without the library, and the answers to calls the profiler state refuses. Scenarios print
 * key=value text, and the tests search that text and the profile file.
 */
package gg.telvavio.feather.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.telvavio.profiling.agent.api.IAgentBackend;
import gg.telvavio.profiling.agent.bootstrap.profiling.FmemprofManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MemprofIT {

    @TempDir
    Path dir;

    /**
     * Static and never cleared, so each allocate adds 20,000 × 1024 bytes, about 20 MB, that stays
     * reachable in the child.
     */
    static final List<byte[]> KEPT = new ArrayList<>();

    static void allocate() {
        for (int i = 0; i < 20_000; i++) {
            KEPT.add(new byte[1024]);
        }
    }

    /** Profiles allocations into args[0] across a pause and a frame mark. */
    public static class Profile {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            System.out.println("started=" + backend.startMemprof(args[0]) + " active=" + backend.isMemprofActive());
            allocate();
            // Taken just before pausing, so the difference printed below counts only samples taken
            // while paused.
            long beforePause = backend.getMemprofSampleCount();
            System.out.println("paused=" + backend.pauseMemprof() + " " + backend.isMemprofPaused());
            allocate();
            System.out.println("samplesWhilePaused=" + (backend.getMemprofSampleCount() - beforePause));
            System.out.println("resumed=" + backend.resumeMemprof());
            // Marked between the second and the third allocate, so the samples fall on two frames.
            backend.markMemprofFrame();
            allocate();
            System.out.println("stopped=" + backend.stopMemprof() + " active=" + backend.isMemprofActive());
            System.out.println("samples=" + backend.getMemprofSampleCount() + " bytes=" + backend.getMemprofTotalBytes()
                    + " path=" + backend.getMemprofOutputPath());
        }
    }

    @Test
    void profileWritesSamplesOfTheAllocatingCode() throws Exception {
        Path profile = dir.resolve("memory.txt");
        // Map.of() still writes an empty config file, so every setting keeps its default.
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of(), Profile.class, profile.toString());
        assertTrue(output.contains("started=true active=true") && output.contains("paused=true true")
                && output.contains("samplesWhilePaused=0") && output.contains("resumed=true")
                && output.contains("stopped=true active=false") && output.contains("path=" + profile), output);
        // indexOf("samples=") skips samplesWhilePaused=, where "samples" is followed by W.
        // Splitting "samples=N bytes=M path=..." on space, = and newline gives samples, N, bytes,
        // M, so counts[1] and counts[3] are the two totals.
        String[] counts = output.substring(output.indexOf("samples=")).split("[ =\n]");
        assertTrue(Long.parseLong(counts[1]) > 0 && Long.parseLong(counts[3]) > 0, output);
        String text = Files.readString(profile);
        // [B is the JVM's name for byte[]; the checks expect byte-array samples both before and
        // after the frame mark, numbered 0 and 1.
        assertTrue(text.contains("0\t[B\t") && text.contains("1\t[B\t"), text);
        // Stack frames are joined with ";" innermost first, so allocate comes before its caller
        // main.
        assertTrue(text.contains(MemprofIT.class.getName() + ".allocate;" + Profile.class.getName() + ".main"), text);
    }

    /** Allocates under the profile that the settings started, then stops it. */
    public static class Autostarted {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            System.out.println("active=" + backend.isMemprofActive());
            allocate();
            System.out.println("stopped=" + backend.stopMemprof());
        }
    }

    @Test
    void autostartFollowsTheSettings() throws Exception {
        Path profile = dir.resolve("memory.txt");
        // Depth 2 caps each sample's stack at two frames, checked below on the fourth
        // tab-separated column.
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of("DAWN_AGENT_MEMPROF_AUTOSTART", "true",
                "DAWN_AGENT_MEMPROF_AUTOSTART_OUTPUT", profile.toString(), "DAWN_AGENT_MEMPROF_AUTOSTART_DEPTH", "2"), Autostarted.class);
        assertTrue(output.contains("active=true") && output.contains("stopped=true"), output);
        List<String> lines = Files.readAllLines(profile);
        assertTrue(lines.size() > 1, String.join("\n", lines));
        // Every line after the first is treated as a sample.
        for (String line : lines.subList(1, lines.size())) {
            assertTrue(line.split("\t")[3].split(";").length <= 2, line);
        }

        // Autostart without an output path: the start fails and logs to stderr, which AgentProcess
        // merges in, and the child sees no active profile.
        output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of("DAWN_AGENT_MEMPROF_AUTOSTART", "true"), Autostarted.class);
        assertTrue(output.contains("[Dawn::FmemprofManager] Memory profiling autostart failed") && output.contains("active=false"), output);
    }

    /** Prints every memory answer of the backend. */
    public static class Answers {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            System.out.println("answers=" + backend.isMemprofAvailable() + " " + backend.isMemprofActive() + " " + backend.isMemprofPaused()
                    + " " + backend.startMemprof(args[0]) + " " + backend.pauseMemprof() + " " + backend.resumeMemprof()
                    + " " + backend.stopMemprof() + " " + backend.getMemprofSampleCount() + " " + backend.getMemprofTotalBytes()
                    + " '" + backend.getMemprofOutputPath() + "'");
        }
    }

    @Test
    void withoutTheLibraryEveryCallAnswersNothing() throws Exception {
        // An empty natives folder leaves no fmemprof-agent library to load.
        Path empty = Files.createDirectory(dir.resolve("empty"));
        String output = AgentProcess.run(dir, empty, Map.of(), Answers.class, dir.resolve("memory.txt").toString());
        // The backend still answers, with false, zero and an empty path for every call.
        assertTrue(output.contains("answers=false false false false false false false 0 0 ''"), output);
    }

    /** Each call that the profiler's state does not allow, in turn. */
    public static class StateErrors {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            StringBuilder answers = new StringBuilder("answers=");
            // Called on the profiler directly, because the backend's start always takes a path; no
            // path has been set at this point.
            answers.append(FmemprofManager.getProfiler().start()).append(' ');
            answers.append(backend.startMemprof("")).append(' ');
            answers.append(backend.pauseMemprof()).append(' ');
            answers.append(backend.stopMemprof()).append(' ');
            answers.append(backend.startMemprof(args[0])).append(' ');
            answers.append(backend.startMemprof(args[0])).append(' ');
            answers.append(backend.resumeMemprof()).append(' ');
            answers.append(backend.pauseMemprof()).append(' ');
            answers.append(backend.pauseMemprof()).append(' ');
            answers.append(backend.resumeMemprof()).append(' ');
            answers.append(backend.resumeMemprof()).append(' ');
            answers.append(backend.stopMemprof()).append(' ');
            answers.append(backend.stopMemprof());
            System.out.println(answers);
        }
    }

    @Test
    void callsTheStateDoesNotAllowAnswerFalse() throws Exception {
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of(), StateErrors.class, dir.resolve("memory.txt").toString());
        // start without a path, empty path, pause and stop when idle, start, start while active,
        // resume when not paused, pause, pause again, resume, resume again, stop, stop again
        assertTrue(output.contains("answers=false false false false true false false true false true false true false"), output);
    }

}
