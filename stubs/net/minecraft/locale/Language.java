// Stand-in for Minecraft 1.21.1's net.minecraft.locale.Language: the active translation table (empty by default).
package net.minecraft.locale;

import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    /**
     * Starts with an empty table, so every lookup gives its fallback; Minecraft starts with its
     * built-in English table.
     */
    private static volatile Language instance = new Language(Map.of());
    private final Map<String, String> storage;

    public Language(Map<String, String> storage) {
        this.storage = Map.copyOf(storage);
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public String getOrDefault(String key, String fallback) {
        return storage.getOrDefault(key, fallback);
    }

    /** The text's styled code points in order (no bidirectional reordering). */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return sink -> text.visit((style, part) -> {
            for (int i = 0; i < part.length(); i += Character.charCount(part.codePointAt(i))) {
                if (!sink.accept(i, style, part.codePointAt(i))) return Optional.of(Boolean.FALSE);
            }
            return Optional.empty();
        }, Style.EMPTY).isEmpty();
    }
}
