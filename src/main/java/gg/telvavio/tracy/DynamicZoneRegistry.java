package gg.telvavio.tracy;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches zone handles for runtime-computed zone names, registering each
 * unique name once. Past {@link #MAX_ZONES} names, new names share a single
 * overflow zone.
 */
final class DynamicZoneRegistry {

    /*
     * Upper bound on unique names; past it, names fold into one overflow zone
     * instead of growing unboundedly.
     */
    static final int MAX_ZONES = 8192;

    /** Registers a zone in the underlying store, returning its handle. */
    @FunctionalInterface
    interface Registrar {
        long register(String displayName, int color);
    }

    private final Registrar registrar;
    private final ConcurrentHashMap<String, Long> handles = new ConcurrentHashMap<>();
    private final Object overflowLock = new Object();
    private volatile long overflowHandle = -1;

    DynamicZoneRegistry(final Registrar registrar) {
        this.registrar = registrar;
    }

    /**
     * Resolves the handle for a zone name, registering it on first sight.  A
     * name's color is fixed by that first registration; later calls return
     * the cached handle whatever color they pass.
     */
    long resolve(final String name, final int color) {
        // A lock-free read serves names already cached, even after the cap is reached.
        final Long existing = handles.get(name);
        if (existing != null) return existing;
        // The size check and the insert are separate steps, so concurrent new names can leave the
        // map a little above MAX_ZONES.
        if (handles.size() >= MAX_ZONES) return overflow(color);
        // computeIfAbsent calls the registrar at most once per name.
        return handles.computeIfAbsent(name, n -> registrar.register(n, color));
    }

    private long overflow(final int color) {
        // This is double-checked locking on a volatile field, where -1 means not yet registered.
        // The color comes from the first overflowing call.
        long h = overflowHandle;
        if (h < 0) {
            synchronized (overflowLock) {
                if (overflowHandle < 0) {
                    overflowHandle = registrar.register("Dynamic zones (overflow)", color);
                }
                h = overflowHandle;
            }
        }
        return h;
    }
}
