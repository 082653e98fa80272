/*
 * Tests DynamicZoneRegistry with a registration callback that records each name it is asked to
 * register. Resolving a name calls the callback only for names not seen before, up to MAX_ZONES;
 * names beyond the cap share one overflow handle.
 */
package gg.telvavio.tracy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DynamicZoneRegistryTest {

    /** Names registered, in order; a handle is the position of its registration plus one. */
    private final List<String> registered = new ArrayList<>();
    /**
     * Each handle is the list size after the add, so the first name gets 1 and the second gets 2.
     */
    private final DynamicZoneRegistry registry = new DynamicZoneRegistry((name, color) -> {
        registered.add(name);
        return registered.size();
    });

    @Test
    void sameNameResolvesToOneHandleWhateverTheColor() {
        long tick = registry.resolve("Tick", 0xff0000);
        // The second color is ignored: the same handle comes back and no second registration
        // happens.
        assertEquals(tick, registry.resolve("Tick", 0x00ff00));
        assertNotEquals(tick, registry.resolve("Render", 0xff0000));
        assertEquals(List.of("Tick", "Render"), registered);
    }

    @Test
    void namesPastTheCapShareOneOverflowHandle() {
        // Fills the cap, with zone i getting handle i + 1.
        for (int i = 0; i < DynamicZoneRegistry.MAX_ZONES; i++) {
            registry.resolve("zone " + i, 0);
        }
        // The first name past the cap registers one more handle, and every later new name reuses
        // it, so there are MAX_ZONES + 1 registrations in all.
        long overflow = registry.resolve("one more", 0);
        assertEquals(overflow, registry.resolve("and another", 0x123456));
        assertEquals(DynamicZoneRegistry.MAX_ZONES + 1, registered.size());
        // Names registered before the cap keep their handles, from 1 to MAX_ZONES.
        assertEquals(1, registry.resolve("zone 0", 0));
        assertEquals(DynamicZoneRegistry.MAX_ZONES, registry.resolve("zone " + (DynamicZoneRegistry.MAX_ZONES - 1), 0));
    }

}
