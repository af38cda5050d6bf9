// Stand-in for Minecraft 1.21.1's net.minecraft.world.damagesource.DamageSource: what killed an entity, and its death message.
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public class DamageSource {
    public static final DamageSource GENERIC_KILL = new DamageSource("genericKill", "%1$s was killed");

    private final String msgId;
    private final String english;

    public DamageSource(String msgId, String english) {
        this.msgId = msgId;
        this.english = english;
    }

    public Component getLocalizedDeathMessage(LivingEntity entity) {
        // Minecraft uses the entity's display name, has no English fallback, and names any
        // attacker in the message.
        return Component.translatableWithFallback("death.attack." + msgId, english, entity.getName());
    }
}
