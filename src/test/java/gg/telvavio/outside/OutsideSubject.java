/*
 * Two empty static methods, one annotated and one plain, for selection checks.
 */
package gg.telvavio.outside;

import gg.telvavio.profiling.agent.api.profiling.ProfileMethod;

/** A class outside the Feather roots: only PROFILED_METHODS selects its methods. */
public class OutsideSubject {

    @ProfileMethod
    public static void annotated() {
    }

    public static void listed() {
    }

}
