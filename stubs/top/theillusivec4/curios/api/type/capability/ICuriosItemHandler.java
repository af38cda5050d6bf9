// Stand-in for top.theillusivec4.curios.api.type.capability.ICuriosItemHandler as compat/CuriosSlots reaches it: slot types by name.
package top.theillusivec4.curios.api.type.capability;

import java.util.LinkedHashMap;
import java.util.Map;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class ICuriosItemHandler {
    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    /** Two ring slots, and a necklace slot with a cosmetic one. */
    public ICuriosItemHandler() {
        curios.put("ring", new ICurioStacksHandler(2, false));
        curios.put("necklace", new ICurioStacksHandler(1, true));
    }

    public Map<String, ICurioStacksHandler> getCurios() {
        return curios;
    }
}
