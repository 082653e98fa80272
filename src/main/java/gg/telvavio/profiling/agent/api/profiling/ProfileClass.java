package gg.telvavio.profiling.agent.api.profiling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Signals the profiler this class should be instrumented
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProfileClass {

    /**
     * When true, every method in the annotated class is instrumented.
     * Defaults to false.
     */
    boolean allMethods() default false;

}
