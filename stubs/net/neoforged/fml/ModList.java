// Stand-in for FML's net.neoforged.fml.ModList: the ids of the loaded mods (the host itself counts as "minecraft" and "neoforge").
package net.neoforged.fml;

import com.mrcrayfish.backpacked.item.BackpackItem;
import com.tiviacz.travelersbackpack.items.TravelersBackpackItem;
import dev.gigaherz.toolbelt.slot.BeltAttachment;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.item.Item;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("neoforge");
        chooseStandIns();
    }

    /** Stand-in optional mods chosen at start (-Dstandin.mods=curios,toolbelt,...) count as loaded. */
    private void chooseStandIns() {
        for (String id : System.getProperty("standin.mods", "").split(",")) {
            if (id.isBlank()) continue;
            loaded.add(id.strip());
            // Reading the field loads the class that registers the mod's item.
            Item item = switch (id.strip()) {
                case "travelersbackpack" -> TravelersBackpackItem.STANDARD;
                case "toolbelt" -> BeltAttachment.BELT;
                case "backpacked" -> BackpackItem.BACKPACK;
                default -> null;
            };
        }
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
