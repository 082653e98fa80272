/*
 * Fixture classes for a profiling transformer. Hud holds static methods that return a sum, sleep,
 * always throw, carry the disable marker, carry only the method marker, or carry no marker at all.
 * Chat is marked for whole-class profiling and has a constructor plus an accessor.
 */
package gg.telvavio.feather.test;

import gg.telvavio.profiling.agent.api.profiling.ProfileClass;
import gg.telvavio.profiling.agent.api.profiling.ProfileDisable;
import gg.telvavio.profiling.agent.api.profiling.ProfileMethod;

/** Feather classes whose methods the transformer may profile. */
public final class Subjects {

    private Subjects() {
    }

    public static class Hud {

        @ProfileMethod
        public static int render(int a, int b) {
            return a + b;
        }

        @ProfileMethod
        public static void stall() throws InterruptedException {
            // Sleeps five milliseconds, so the method takes measurable time.
            Thread.sleep(5);
        }

        @ProfileMethod
        public static void fail(String message) {
            // This method never returns normally; every call ends in this exception.
            throw new IllegalStateException(message);
        }

        @ProfileMethod
        @ProfileDisable
        public static void disabled() {
        }

        @ProfileMethod
        public static void excluded() {
        }

        public static void plain() {
        }
    }

    @ProfileClass(allMethods = true)
    public static class Chat {

        private final String line;

        public Chat(String line) {
            // A null line throws here, because trim is called on it.
            this.line = line.trim();
        }

        public String line() {
            return line;
        }
    }

}
