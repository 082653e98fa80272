/*
 * Checks startup in a child JVM: the backend is reachable through the bridge contract, and a
 * config file named on the agent line changes the flags the backend reports.
 */
package gg.telvavio.feather.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.telvavio.profiling.agent.api.IAgentBackend;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentStartIT {

    @TempDir
    Path dir;

    /** Prints the flags of the backend that the agent published. */
    public static class PrintFlags {
        public static void main(String[] args) throws Exception {
            IAgentBackend backend = AgentProcess.backend();
            System.out.println("level=" + backend.performanceProfiling() + " tracy=" + backend.isTracyEnabled()
                    + " memprof=" + backend.isMemprofAvailable());
        }
    }

    @Test
    void premainPublishesBackendThatTheContractFinds() throws Exception {
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, null, PrintFlags.class);
        // With no config, Tracy and memory profiling are both expected to be on.
        assertTrue(output.contains("tracy=true memprof=true"), output);
    }

    @Test
    void configFileOnTheAgentLineIsReadBeforeTheRuntime() throws Exception {
        // Level none reads back as 0 and turns Tracy off while memory profiling stays available;
        // this holds only when the file is applied before the runtime takes its settings.
        String output = AgentProcess.run(dir, AgentProcess.NATIVES, Map.of("DAWN_AGENT_PROFILING_LEVEL", "none"), PrintFlags.class);
        assertTrue(output.contains("level=0 tracy=false memprof=true"), output);
    }

}
