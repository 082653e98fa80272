package gg.telvavio.profiling.agent.api;

/**
 * Constants defining the contract between the agent and the mod's environment bridge
 *
 * The bridge instance is obtained by calling {@code AgentBridge.get()}. Both sides use
 * these constants to ensure they agree on the class name and method name. The contract
 * only cares about the entry point, which returns an {@link IAgentBackend}.
 */
public final class AgentBridgeContract {

    /**
     * The class name looked up to obtain the backend
     */
    public static final String CLASS_NAME = "gg.telvavio.profiling.agent.bootstrap.AgentBridge";

    /**
     * The static no-arg method that returns the {@link IAgentBackend} instance
     */
    public static final String METHOD_NAME = "get";

    /**
     * Holds only constants, so the private constructor keeps it from being instantiated.
     */
    private AgentBridgeContract() {}

}
