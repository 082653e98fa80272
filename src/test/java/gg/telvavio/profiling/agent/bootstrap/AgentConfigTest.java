/*
 * Checks AgentConfig lookups after it is given a JSON file: file values win over environment
 * variables, which win over the default. It also checks how bools, ints and doubles are parsed,
 * the warnings that unparsable values write to System.err, and the profiling level resolution in
 * AgentRuntime.
 */
package gg.telvavio.profiling.agent.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.telvavio.profiling.agent.api.profiling.PerformanceProfilingBits;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The surefire configuration sets DAWN_TEST_SHADOWED, DAWN_TEST_ENV_ONLY and DAWN_TEST_ENV_BOOL. */
class AgentConfigTest {

    @Test
    void fileThenEnvironmentThenDefault(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config.json");
        // " 42 " has spaces around it and still reads as 42, so integer values are trimmed before
        // parsing.
        Files.writeString(file, "{\"DAWN_TEST_SHADOWED\": \"from-file\", \"DAWN_TEST_TRUE\": \"TRUE\", \"DAWN_TEST_ONE\": \"1\","
                + " \"DAWN_TEST_YES\": \"yes\", \"DAWN_TEST_INT\": \" 42 \", \"DAWN_TEST_BAD_INT\": \"forty\","
                + " \"DAWN_TEST_BAD_DOUBLE\": \"x\", \"DAWN_AGENT_PROFILING_LEVEL\": \"Medium\"}");
        // The lookups below read this file, so initialize runs first.
        AgentConfig.initialize(file);

        // DAWN_TEST_SHADOWED is also set in the environment, but the file value wins.
        assertEquals("from-file", AgentConfig.getString("DAWN_TEST_SHADOWED", "default"));
        assertEquals("from-env", AgentConfig.getString("DAWN_TEST_ENV_ONLY", "default"));
        assertEquals("default", AgentConfig.getString("DAWN_TEST_MISSING", "default"));

        assertTrue(AgentConfig.getBool("DAWN_TEST_TRUE", false));
        assertTrue(AgentConfig.getBool("DAWN_TEST_ONE", false));
        // "yes" is present but not accepted, so it reads as false rather than falling back to the
        // default of true.
        assertFalse(AgentConfig.getBool("DAWN_TEST_YES", true));
        assertTrue(AgentConfig.getBool("DAWN_TEST_ENV_BOOL", false));
        assertTrue(AgentConfig.getBool("DAWN_TEST_MISSING", true));

        assertEquals(42, AgentConfig.getInt("DAWN_TEST_INT", 7));
        // System.err is swapped to capture the fallback warnings; the finally block always
        // restores it.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            assertEquals(7, AgentConfig.getInt("DAWN_TEST_BAD_INT", 7));
            assertEquals(2.5, AgentConfig.getDouble("DAWN_TEST_BAD_DOUBLE", 2.5));
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().contains("DAWN_TEST_BAD_INT=forty is not an integer, using 7"), captured.toString());
        assertTrue(captured.toString().contains("DAWN_TEST_BAD_DOUBLE=x is not a number, using 2.5"), captured.toString());

        // Level names in any case, decimal masks, and full for anything else
        assertEquals(PerformanceProfilingBits.MEDIUM, AgentRuntime.PERFORMANCE_PROFILING);
        // resolveProfilingLevel is private, so it is reached by reflection with setAccessible.
        Method level = AgentRuntime.class.getDeclaredMethod("resolveProfilingLevel", String.class);
        level.setAccessible(true);
        assertEquals(PerformanceProfilingBits.NONE, level.invoke(null, "NONE"));
        assertEquals(PerformanceProfilingBits.FULL, level.invoke(null, "full"));
        // A decimal number is taken as the mask itself, so "9" gives 9.
        assertEquals(9, level.invoke(null, "9"));
        // "high" is not a level name, so it falls back to FULL.
        assertEquals(PerformanceProfilingBits.FULL, level.invoke(null, "high"));
    }

}
