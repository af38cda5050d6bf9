// Stand-in for FML's mod loading (no single FML counterpart): finds @Mod and @EventBusSubscriber classes, registers listeners, constructs mods.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.server.Bootstrap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static Map<String, ModContainer> mods;

    private ModLoader() {
    }

    /**
     * Once per process: scans every classpath root holding META-INF/neoforge.mods.toml, registers the
     * subscribers and constructs the mods of this side, then posts RegisterPayloadHandlersEvent on each mod bus.
     */
    public static synchronized Collection<ModContainer> load(Dist dist) {
        if (mods != null) {
            return mods.values();
        }
        Bootstrap.bootStrap();
        mods = new LinkedHashMap<>();
        List<Class<?>> entries = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        for (Class<?> type : scan()) {
            Mod mod = type.getAnnotation(Mod.class);
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (mod != null && Arrays.asList(mod.dist()).contains(dist)) {
                entries.add(type);
                mods.computeIfAbsent(mod.value(), ModContainer::new);
            }
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)) {
                subscribers.add(type);
            }
        }
        for (Class<?> type : subscribers) {
            String modId = type.getAnnotation(EventBusSubscriber.class).modid();
            register(type, mods.getOrDefault(modId, mods.values().stream().findFirst().orElse(null)));
        }
        for (Class<?> type : entries) {
            ModContainer container = mods.get(type.getAnnotation(Mod.class).value());
            LOGGER.info("Loading mod {} ({})", container.getModId(), type.getName());
            ModList.get().addLoaded(container.getModId());
            construct(type, container, dist);
        }
        for (ModContainer container : mods.values()) {
            container.getEventBus().post(new RegisterPayloadHandlersEvent());
        }
        return mods.values();
    }

    /** The classes under each mod root, loaded without running their static initialisers. */
    public static List<Class<?>> scan() {
        ClassLoader loader = ModLoader.class.getClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                if (!url.getProtocol().equals("file")) {
                    continue;
                }
                Path root = Path.of(url.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                        String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                        try {
                            classes.add(Class.forName(name.substring(0, name.length() - 6), false, loader));
                        } catch (ClassNotFoundException | LinkageError e) {
                            LOGGER.debug("Skipping {}", name, e);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return classes;
    }

    /** Puts each static @SubscribeEvent method on its event's bus: the mod bus for IModBusEvent, else the game bus. */
    @SuppressWarnings("unchecked")
    private static void register(Class<?> type, ModContainer container) {
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (!Modifier.isStatic(method.getModifiers()) || params.length != 1
                    || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException(method + " must be static and take one event");
            }
            Class<Event> event = (Class<Event>) params[0];
            // The bus is picked from the event's type in this stub, unlike NeoForge, where the
            // subscriber annotation's own bus setting decides it.
            IEventBus bus = IModBusEvent.class.isAssignableFrom(event) ? container.getEventBus() : NeoForge.EVENT_BUS;
            method.setAccessible(true);
            bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), event, e -> invoke(method, e));
        }
    }

    /** Calls the mod's constructor taking the most of (IEventBus, ModContainer, Dist), filled by type. */
    private static void construct(Class<?> type, ModContainer container, Dist dist) {
        List<Class<?>> known = List.of(IEventBus.class, ModContainer.class, Dist.class);
        Constructor<?> constructor = Arrays.stream(type.getDeclaredConstructors())
                .filter(c -> known.containsAll(Arrays.asList(c.getParameterTypes())))
                .max(Comparator.comparingInt(Constructor::getParameterCount))
                .orElseThrow(() -> new IllegalStateException(type + " has no constructor the loader can call"));
        Object[] args = Arrays.stream(constructor.getParameterTypes())
                .map(p -> p == IEventBus.class ? container.getEventBus() : p == ModContainer.class ? container : dist)
                .toArray();
        try {
            constructor.setAccessible(true);
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + container.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(Method method, Event event) {
        try {
            method.invoke(null, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            if (e.getCause() instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
