/*
 * Loads flat key/value settings once into a static map and answers typed lookups in this order:
 * the file value, then an environment variable of the same name, then the caller's default. The
 * map is filled either by initialize with an explicit path or lazily by the first lookup, which
 * reads from a per-OS default location. Whichever happens first wins, so initialize has to run
 * before anything reads a setting, including AgentRuntime's static initializers. A missing or
 * unreadable file yields an empty map that is kept, so later lookups fall straight through to the
 * environment.
 */
package gg.telvavio.profiling.agent.bootstrap;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * AgentConfig reads agent settings from a flat JSON configuration file, falling back
 * to environment variables of the same name and then to the given defaults.
 * If the mod needs access to an agent configuration, use AgentRuntime instead
 */
final class AgentConfig {

    private static final String DEFAULT_CONFIG_FILE = "feather/debug_env_feather_config.json";

    private static Map<String, String> values;

    private AgentConfig() {}

    /**
     * Synchronized together with values(), so a lazy load and an explicit initialize cannot both
     * fill the map.
     */
    static synchronized void initialize(Path configPath) {
        if (values != null) {
            System.out.println("[AgentConfig] Already initialized, ignoring " + configPath);
            return;
        }
        values = load(configPath);
    }

    static boolean getBool(String key, boolean defaultValue) {
        String value = values().get(key);
        if (value != null) {
            // A key present in the file decides the result even when its value is unrecognised:
            // "yes" gives false and the environment is not consulted. Only "true" in any case, or
            // "1", counts as true.
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }
        String env = System.getenv(key);
        if (env != null) {
            return "true".equalsIgnoreCase(env) || "1".equals(env);
        }
        return defaultValue;
    }

    static String getString(String key, String defaultValue) {
        String value = values().get(key);
        if (value != null) {
            return value;
        }
        String env = System.getenv(key);
        return env != null ? env : defaultValue;
    }

    static int getInt(String key, int defaultValue) {
        // Goes through getString, so the number can come from the file or the environment. "42 "
        // parses as 42 after the trim, while "4.2" prints a warning and returns the default.
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            System.err.println("[AgentConfig] " + key + "=" + value + " is not an integer, using " + defaultValue);
            return defaultValue;
        }
    }

    static double getDouble(String key, double defaultValue) {
        String value = getString(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            System.err.println("[AgentConfig] " + key + "=" + value + " is not a number, using " + defaultValue);
            return defaultValue;
        }
    }

    private static synchronized Map<String, String> values() {
        // The first lookup made before initialize loads the default file here. A later initialize
        // call then only logs and is ignored.
        if (values == null) {
            values = load(null);
        }
        return values;
    }

    private static Map<String, String> load(Path configPath) {
        Map<String, String> config = new HashMap<>();

        Path path;
        if (configPath != null) {
            path = configPath;
            // An explicit path that is not a regular file is logged, while a missing default file
            // returns silently; both give an empty map.
            if (!Files.isRegularFile(path)) {
                System.err.println("[AgentConfig] Config file not found: " + path);
                return config;
            }
        } else {
            path = resolveDefaultConfigPath();
            if (path == null || !Files.isRegularFile(path)) {
                return config;
            }
        }

        try {
            String content = new String(Files.readAllBytes(path)).trim();
            parseJson(content, config);
            System.out.println("[AgentConfig] Loaded " + config.size() + " entries from " + path);
        } catch (Exception e) {
            // On a read failure the map is still returned and cached by the caller, so the file is
            // not retried.
            System.err.println("[AgentConfig] Failed to read " + path + ": " + e.getMessage());
        }

        return config;
    }

    private static Path resolveDefaultConfigPath() {
        // Windows uses LOCALAPPDATA, macOS uses HOME/Library/Application Support, and any other
        // system uses XDG_DATA_HOME or else HOME/.local/share. Each is joined with
        // feather/debug_env_feather_config.json, and a missing variable gives null.
        String os = System.getProperty("os.name", "").toLowerCase();
        try {
            if (os.contains("win")) {
                String dir = System.getenv("LOCALAPPDATA");
                return dir != null ? Paths.get(dir, DEFAULT_CONFIG_FILE) : null;
            } else if (os.contains("mac")) {
                String home = System.getenv("HOME");
                return home != null
                        ? Paths.get(home, "Library", "Application Support", DEFAULT_CONFIG_FILE) : null;
            } else {
                String dataHome = System.getenv("XDG_DATA_HOME");
                if (dataHome != null) {
                    return Paths.get(dataHome, DEFAULT_CONFIG_FILE);
                }
                String home = System.getenv("HOME");
                return home != null ? Paths.get(home, ".local", "share", DEFAULT_CONFIG_FILE) : null;
            }
        } catch (Exception e) {
            // Paths.get can throw InvalidPathException on a malformed variable value, which is
            // treated as having no default file.
            return null;
        }
    }

    /**
     * Parses a flat JSON object into key-value pairs
     * This avoids pulling in a JSON library for what is simple as a flat config
     */
    private static void parseJson(String json, Map<String, String> out) {
        json = json.trim();
        if (json.startsWith("{")) {
            json = json.substring(1);
        }
        if (json.endsWith("}")) {
            json = json.substring(0, json.length() - 1);
        }
        // Pairs are split on every comma and each pair on its first colon, so "path": "C:/x" keeps
        // C:/x whole. A quoted value containing a comma, however, is cut into pieces, and any
        // piece lacking a colon is skipped.
        for (String pair : json.split(",")) {
            pair = pair.trim();
            if (pair.isEmpty()) {
                continue;
            }
            int colon = pair.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String key = pair.substring(0, colon).trim();
            String value = pair.substring(colon + 1).trim();
            if (key.startsWith("\"") && key.endsWith("\"")) {
                key = key.substring(1, key.length() - 1);
            }
            // Quotes are removed only when both ends have one. Unquoted values such as true or 5
            // are stored as text, and a later duplicate key overwrites an earlier one.
            if (value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            out.put(key, value);
        }
    }
    
}
