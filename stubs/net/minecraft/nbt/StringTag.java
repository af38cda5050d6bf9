// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.StringTag: only what this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        // Accepts null here; Minecraft rejects a null string at once with a NullPointerException.
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(data);
    }

    @Override
    public String getAsString() {
        return data;
    }

    @Override
    public String toString() {
        return quoteAndEscape(data);
    }

    /** SNBT quoting: double quotes unless the text holds a double quote first, then single. */
    public static String quoteAndEscape(String text) {
        StringBuilder sb = new StringBuilder(" ");
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (c == '\\') {
                sb.append('\\');
            } else if (c == '"' || c == '\'') {
                if (quote == 0) quote = c == '"' ? '\'' : '"';
                if (c == quote) sb.append('\\');
            }
            sb.append(c);
        }
        if (quote == 0) quote = '"';
        sb.setCharAt(0, quote);
        return sb.append(quote).toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag other && data.equals(other.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }
}
