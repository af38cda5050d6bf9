// Stand-in for com.mrcrayfish.framework.api.sync.SyncedDataKey as compat/BackpackedSlots reaches it: one value per entity.
package com.mrcrayfish.framework.api.sync;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.world.entity.Entity;

public class SyncedDataKey<E extends Entity, T> {
    private final Supplier<T> defaultValue;
    /**
     * Values are kept only in memory by UUID; Framework keeps them in the entity's synced data.
     */
    private final Map<UUID, T> values = new ConcurrentHashMap<>();

    public SyncedDataKey(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public T getValue(E entity) {
        return values.computeIfAbsent(entity.getUUID(), id -> defaultValue.get());
    }

    public void setValue(E entity, T value) {
        values.put(entity.getUUID(), value);
    }
}
