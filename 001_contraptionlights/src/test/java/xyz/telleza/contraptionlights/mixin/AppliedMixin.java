package xyz.telleza.contraptionlights.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FrameNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mixins merged into test subclasses of their targets, since mixins are not applied in tests. */
public final class AppliedMixin {

    private static final String INJECT = Type.getDescriptor(Inject.class);
    private static final String MODIFY_ARG = Type.getDescriptor(ModifyArg.class);
    private static final String MODIFY_VALUE = Type.getDescriptor(ModifyExpressionValue.class);

    private AppliedMixin() {
    }

    /**
     * The mixin's members merged into a subclass of its target, as Mixin would merge them into the target;
     * its shadowed fields are dropped, so its code reads the target's own. The subclass has the target's
     * constructors. A handler injected at an {@code INVOKE} (@Inject before it, @ModifyArg,
     * @ModifyExpressionValue) runs from a copy of the target's method, and one injected by @Inject at
     * {@code HEAD} or {@code TAIL} from an override that calls it, so the host's call reaches it; the target's
     * members that a copied method or the mixin uses must be reachable from the subclass.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> of(Class<?> mixin, Class<T> target) throws Exception {
        String name = Type.getInternalName(mixin) + "$" + target.getSimpleName();
        try {
            // Merged once per test JVM; a later call gets the class already defined.
            return (Class<? extends T>) Class.forName(name.replace('/', '.'), true, mixin.getClassLoader());
        } catch (ClassNotFoundException notYetMerged) {
            // Merged below.
        }
        ClassNode node = read(mixin);
        ClassNode host = read(target);
        String superName = Type.getInternalName(target);
        String shadow = Type.getDescriptor(Shadow.class);
        node.access &= ~Opcodes.ACC_ABSTRACT;
        node.methods.removeIf(m -> (m.access & Opcodes.ACC_ABSTRACT) != 0);
        node.fields.removeIf(f -> f.visibleAnnotations != null
                && f.visibleAnnotations.stream().anyMatch(a -> a.desc.equals(shadow)));
        MethodNode init = node.methods.stream().filter(m -> m.name.equals("<init>")).findFirst().orElseThrow();
        node.methods.remove(init);
        for (MethodNode constructor : host.methods) {
            if (constructor.name.equals("<init>") && (constructor.access & Opcodes.ACC_PRIVATE) == 0) {
                node.methods.add(constructor(init, node.superName, superName, constructor.desc));
            }
        }
        for (MethodNode handler : List.copyOf(node.methods)) {
            if (handler.visibleAnnotations != null) {
                handler.visibleAnnotations.forEach(injector -> weave(node, host, superName, handler, injector));
            }
        }
        host.interfaces.stream().filter(i -> !node.interfaces.contains(i)).forEach(node.interfaces::add);
        node.superName = superName;
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(new ClassRemapper(writer, new SimpleRemapper(node.name, name)));
        return (Class<? extends T>) MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
    }

    private static ClassNode read(Class<?> type) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = type.getResourceAsStream("/" + Type.getInternalName(type) + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        return node;
    }

    /** The mixin's constructor body with the target's constructor {@code desc} as its super call. */
    private static MethodNode constructor(MethodNode init, String mixinSuper, String superName, String desc) {
        MethodNode copy = new MethodNode(Opcodes.ACC_PUBLIC, "<init>", desc, null, null);
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        init.instructions.forEach(insn -> {
            if (insn instanceof LabelNode label) {
                labels.put(label, new LabelNode());
            }
        });
        init.instructions.forEach(insn -> copy.instructions.add(insn.clone(labels)));
        for (AbstractInsnNode insn : copy.instructions) {
            if (insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals(mixinSuper)) {
                call.owner = superName;
                call.desc = desc;
                copy.instructions.insertBefore(call, loads(desc, Type.getArgumentTypes(desc).length));
                break;
            }
        }
        return copy;
    }

