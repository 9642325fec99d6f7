// Stand-in for the APM agent: the -javaagent entry that merges the plug-in's @Weaving classes into the
// application's classes of the same name as they load.
package valvadex.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer {
    private static final String WEAVING = "Lvalvadex/agent/api/weaving/Weaving;";
    private static final String ORIGIN_METHOD = "valvadex/agent/api/weaving/OriginMethod";
    private static final String ORIGIN_SUFFIX = "$valvadex$origin";

    /** Template class bytes by internal class name. */
    private final Map<String, byte[]> templates = new ConcurrentHashMap<String, byte[]>();

    /**
     * The argument is the built plug-in: a jar, which is added to the application's class path, or a
     * classes folder that is already on it.
     */
    public static void premain(String plugin, Instrumentation inst) throws IOException {
        Weaver weaver = new Weaver();
        File file = new File(plugin);
        if (file.isDirectory()) {
            try (Stream<Path> paths = Files.walk(file.toPath())) {
                for (Path path : paths.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                    weaver.read(Files.newInputStream(path));
                }
            }
        } else {
            JarFile jar = new JarFile(file);
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.getName().endsWith(".class")) {
                    weaver.read(jar.getInputStream(entry));
                }
            }
            inst.appendToSystemClassLoaderSearch(jar);
        }
        inst.addTransformer(weaver);
    }

    private void read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ClassReader reader = new ClassReader(stream);
            if (isTemplate(node(reader))) {
                templates.put(reader.getClassName(), reader.b);
            }
        }
    }

    private static ClassNode node(ClassReader reader) {
        ClassNode node = new ClassNode();
        reader.accept(node, 0);
        return node;
    }

    private static boolean isTemplate(ClassNode node) {
        List<AnnotationNode> annotations = node.invisibleAnnotations;
        return annotations != null && annotations.stream().anyMatch(a -> WEAVING.equals(a.desc));
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        byte[] template = templates.get(name);
        if (template == null || loader == null) {
            return null;
        }
        try {
            ClassNode target = node(new ClassReader(bytes));
            if (isTemplate(target)) {
                // The plug-in stands before the application's class on the class path.
                target = original(loader, name);
            }
            merge(target, node(new ClassReader(template)));
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(writer);
            return writer.toByteArray();
        } catch (Throwable t) {
            Logger.println("Weaver", 0, "cannot weave " + name, t);
            return null;
        }
    }

    private static ClassNode original(ClassLoader loader, String name) throws IOException {
        Enumeration<URL> urls = loader.getResources(name + ".class");
        while (urls.hasMoreElements()) {
            try (InputStream in = urls.nextElement().openStream()) {
                ClassNode node = node(new ClassReader(in));
                if (!isTemplate(node)) {
                    return node;
                }
            }
        }
        throw new IOException("no class but the template: " + name);
    }

    /**
     * Adds the template's fields and methods that the class lacks; a template method that the class
     * has takes its place, and the original body stays as a private method that OriginMethod.call()
     * runs. Constructors are not woven.
     */
    static void merge(ClassNode target, ClassNode template) {
        for (FieldNode field : template.fields) {
            if (target.fields.stream().noneMatch(f -> f.name.equals(field.name))) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : template.methods) {
            if (method.name.startsWith("<")) {
                continue;
            }
            for (MethodNode original : target.methods) {
                if (original.name.equals(method.name) && original.desc.equals(method.desc)) {
                    original.name += ORIGIN_SUFFIX;
                    original.access = original.access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED) | Opcodes.ACC_PRIVATE;
                    callOriginal(target.name, method, original);
                    break;
                }
            }
            target.methods.add(method);
        }
    }

    /** Each OriginMethod.call() becomes a call of the original with the same receiver and arguments. */
    private static void callOriginal(String owner, MethodNode method, MethodNode original) {
        for (AbstractInsnNode insn : method.instructions.toArray()) {
            if (!(insn instanceof MethodInsnNode) || !ORIGIN_METHOD.equals(((MethodInsnNode) insn).owner)) {
                continue;
            }
            InsnList call = new InsnList();
            call.add(new VarInsnNode(Opcodes.ALOAD, 0));
            int slot = 1;
            for (Type type : Type.getArgumentTypes(method.desc)) {
                call.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), slot));
                slot += type.getSize();
            }
            call.add(new MethodInsnNode(Opcodes.INVOKESPECIAL, owner, original.name, original.desc, false));
            if (Type.getReturnType(method.desc) == Type.VOID_TYPE) {
                call.add(new InsnNode(Opcodes.ACONST_NULL));
            }
            method.instructions.insert(insn, call);
            method.instructions.remove(insn);
        }
    }
}
