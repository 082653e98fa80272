package gg.telvavio.profiling.agent.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the package roots (in internal form) that the agent treats as Feather code, along with
 * the derived mixin and agent roots. The built-in defaults are {@code net/digitalingot/feather}
 * and {@code gg/telvavio/feather}; {@link #configure} can replace them.
 */
public final class FeatherScope {

    // Built-in default roots, used until configure() supplies a non-empty set.
    private static final String[] DEFAULT_ROOTS = { "net/digitalingot/feather", "gg/telvavio/feather" };
    // The agent's own package, always counted as an agent root regardless of the configured roots.
    private static final String AGENT_ROOT = "gg/telvavio/profiling/agent";

    /**
     * Each array is replaced as a whole and never changed in place, so a reader sees a complete
     * old set or a complete new set.
     */
    private static volatile String[] roots = DEFAULT_ROOTS;
    private static volatile String[] mixinRoots = suffixed(DEFAULT_ROOTS, "/mixin");
    private static volatile String[] agentRoots = agentRootsFor(DEFAULT_ROOTS);

    private FeatherScope() {
    }

    /**
     * Replaces the roots with the given package prefixes (dotted like {@code gg.telvavio.feather}).
     * Empty and duplicate entries are skipped; if nothing remains, the current roots are kept.
     */
    public static void configure(Collection<String> newRoots) {
        // Dots become slashes to match internal class names: gg.telvavio.feather gives
        // gg/telvavio/feather.
        List<String> normalized = new ArrayList<String>(newRoots.size());
        for (String root : newRoots) {
            String internal = root.replace('.', '/');
            if (!internal.isEmpty() && !normalized.contains(internal)) {
                normalized.add(internal);
            }
        }
        // If every entry was empty or a duplicate, the current roots stay rather than leaving no
        // class in scope.
        if (normalized.isEmpty()) {
            return;
        }
        String[] resolved = normalized.toArray(new String[normalized.size()]);
        roots = resolved;
        mixinRoots = suffixed(resolved, "/mixin");
        agentRoots = agentRootsFor(resolved);
    }

    public static boolean isFeatherClass(String internalName) {
        return startsWithAny(internalName, roots);
    }

    /**
     * Mixin roots are each root plus /mixin, so every mixin class also counts as a Feather class.
     */
    public static boolean isMixinClass(String internalName) {
        return startsWithAny(internalName, mixinRoots);
    }

    public static boolean isAgentClass(String internalName) {
        return startsWithAny(internalName, agentRoots);
    }

    /**
     * This is a plain prefix test with no package boundary, so root gg/telvavio/feather also matches
     * gg/telvavio/featherx/A.
     */
    private static boolean startsWithAny(String internalName, String[] prefixes) {
        for (String prefix : prefixes) {
            if (internalName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For roots {a/b} this gives {a/b/agent, gg/telvavio/profiling/agent}. The agent's own package is
     * always appended last.
     */
    private static String[] agentRootsFor(String[] source) {
        String[] suffixedRoots = suffixed(source, "/agent");
        String[] result = new String[suffixedRoots.length + 1];
        System.arraycopy(suffixedRoots, 0, result, 0, suffixedRoots.length);
        result[suffixedRoots.length] = AGENT_ROOT;
        return result;
    }

    private static String[] suffixed(String[] source, String suffix) {
        String[] result = new String[source.length];
        for (int i = 0; i < source.length; i++) {
            result[i] = source[i] + suffix;
        }
        return result;
    }

}