    /** Weaves the handler's call into the target method its injector names, at each matching INVOKE, HEAD or TAIL. */
    @SuppressWarnings("unchecked")
    private static void weave(ClassNode node, ClassNode host, String superName, MethodNode handler, AnnotationNode injector) {
        if (!List.of(INJECT, MODIFY_ARG, MODIFY_VALUE).contains(injector.desc)) {
            return;
        }
        Object at = value(injector, "at");
        AnnotationNode point = (AnnotationNode) (at instanceof List<?> list ? list.get(0) : at);
        Object kind = value(point, "value");
        if (!"INVOKE".equals(kind) && !(injector.desc.equals(INJECT) && List.of("HEAD", "TAIL").contains(kind))) {
            return;
        }
        String method = ((List<String>) value(injector, "method")).get(0);
        String methodName = method.contains("(") ? method.substring(0, method.indexOf('(')) : method;
        MethodNode found = Stream.concat(node.methods.stream(), host.methods.stream())
                .filter(m -> m.name.equals(methodName) && (methodName.equals(method) || method.equals(m.name + m.desc)))
                .findFirst().orElseThrow();
        // At HEAD or TAIL an override that calls the target's method carries the handler.
        MethodNode body = "INVOKE".equals(kind) || !host.methods.contains(found) ? found : override(found, superName);
        if (body != found) {
            node.methods.add(body);
        } else if (host.methods.remove(body)) {
            node.methods.add(body);
            // The copy's own frames name the target as this; here this is the subclass.
            body.instructions.forEach(insn -> {
                if (insn instanceof FrameNode frame && frame.local != null && !frame.local.isEmpty()
                        && superName.equals(frame.local.get(0))) {
                    frame.local.set(0, node.name);
                }
            });
        }
        boolean isStatic = (handler.access & Opcodes.ACC_STATIC) != 0;
        MethodInsnNode call = new MethodInsnNode(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL, node.name,
                handler.name, handler.desc);
        // The target's parameters: the slot of each, for @Inject handlers that take them.
        List<Type> args = List.of(Type.getArgumentTypes(body.desc));
        int[] argSlots = new int[args.size()];
        for (int i = 0, slot = isStatic ? 0 : 1; i < argSlots.length; slot += args.get(i++).getSize()) {
            argSlots[i] = slot;
        }
        AbstractInsnNode[] insns = body.instructions.toArray();
        int tail = insns.length - 1;
        while ("TAIL".equals(kind)
                && (insns[tail].getOpcode() < Opcodes.IRETURN || insns[tail].getOpcode() > Opcodes.RETURN)) {
            tail--;
        }
        for (AbstractInsnNode invoke : insns) {
            boolean anchor = "HEAD".equals(kind) ? invoke == insns[0] : "TAIL".equals(kind) ? invoke == insns[tail]
                    : invoke instanceof MethodInsnNode m && ("L" + m.owner + ";" + m.name + m.desc).equals(value(point, "target"));
            if (!anchor) {
                continue;
            }
            InsnList woven = new InsnList();
            if (injector.desc.equals(INJECT)) {
                // The target's leading arguments, the CallbackInfo, then @Local(argsOnly) arguments found by type.
                String info = Type.getInternalName(CallbackInfo.class);
                if (!isStatic) {
                    woven.add(new VarInsnNode(Opcodes.ALOAD, 0));
                }
                boolean afterInfo = false;
                int positional = 0;
                for (Type param : Type.getArgumentTypes(handler.desc)) {
                    if (param.getInternalName().equals(info)) {
                        woven.add(new TypeInsnNode(Opcodes.NEW, info));
                        woven.add(new InsnNode(Opcodes.DUP));
                        woven.add(new LdcInsnNode(body.name));
                        woven.add(new InsnNode(Opcodes.ICONST_0));
                        woven.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, info, "<init>", "(Ljava/lang/String;Z)V"));
                        afterInfo = true;
                        continue;
                    }
                    int arg = afterInfo ? args.indexOf(param) : positional++;
                    woven.add(new VarInsnNode(param.getOpcode(Opcodes.ILOAD), argSlots[arg]));
                }
                woven.add(call.clone(null));
                body.instructions.insertBefore(invoke, woven);
            } else if (injector.desc.equals(MODIFY_VALUE)) {
                woven.add(new VarInsnNode(Opcodes.ALOAD, 0));
                woven.add(new InsnNode(Opcodes.SWAP));
                woven.add(call.clone(null));
                body.instructions.insert(invoke, woven);
            } else {
                // The call's arguments go to fresh locals and come back with the one at index passed through.
                Type[] passed = Type.getArgumentTypes(((MethodInsnNode) invoke).desc);
                int index = (Integer) value(injector, "index");
                int[] slots = new int[passed.length];
                for (int i = 0, next = body.maxLocals; i < passed.length; next += passed[i++].getSize()) {
                    slots[i] = next;
                }
                for (int i = passed.length - 1; i >= 0; i--) {
                    woven.add(new VarInsnNode(passed[i].getOpcode(Opcodes.ISTORE), slots[i]));
                }
                for (int i = 0; i < passed.length; i++) {
                    if (i == index) {
                        woven.add(new VarInsnNode(Opcodes.ALOAD, 0));
                    }
                    woven.add(new VarInsnNode(passed[i].getOpcode(Opcodes.ILOAD), slots[i]));
                    if (i == index) {
                        woven.add(call.clone(null));
                    }
                }
                body.instructions.insertBefore(invoke, woven);
            }
        }
    }

    /** An override of the instance method {@code target} that calls it on the superclass. */
    private static MethodNode override(MethodNode target, String superName) {
        MethodNode override = new MethodNode(target.access & ~Opcodes.ACC_ABSTRACT, target.name, target.desc, null, null);
        override.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        override.instructions.add(loads(target.desc, Type.getArgumentTypes(target.desc).length));
        override.instructions.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, superName, target.name, target.desc));
        override.instructions.add(new InsnNode(Type.getReturnType(target.desc).getOpcode(Opcodes.IRETURN)));
        return override;
    }

    /** Loads the first {@code count} parameters of an instance method of {@code desc}. */
    private static InsnList loads(String desc, int count) {
        InsnList loads = new InsnList();
        Type[] params = Type.getArgumentTypes(desc);
        for (int i = 0, slot = 1; i < count; slot += params[i++].getSize()) {
            loads.add(new VarInsnNode(params[i].getOpcode(Opcodes.ILOAD), slot));
        }
        return loads;
    }

    private static Object value(AnnotationNode annotation, String key) {
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) {
                return annotation.values.get(i + 1);
            }
        }
        return null;
    }
}
