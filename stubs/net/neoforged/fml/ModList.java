// Stand-in for FML's net.neoforged.fml.ModList: the ids of the loaded mods (the host itself counts as "minecraft" and "neoforge").
package net.neoforged.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Called by the loader for each mod it constructs. */
    public void addLoaded(String modId) {
        loaded.add(modId);
    }
}
