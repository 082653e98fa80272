package gg.telvavio.profiling.agent.bootstrap.profiling;

import gg.telvavio.profiling.agent.api.FeatherScope;
import gg.telvavio.profiling.agent.api.profiling.PerformanceProfilingBits;
import gg.telvavio.profiling.agent.api.profiling.ProfileClass;
import gg.telvavio.profiling.agent.api.profiling.ProfileDisable;
import gg.telvavio.profiling.agent.api.profiling.ProfileMethod;
import gg.telvavio.profiling.agent.bootstrap.AgentRuntime;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodNode;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the profiled methods of each loaded class in a Tracy zone: the zone is registered when
 * the class is transformed, opened at method entry and ended at every exit, normal or by an
 * exception.
 */
public class ProfilingTransformer implements ClassFileTransformer {

    /**
     * The prefix displayed in log messages to console.
     */
    private static final String LOG_PREFIX = "[Dawn::ProfilingTransformer] ";

    /**
     * The internal name, with slashes, is the owner of the emitted static calls; the three
     * descriptors take the form Lpkg/Name; that visitAnnotation and AnnotationNode.desc use.
     */
    private static final String MANAGER = Type.getInternalName(TracyManager.class);
    private static final String PROFILE_CLASS = Type.getDescriptor(ProfileClass.class);
    private static final String PROFILE_METHOD = Type.getDescriptor(ProfileMethod.class);
    private static final String PROFILE_DISABLE = Type.getDescriptor(ProfileDisable.class);

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Returning null leaves the class as it is; agent classes are skipped so that the agent
        // never instruments itself.
        if (className == null || FeatherScope.isAgentClass(className) || !mayProfile(className)) {
            return null;
        }
        try {
            ClassReader reader = new ClassReader(classfileBuffer);
            // Passing the reader lets the writer reuse its constant pool. COMPUTE_MAXS recomputes
            // stack and local sizes for the added calls, but frames are not computed, so the
            // adapter writes the handler's frame itself.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            ZoneClassVisitor visitor = new ZoneClassVisitor(writer, className);
            // EXPAND_FRAMES delivers every frame in the uncompressed F_NEW form, which
            // AdviceAdapter needs; the handler frame uses the same form, since one method's frames
            // can't mix forms.
            reader.accept(visitor, ClassReader.EXPAND_FRAMES);
            // profiledMethods is counted during accept; when no method is chosen, the original
            // bytes are kept.
            return visitor.profiledMethods > 0 ? writer.toByteArray() : null;
        } catch (Throwable t) {
            // The class loads as it was
            System.err.println(LOG_PREFIX + "Failed to instrument " + className + ", loading it unchanged: " + t);
            return null;
        }
    }

    /**
     * Whether any rule can select a method of the class, so that other classes are not parsed.
     */
    private static boolean mayProfile(String className) {
        if (FeatherScope.isFeatherClass(className) || AgentRuntime.isFullyProfiledPackage(className)) {
            return true;
        }
        // Entries are "owner::method" with the owner's internal name, e.g.
        // "gg/telvavio/outside/OutsideSubject::listed"; because the prefix includes "::", class
        // a/B never matches an entry for a/BC.
        for (String entry : AgentRuntime.PROFILED_METHODS) {
            if (entry.startsWith(className + "::")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A method with no annotations has a null list, which counts as no match.
     */
    private static boolean has(List<AnnotationNode> annotations, String descriptor) {
        if (annotations != null) {
            for (AnnotationNode annotation : annotations) {
                if (annotation.desc.equals(descriptor)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final class ZoneClassVisitor extends ClassVisitor {

        private final String className;
        /** Whether the class's annotated methods are selected: a Feather class at a level that profiles it. */
        private final boolean featherSelected;
        /**
         * Set from the allMethods element of ProfileClass; stays false when that element is not
         * written in the class file.
         */
        private boolean allMethods;
        private boolean classDisabled;
        /**
         * The number of methods chosen in this class; transform reads it after accept to decide
         * whether to return new bytes.
         */
        private int profiledMethods;

        ZoneClassVisitor(ClassVisitor next, String className) {
            super(Opcodes.ASM9, next);
            this.className = className;
            int level = AgentRuntime.PERFORMANCE_PROFILING;
            this.featherSelected = FeatherScope.isFeatherClass(className)
                    && (level & PerformanceProfilingBits.FEATHER_CLASSES) != 0
                    && (!FeatherScope.isMixinClass(className) || (level & PerformanceProfilingBits.FEATHER_MIXIN_CLASSES) != 0);
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            // Obtained first, so the annotation is still written to the output whichever branch
            // runs.
            AnnotationVisitor next = super.visitAnnotation(descriptor, visible);
            // ASM visits class annotations before any method, so classDisabled and allMethods are
            // settled by the time isProfiled runs.
            if (descriptor.equals(PROFILE_DISABLE)) {
                classDisabled = true;
            } else if (descriptor.equals(PROFILE_CLASS)) {
                return new AnnotationVisitor(Opcodes.ASM9, next) {
                    @Override
                    public void visit(String name, Object value) {
                        if ("allMethods".equals(name)) {
                            allMethods = (Boolean) value;
                        }
                        super.visit(name, value);
                    }
                };
            }
            return next;
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
            // Taken from the writer now, so that methods keep their order in the output.
            MethodVisitor next = super.visitMethod(access, name, descriptor, signature, exceptions);
            // The method is read whole first, since the decision needs its annotations and its
            // first line before any code is written.
            return new MethodNode(Opcodes.ASM9, access, name, descriptor, signature, exceptions) {
                @Override
                public void visitEnd() {
                    // Replays the buffered method either through the adapter, which adds the zone,
                    // or unchanged into the writer.
                    accept(isProfiled(this) ? new ZoneMethodAdapter(next, this, className, firstLine(this)) : next);
                }
            };
        }

        private boolean isProfiled(MethodNode method) {
            // The key holds the method name without its descriptor, so one list entry matches
            // every overload; constructors appear as <init>.
            String key = className + "::" + method.name;
            // Exclusions are checked first and win over every selection rule; abstract and native
            // methods have no code to wrap.
            if ((method.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                    || classDisabled
                    || has(method.visibleAnnotations, PROFILE_DISABLE)
                    || Arrays.asList(AgentRuntime.EXCLUDED_METHODS).contains(key)) {
                return false;
            }
            // Annotations count only in a selected Feather class; a fully profiled package or a
            // listed key selects a method without any annotation, as with OutsideSubject::listed
            // in the tests.
            boolean selected = (featherSelected && (allMethods || has(method.visibleAnnotations, PROFILE_METHOD)))
                    || AgentRuntime.isFullyProfiledPackage(className)
                    || Arrays.asList(AgentRuntime.PROFILED_METHODS).contains(key);
            if (selected) {
                profiledMethods++;
            }
            return selected;
        }

        private static int firstLine(MethodNode method) {
            for (AbstractInsnNode insn : method.instructions) {
                if (insn instanceof LineNumberNode) {
                    return ((LineNumberNode) insn).line;
                }
            }
            // Returns 0 when the class was compiled without line numbers.
            return 0;
        }
    }

    /**
     * Opens the zone at entry (after the super or this call in a constructor) and ends it before
     * each return and in a catch-all handler that rethrows. The code it adds goes straight to the
     * next visitor, so that the adapter's own tracking sees only the method's code.
     */
    private static final class ZoneMethodAdapter extends AdviceAdapter {

        private final String className;
        /**
         * Registered once, when the class is transformed; each call then pushes only this
         * constant.
         */
        private final long zoneHandle;
        private final boolean timed;
        private final Label tryStart = new Label();

        ZoneMethodAdapter(MethodVisitor next, MethodNode method, String className, int line) {
            super(Opcodes.ASM9, next, method.access, method.name, method.desc);
            this.className = className;
            this.zoneHandle = TracyManager.registerZone(className, method.name, line).getAsLong();
            // buildStackText counts on the Timed calls coming straight from the profiled method
            this.timed = (AgentRuntime.PERFORMANCE_PROFILING & PerformanceProfilingBits.JAVA_CALLSTACKS) != 0
                    || Arrays.asList(AgentRuntime.CALLSTACK_ZONES).contains(className + "::" + method.name);
        }

        private void callManager(boolean start) {
            // push emits the long as a constant for the (J)V call. Writing to mv bypasses
            // AdviceAdapter, so it doesn't treat these instructions as the method's own.
            push(zoneHandle);
            String name = start ? "profileMethodStart" : "profileMethodEnd";
            mv.visitMethodInsn(INVOKESTATIC, MANAGER, timed ? name + "Timed" : name, "(J)V", false);
        }

        @Override
        protected void onMethodEnter() {
            // In a constructor this runs after the super or this call, so the protected range
            // never covers the uninitialized receiver, which the handler frame's locals could not
            // describe.
            callManager(true);
            mv.visitLabel(tryStart);
        }

        @Override
        protected void onMethodExit(int opcode) {
            // A throw is ended by the handler below, which it reaches like any other exception
            if (opcode != ATHROW) {
                callManager(false);
            }
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            // The range runs from tryStart to the handler label, so it covers the whole body after
            // entry.
            Label handler = new Label();
            // Visited last, so the method's own handlers come first in the exception table
            mv.visitTryCatchBlock(tryStart, handler, handler, null);
            mv.visitLabel(handler);
            // Only the receiver and the arguments are known to hold their types everywhere
            Type[] arguments = Type.getArgumentTypes(methodDesc);
            boolean isStatic = (methodAccess & ACC_STATIC) != 0;
            // Example: an instance method taking (int, String, long) gives {className, INTEGER,
            // "java/lang/String", LONG}, four entries, since ASM writes long and double as one
            // entry here. Other locals are left out of the frame, and the handler reads none of
            // them.
            Object[] locals = new Object[arguments.length + (isStatic ? 0 : 1)];
            int i = 0;
            if (!isStatic) {
                locals[i++] = className;
            }
            for (Type argument : arguments) {
                locals[i++] = frameType(argument);
            }
            // The stack holds only the caught Throwable; the end call pushes and consumes its long
            // above it, so athrow rethrows the same exception.
            mv.visitFrame(F_NEW, locals.length, locals, 1, new Object[] { "java/lang/Throwable" });
            callManager(false);
            mv.visitInsn(ATHROW);
            // The handler code must be written before the super call closes the method's code.
            super.visitMaxs(maxStack, maxLocals);
        }

        private static Object frameType(Type type) {
            switch (type.getSort()) {
                // Types narrower than int are INTEGER in frames; arrays give their descriptor,
                // such as [I, and objects their internal name, such as java/lang/String.
                case Type.BOOLEAN: case Type.CHAR: case Type.BYTE: case Type.SHORT: case Type.INT: return INTEGER;
                case Type.FLOAT: return FLOAT;
                case Type.LONG: return LONG;
                case Type.DOUBLE: return DOUBLE;
                default: return type.getInternalName();
            }
        }
    }

}
