// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.contents.TranslatableContents: a lang key with arguments.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;

public class TranslatableContents implements ComponentContents {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * The translation (else the fallback, else the key) cut at %s / %n$s / %%, with the arguments
     * in between. A format that names a missing argument is shown as it is.
     */
    private List<FormattedText> decompose() {
        // This stub splits the template again on every visit, while the game's
        // TranslatableContents caches the split parts until the language changes.
        String template = Language.getInstance().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(template);
        int pos = 0;
        int next = 0;
        try {
            while (m.find(pos)) {
                if (m.start() > pos) parts.add(FormattedText.of(template.substring(pos, m.start())));
                String type = m.group(2);
                String whole = template.substring(m.start(), m.end());
                if ("%".equals(type) && "%%".equals(whole)) {
                    parts.add(FormattedText.of("%"));
                } else if ("s".equals(type)) {
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    parts.add(arg(index));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
                }
                pos = m.end();
            }
            if (pos < template.length()) parts.add(FormattedText.of(template.substring(pos)));
        } catch (IllegalArgumentException e) {
            return List.of(FormattedText.of(template));
        }
        return parts;
    }

    private FormattedText arg(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index + " for " + key);
        Object arg = args[index];
        return arg instanceof FormattedText text ? text : FormattedText.of(String.valueOf(arg));
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', fallback='" + fallback + "', args=" + Arrays.toString(args) + "}";
    }
}
