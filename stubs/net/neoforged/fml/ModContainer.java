// Stand-in for FML's net.neoforged.fml.ModContainer: a mod's id, its own event bus, configs and extension points.
package net.neoforged.fml;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    /**
     * Takes only the mod id here, whereas FML's ModContainer is abstract and is built from the
     * mod's IModInfo.
     */
    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers the config as the file {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        String file = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, modId, file));
    }

    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
