package gg.telvavio.profiling.agent.api.profiling;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Disables Tracy instrumentation for the various profiling techniques
 * Code tagged with ProfileMethod or ProfileClass can be disabled 
 * if they are known to be unstable or never need to be profiled
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ProfileDisable {

}
