// Stand-in for FML's net.neoforged.fml.config.ConfigTracker: keeps every registered config and loads them by type.
package net.neoforged.fml.config;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger("neoforge");
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    /** A config with the same file name registered again (a mod constructed twice) replaces the old one. */
    public void trackConfig(ModConfig config) {
        configs.removeIf(c -> c.getFileName().equals(config.getFileName()));
        configs.add(config);
    }

    public List<ModConfig> configs(ModConfig.Type type) {
        return configs.stream().filter(c -> c.getType() == type).toList();
    }

    public void loadConfigs(ModConfig.Type type, Path dir) {
        for (ModConfig config : configs(type)) {
            Path file = dir.resolve(config.getFileName()).toAbsolutePath().normalize();
            config.getSpec().load(file);
            LOGGER.info("Loaded config {} from {}", config.getFileName(), file);
        }
    }

    public void unloadConfigs(ModConfig.Type type) {
        configs(type).forEach(c -> c.getSpec().unload());
    }
}
