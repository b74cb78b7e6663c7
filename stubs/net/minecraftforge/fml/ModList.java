// Stand-in for Forge's ModList: answers from the mod ids the start names as loaded.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Stream;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    static final Set<String> LOADED = new CopyOnWriteArraySet<>();
    private static Dist dist = Dist.CLIENT;

    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return LOADED.contains(modId); }

    /** (host) the mods installed beside this one, and the side the game runs on. */
    public static void hostSetLoaded(Dist side, String... modIds) {
        dist = side;
        LOADED.clear();
        LOADED.addAll(List.of(modIds));
    }

    public static Dist hostDist() { return dist; }

    /** (host) FML's annotation scan: registers the mod's @Mod.EventBusSubscriber classes for this side. */
    public static void hostRegisterSubscribers(Class<?> modClass) {
        String root = modClass.getPackageName().replace('.', '/');
        try {
            Path location = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            FileSystem jar = Files.isDirectory(location) ? null : FileSystems.newFileSystem(location);
            Path base = jar == null ? location : jar.getPath("/");
            try (Stream<Path> files = Files.walk(base.resolve(root))) {
                for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                    String name = base.relativize(file).toString().replace('\\', '/').replace('/', '.');
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, modClass.getClassLoader());
                    Mod.EventBusSubscriber sub = type.getAnnotation(Mod.EventBusSubscriber.class);
                    // Forge also checks the annotation's modid and registers Bus.MOD classes on
                    // the mod's own event bus; here every class whose sides match goes to
                    // MinecraftForge.EVENT_BUS, whatever bus() says.
                    if (sub != null && List.of(sub.value()).contains(dist)) MinecraftForge.EVENT_BUS.register(type);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
