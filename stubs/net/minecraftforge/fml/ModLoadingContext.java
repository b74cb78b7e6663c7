// Stand-in for Forge's ModLoadingContext: registering a config reads config/<file> (writing the defaults when missing).
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import org.tomlj.Toml;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() { return INSTANCE; }

    /**
     * Ignores the type and reads the file at once; Forge loads configs later, and SERVER ones from
     * the world.
     */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        Path file = Path.of("config", fileName);
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                Files.writeString(file, spec.hostDefaults());
            }
            spec.hostLoad(Toml.parse(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
