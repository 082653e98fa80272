/*
 * A subject in a mixin package; the selection test expects its annotated inject to stay unwrapped
 * at medium.
 */
package gg.telvavio.feather.mixin;

import gg.telvavio.profiling.agent.api.profiling.ProfileMethod;

/** A Feather mixin class, profiled only at levels with FEATHER_MIXIN_CLASSES. */
public class MixinSubject {

    @ProfileMethod
    public static void inject() {
    }

}
