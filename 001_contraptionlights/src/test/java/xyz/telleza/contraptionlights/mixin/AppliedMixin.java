package xyz.telleza.contraptionlights.mixin;

import java.io.InputStream;
import java.lang.invoke.MethodHandles;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.SimpleRemapper;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.spongepowered.asm.mixin.Shadow;

/** Mixins merged into test subclasses of their targets, since mixins are not applied in tests. */
public final class AppliedMixin {

    private AppliedMixin() {
    }

    /**
     * The mixin's members merged into a subclass of its target, as Mixin would merge them into the target;
     * its shadowed fields are dropped, so its code reads the target's own.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<? extends T> of(Class<?> mixin, Class<T> target) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = mixin.getResourceAsStream(mixin.getSimpleName() + ".class")) {
            new ClassReader(in).accept(node, 0);
        }
        String name = node.name + "$" + target.getSimpleName();
        String superName = Type.getInternalName(target);
        String shadow = Type.getDescriptor(Shadow.class);
        node.access &= ~Opcodes.ACC_ABSTRACT;
        node.methods.removeIf(m -> (m.access & Opcodes.ACC_ABSTRACT) != 0);
        node.fields.removeIf(f -> f.visibleAnnotations != null
                && f.visibleAnnotations.stream().anyMatch(a -> a.desc.equals(shadow)));
        node.methods.stream().filter(m -> m.name.equals("<init>")).forEach(m -> m.instructions.forEach(insn -> {
            if (insn instanceof MethodInsnNode call && call.name.equals("<init>") && call.owner.equals(node.superName)) {
                call.owner = superName;
            }
        }));
        node.superName = superName;
        ClassWriter writer = new ClassWriter(0);
        node.accept(new ClassRemapper(writer, new SimpleRemapper(node.name, name)));
        return (Class<? extends T>) MethodHandles.privateLookupIn(mixin, MethodHandles.lookup()).defineClass(writer.toByteArray());
    }
}
