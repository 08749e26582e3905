// Stand-in for Forge 47's mod loader (FML on ModLauncher), not Forge itself: a Java agent that
// boots the real Mixin library with the mod's mixin configs on the integrated client's side,
// passes each class the application loads through Mixin's transformer, and constructs the @Mod
// class as Forge would.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class ModLoader {

    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    /** The Mixin library and what it is built on are never transformed. */
    private static final List<String> LIBRARIES = List.of("org/spongepowered/", "org/objectweb/", "com/google/");

    private ModLoader() {}

    /** The agent's entry: the argument names the mixin configs, comma separated. */
    public static void premain(String mixinConfigs, Instrumentation instrumentation) {
        // The event bus logs through log4j's API; the host gives it the API's simple logger.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        // The integrated client holds both the client and the server world.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        Mixins.addConfigurations(mixinConfigs.split(","));
        LoaderMixinService service = (LoaderMixinService) MixinService.getService();
        service.enterDefaultPhase();
        IMixinTransformer transformer = service.transformer();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (loader != ClassLoader.getSystemClassLoader() || redefined != null
                        || LIBRARIES.stream().anyMatch(name::startsWith)) {
                    return null;
                }
                try {
                    String className = name.replace('/', '.');
                    return transformer.transformClassBytes(className, className, bytes);
                } catch (Throwable t) {
                    // The JVM would swallow this and load the class without its mixins.
                    System.err.println("Mixin failed on " + name);
                    t.printStackTrace();
                    Runtime.getRuntime().halt(1);
                    return null;
                }
            }
        });
    }

    /**
     * Constructs each class annotated @Mod beside the META-INF/mods.toml on the class path. Classes
     * are read as bytes first, so no mixin class is ever loaded.
     */
    public static void load() throws IOException, URISyntaxException, ReflectiveOperationException {
        Path root = Path.of(ClassLoader.getSystemResource("META-INF/mods.toml").toURI()).getParent().getParent();
        List<Path> classes;
        try (Stream<Path> files = Files.walk(root)) {
            classes = files.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : classes) {
            ClassReader reader = new ClassReader(Files.readAllBytes(file));
            boolean[] mod = new boolean[1];
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    mod[0] |= MOD.equals(descriptor);
                    return null;
                }
            }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
            if (mod[0]) {
                Class.forName(reader.getClassName().replace('/', '.')).getDeclaredConstructor().newInstance();
            }
        }
    }
}
