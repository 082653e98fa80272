package gg.telvavio.profiling.agent.bootstrap;

import gg.telvavio.profiling.agent.api.IAgentBackend;

/**
 * The single entry point through which the agent backend is obtained
 */
public final class AgentBridge {

    /**
     * Null until publish runs, so get returns null before setup.
     */
    private static IAgentBackend backend;

    private AgentBridge() {}

    public static IAgentBackend get() {
        return backend;
    }

    /** Publishes the bridge; called from DawnAgentBootstrap.setup. */
    static void publish(boolean memprof) {
        // The Tracy client is read once here; later changes to AgentRuntime.tracyClient do not
        // reach this backend.
        backend = new AgentBackendImpl(AgentRuntime.tracyClient, memprof);
    }
    
}
