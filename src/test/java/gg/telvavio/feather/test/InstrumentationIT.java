/*
 * Drives the transformer through child JVMs at different profiling levels and inspects the trace
 * each one writes. record runs a scenario with the level set in its config and the trace path as
 * its argument. It returns the printed output followed by the trace text, so one string serves
 * both kinds of assertion. The tests look for tab-separated zone_begin, zone_end and zone_text
 * lines that name "Class::method".
 */
package gg.telvavio.feather.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.telvavio.feather.mixin.MixinSubject;
import gg.telvavio.outside.OutsideSubject;
import gg.telvavio.profiling.agent.api.IAgentBackend;
import gg.telvavio.profiling.agent.bootstrap.AgentRuntime;
import gg.telvavio.profiling.agent.bootstrap.DawnAgentBootstrap;

import java.lang.instrument.ClassFileTransformer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstrumentationIT {

    @TempDir
    Path dir;

    private String record(String level, Class<?> scenario) throws Exception {
        Path trace = dir.resolve("trace.txt");
        // Each call writes trace.txt in the test's temporary folder.
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of("DAWN_AGENT_PROFILING_LEVEL", level), scenario, trace.toString());
        return output + Files.readString(trace);
    }

    /** Calls a profiled method under a recording to args[0]. */
    public static class Render {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            backend.startRecording(args[0], 0, 0);
            Subjects.Hud.render(1, 2);
            backend.stopRecording();
        }
    }

    @Test
    void profiledMethodOpensAndEndsItsZone() throws Exception {
        String trace = record("medium", Render.class);
        // The leading tab in each pattern means the trace names the zone by its simple binary
        // name, Subjects$Hud::render, with no package before it.
        assertTrue(trace.contains("\tzone_begin\tSubjects$Hud::render\n") && trace.contains("\tzone_end\tSubjects$Hud::render\n"), trace);
    }

    /** A slow profiled method, called straight from here. */
    public static class Stall {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            backend.startRecording(args[0], 0, 0);
            Subjects.Hud.stall();
            backend.stopRecording();
        }
    }

    @Test
    void slowMethodUnderCallstacksCarriesItsCallerStack() throws Exception {
        // The level is given as a number; the trace needs stall text and a caller stack whose
        // first frame is Stall#main, the direct caller.
        String trace = record("17", Stall.class);
        // The \\n is a literal backslash and n, so the newlines in the stack text appear escaped
        // in the trace.
        assertTrue(trace.contains("\tzone_text\tstalled ") && trace.contains("caller stack:\\n" + Stall.class.getName() + "#main:"), trace);
        assertTrue(trace.contains("\tzone_end\tSubjects$Hud::stall\n"), trace);
    }

    /** A profiled method that throws, then one that returns. */
    public static class Throw {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            backend.startRecording(args[0], 0, 0);
            try {
                // fail is expected to throw IllegalStateException with its argument as the
                // message.
                Subjects.Hud.fail("boom");
            } catch (IllegalStateException e) {
                System.out.println("caught=" + e.getMessage());
            }
            // A call after the throw shows that zones still open and end normally.
            Subjects.Hud.render(1, 2);
            backend.stopRecording();
        }
    }

    @Test
    void exceptionEndsTheZoneAndReachesTheCaller() throws Exception {
        String trace = record("full", Throw.class);
        assertTrue(trace.contains("caught=boom"), trace);
        // The zone_end for fail can only come from the catch-all handler, since fail left by a
        // throw.
        assertTrue(trace.contains("\tzone_begin\tSubjects$Hud::fail\n") && trace.contains("\tzone_end\tSubjects$Hud::fail\n"), trace);
        assertTrue(trace.contains("\tzone_end\tSubjects$Hud::render\n"), trace);
    }

    /** Calls what the rules leave out, and what they select outside the annotations. */
    public static class Selection {
        public static void main(String[] args) throws Exception {
            // The lists are replaced before Subjects$Hud and OutsideSubject load, because the
            // transformer reads them when each class is transformed; set later, they would not
            // affect those classes. Keys use internal names with slashes.
            AgentRuntime.EXCLUDED_METHODS = new String[] { "gg/telvavio/feather/test/Subjects$Hud::excluded" };
            AgentRuntime.PROFILED_METHODS = new String[] { "gg/telvavio/outside/OutsideSubject::listed" };
            IAgentBackend backend = AgentProcess.backend();
            backend.startRecording(args[0], 0, 0);
            // disabled, excluded and plain are expected to stay unwrapped, while Chat's
            // constructor and line are expected to be wrapped without being listed.
            Subjects.Hud.disabled();
            Subjects.Hud.excluded();
            Subjects.Hud.plain();
            MixinSubject.inject();
            OutsideSubject.annotated();
            OutsideSubject.listed();
            // The printed line=hi, from " hi ", shows the wrapped Chat still returns its normal
            // result.
            System.out.println("line=" + new Subjects.Chat(" hi ").line());
            backend.stopRecording();
        }
    }

    @Test
    void selectionFollowsAnnotationsScopeAndLists() throws Exception {
        String trace = record("medium", Selection.class);
        // Plain substring checks: any mention in the trace, whether begin, end or text, counts as
        // profiled.
        for (String untouched : new String[] { "Hud::disabled", "Hud::excluded", "Hud::plain", "MixinSubject::inject", "OutsideSubject::annotated" }) {
            assertFalse(trace.contains(untouched), untouched + " was profiled:\n" + trace);
        }
        for (String profiled : new String[] { "OutsideSubject::listed", "Subjects$Chat::<init>", "Subjects$Chat::line" }) {
            // Chat's constructor appears as <init>, the JVM's method name for constructors.
            assertTrue(trace.contains("\tzone_end\t" + profiled + "\n"), profiled + " was not profiled:\n" + trace);
        }
        assertTrue(trace.contains("line=hi"), trace);
    }

    /** Prints whether the Hud class was loaded with calls to TracyManager in it. */
    public static class Inspect {
        public static void main(String[] args) throws Exception {
            byte[][] loaded = new byte[1][];
            // Added after the agent's transformer, so it receives the bytes that transformer
            // produced.
            DawnAgentBootstrap.getInstrumentation().addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                    // Subjects$Hud is not loaded until render runs below, so it is transformed
                    // then.
                    if ("gg/telvavio/feather/test/Subjects$Hud".equals(name)) {
                        loaded[0] = bytes;
                    }
                    return null;
                }
            });
            Subjects.Hud.render(1, 2);
            // ISO-8859-1 maps each byte to one char, so the ASCII class name in the constant pool
            // shows up as a plain substring.
            System.out.println("instrumented=" + new String(loaded[0], StandardCharsets.ISO_8859_1).contains("TracyManager"));
        }
    }

    @Test
    void levelNoneInstrumentsNothing() throws Exception {
        // The medium run first shows that the check can see instrumentation, which gives meaning
        // to the false under none.
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of("DAWN_AGENT_PROFILING_LEVEL", "medium"), Inspect.class);
        assertTrue(output.contains("instrumented=true"), output);
        output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of("DAWN_AGENT_PROFILING_LEVEL", "none"), Inspect.class);
        assertTrue(output.contains("instrumented=false"), output);
    }

}
