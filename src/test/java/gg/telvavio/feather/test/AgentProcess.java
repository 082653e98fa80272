/*
 * Launches scenario classes in a fresh JVM, so each test gets the agent's premain, its config and
 * its native libraries from scratch. run builds the agent argument, writes any config as a flat
 * JSON object, starts java with the test classes and the agent jar on the classpath, waits up to
 * 60 seconds and returns the merged output. backend() does the game's reflective lookup for use
 * inside those child JVMs.
 */
package gg.telvavio.feather.test;

import gg.telvavio.profiling.agent.api.AgentBridgeContract;
import gg.telvavio.profiling.agent.api.IAgentBackend;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Starts a scenario in a child JVM the way users start the agent: -javaagent on the packaged jar,
 * with a natives folder and a config file on the agent line.
 */
public final class AgentProcess {

    /**
     * The natives.dir system property can override this, so the build can point the tests at its
     * native output.
     */
    public static final Path NATIVES = Paths.get(System.getProperty("natives.dir", "target/natives"));

    private AgentProcess() {
    }

    /** The backend, looked up the way the game does. */
    public static IAgentBackend backend() throws ReflectiveOperationException {
        return (IAgentBackend) Class.forName(AgentBridgeContract.CLASS_NAME).getMethod(AgentBridgeContract.METHOD_NAME).invoke(null);
    }

    /**
     * Runs main in a child JVM and returns what it printed. The config is written to a file in dir
     * and named on the agent line; null names none. Fails when the child does not exit with 0.
     */
    public static String run(Path dir, Path natives, Map<String, String> config, Class<?> main, String... args) throws Exception {
        // The agent argument is the natives folder, followed by ",config file" when a config is
        // given, e.g. target/natives,/tmp/x/config.json.
        String agentArg = natives.toString();
        if (config != null) {
            Path file = dir.resolve("config.json");
            // Every value is written as a JSON string: Map.of("DAWN_AGENT_PROFILING_LEVEL",
            // "none") becomes {"DAWN_AGENT_PROFILING_LEVEL": "none"}, and an empty map becomes {}.
            Files.writeString(file, config.entrySet().stream()
                    .map(e -> "\"" + e.getKey() + "\": \"" + e.getValue() + "\"")
                    .collect(Collectors.joining(", ", "{", "}")));
            agentArg += "," + file;
        }
        String jar = System.getProperty("agent.jar", "target/dawn-agent.jar");
        // Five fixed slots (java, -javaagent, -cp, the classpath, the main class), followed by the
        // scenario's arguments.
        String[] command = new String[5 + args.length];
        command[0] = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-javaagent:" + jar + "=" + agentArg;
        command[2] = "-cp";
        // The jar is on the classpath as well, so scenarios can use the API and bootstrap classes
        // directly.
        command[3] = System.getProperty("test.classes", "target/test-classes") + File.pathSeparator + jar;
        command[4] = main.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        // stderr is merged in, so the agent's log lines printed to System.err land in the returned
        // text.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("child JVM timed out");
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.exitValue() != 0) {
            throw new AssertionError("child JVM exited with " + process.exitValue() + ":\n" + output);
        }
        return output;
    }

}
