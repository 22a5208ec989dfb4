package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * Stand-in for the part of NeoForge's loader that constructs mods: for each
 * META-INF/neoforge.mods.toml on the class path, finds the class beside it annotated
 * {@code @Mod(<modId>)} (read with ASM, so nothing is loaded early) and constructs it with a mod
 * bus and its ModContainer. Done once per JVM.
 */
public final class ModLoader {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static boolean loaded;

    private ModLoader() {}

    public static synchronized void loadMods() throws Exception {
        if (loaded) return;
        loaded = true;
        for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
            Config toml;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                toml = new TomlParser().parse(reader);
            }
            Path root = rootOf(url.toURI());
            for (Config mod : toml.<List<Config>>get("mods")) {
                String modId = mod.get("modId");
                String className = findModClass(root, modId);
                if (className == null) throw new IllegalStateException("No @Mod(\"" + modId + "\") class beside " + url);
                ModContainer container = new ModContainer(modId);
                ModList.get().add(container);
                IEventBus modBus = BusBuilder.builder().build();
                // Only a public constructor taking exactly an IEventBus and a ModContainer is
                // found, unlike NeoForge, which also accepts constructors with fewer or other
                // loader-supplied arguments.
                Class.forName(className).getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            }
        }
    }

    /** The folder or jar that holds META-INF/neoforge.mods.toml. */
    private static Path rootOf(URI uri) throws Exception {
        if ("jar".equals(uri.getScheme())) {
            String s = uri.toString();
            Path jar = Path.of(URI.create(s.substring(4, s.indexOf("!/"))));
            return FileSystems.newFileSystem(jar, (ClassLoader) null).getPath("/");
        }
        return Path.of(uri).getParent().getParent();
    }

    private static String findModClass(Path root, String modId) throws Exception {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG);
                if (node.visibleAnnotations == null) continue;
                for (AnnotationNode a : node.visibleAnnotations) {
                    if (a.desc.equals(MOD_ANNOTATION) && modId.equals(a.values.get(1))) return node.name.replace('/', '.');
                }
            }
        }
        return null;
    }
}
