// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.ConfigurationScreen: lists a mod's config values with their current values.
package net.neoforged.neoforge.client.gui;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import org.jetbrains.annotations.Nullable;

/**
 * Shows every value as read-only scrolling text in this stub, unlike NeoForge, whose configuration
 * screen opens with a button per config type and lets the values be edited.
 */
public class ConfigurationScreen extends Screen {
    private final ModContainer mod;
    @Nullable
    private final Screen parent;
    private final List<Component> lines = new ArrayList<>();
    private int scroll;

    public ConfigurationScreen(ModContainer mod, @Nullable Screen parent) {
        super(Component.literal(mod.getModId() + " configuration"));
        this.mod = mod;
        this.parent = parent;
    }

    /** One line per config file of the mod, per section and per value (sorted by name, values as they are now). */
    @Override
    protected void init() {
        lines.clear();
        for (ModConfig.Type type : ModConfig.Type.values()) {
            for (ModConfig config : ConfigTracker.INSTANCE.configs(type)) {
                if (config.getModId().equals(mod.getModId()) && config.getSpec() instanceof ModConfigSpec spec) {
                    lines.add(Component.literal(config.getFileName()).withStyle(ChatFormatting.YELLOW));
                    list(spec.getSpec(), "  ");
                }
            }
        }
    }

    private void list(UnmodifiableConfig config, String indent) {
        List<UnmodifiableConfig.Entry> entries = new ArrayList<>(config.entrySet());
        entries.sort(Comparator.comparing(UnmodifiableConfig.Entry::getKey));
        for (UnmodifiableConfig.Entry entry : entries) {
            Object held = entry.getValue();
            if (held instanceof ModConfigSpec.ConfigValue<?> value) {
                String key = value.getTranslationKey();
                lines.add(Component.literal(indent)
                        .append(key == null ? Component.literal(entry.getKey())
                                : Component.translatableWithFallback(key, entry.getKey()))
                        .append(": " + value.get()));
            } else if (held instanceof UnmodifiableConfig section) {
                lines.add(Component.literal(indent + entry.getKey()).withStyle(ChatFormatting.GRAY));
                list(section, indent + "  ");
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        g.drawString(font, title, (width - font.width(title)) / 2, 8, 0xFFFFFFFF, true);
        g.enableScissor(0, 22, width, height - 8);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(font, lines.get(i), 12, 24 + i * 11 - scroll, 0xFFFFFFFF, false);
        }
        g.disableScissor();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int max = Math.max(0, lines.size() * 11 - (height - 32));
        scroll = (int) Math.max(0, Math.min(max, scroll - scrollY * 11));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
