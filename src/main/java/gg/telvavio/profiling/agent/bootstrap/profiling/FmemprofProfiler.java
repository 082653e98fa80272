/*
 * A thin native interface: every method is a JNI call and the class holds no Java state, so all
 * profile state lives in the native library. The static initialize must succeed before any
 * instance is used, and FmemprofManager keeps that order. The instance methods then drive one
 * profile through setting a path, start, pause, resume, frame marks and stop, and report its
 * counts.
 */
package gg.telvavio.profiling.agent.bootstrap.profiling;

/**
 * JNI binding to the fmemprof-agent native library, which samples heap allocations into a
 * profile file. Each control call answers whether the profiler's state allowed it.
 */
public class FmemprofProfiler {

    /**
     * Sets up heap sampling on the native side; false when the JVM does not offer it.
     */
    static native boolean initialize();

    public native boolean isActive();

    public native boolean isPaused();

    /**
     * Refused while a profile runs, or for an empty path.
     */
    public native boolean setOutputPath(String outputPath);

    /**
     * Number of stack frames kept with each sample.
     */
    public native void setStackDepth(int depth);

    /**
     * The tests expect false when no output path has been set yet.
     */
    public native boolean start();

    /**
     * Stops sampling and writes the output file; false when no profile runs or the file could not
     * be written.
     */
    public native boolean stop();

    public native boolean pause();

    public native boolean resume();

    public native void markFrame();

    public native long getSampleCount();

    public native long getTotalBytesAllocated();

    public native String getOutputPath();

}
