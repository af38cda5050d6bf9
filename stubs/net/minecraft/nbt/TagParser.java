// Stand-in for Minecraft 1.21.1's net.minecraft.nbt.TagParser: reads SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.regex.Pattern;

public class TagParser {
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CommandSyntaxException error(String message) {
        // Errors carry plain English text here, with tag types shown as ids; Minecraft uses
        // translated messages that name the types.
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("Expected value");
        char c = reader.peek();
        if (c == '{') return readStruct();
        if (c == '[') return readList();
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(reader.readQuotedString());
        String text = reader.readUnquotedString();
        if (text.isEmpty()) throw error("Expected value");
        return type(text);
    }

    private static Tag type(String s) {
        try {
            if (FLOAT.matcher(s).matches()) return FloatTag.valueOf(Float.parseFloat(s.substring(0, s.length() - 1)));
            if (BYTE.matcher(s).matches()) return ByteTag.valueOf(Byte.parseByte(s.substring(0, s.length() - 1)));
            if (LONG.matcher(s).matches()) return LongTag.valueOf(Long.parseLong(s.substring(0, s.length() - 1)));
            if (SHORT.matcher(s).matches()) return ShortTag.valueOf(Short.parseShort(s.substring(0, s.length() - 1)));
            if (INT.matcher(s).matches()) return IntTag.valueOf(Integer.parseInt(s));
            if (DOUBLE.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s.substring(0, s.length() - 1)));
            if (DOUBLE_NO_SUFFIX.matcher(s).matches()) return DoubleTag.valueOf(Double.parseDouble(s));
            if ("true".equalsIgnoreCase(s)) return ByteTag.ONE;
            if ("false".equalsIgnoreCase(s)) return ByteTag.ZERO;
        } catch (NumberFormatException ignored) {
            // Out of range: kept as a string, as Minecraft does.
        }
        return StringTag.valueOf(s);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw error("Expected key");
            }
            expect(':');
            tag.put(key, readValue());
            if (!separator()) break;
            if (!reader.canRead()) throw error("Expected key");
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        String s = reader.getString();
        int at = reader.getCursor();
        if (s.length() > at + 2 && s.charAt(at + 2) == ';' && "BIL".indexOf(s.charAt(at + 1)) >= 0) return readArray(s.charAt(at + 1));
        expect('[');
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = readValue();
            if (!list.isEmpty() && value.getId() != list.getElementType()) {
                reader.setCursor(start);
                throw error("Can't insert " + value.getId() + " into list of " + list.getElementType());
            }
            list.add(value);
            if (!separator()) break;
            if (!reader.canRead()) throw error("Expected value");
        }
        expect(']');
        return list;
    }

    private Tag readArray(char kind) throws CommandSyntaxException {
        reader.setCursor(reader.getCursor() + 3);
        byte wanted = kind == 'B' ? Tag.TAG_BYTE : kind == 'I' ? Tag.TAG_INT : Tag.TAG_LONG;
        java.util.List<Number> values = new java.util.ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = readValue();
            if (value.getId() != wanted) {
                reader.setCursor(start);
                throw error("Can't insert " + value.getId() + " into array of " + kind);
            }
            values.add(((NumericTag) value).getAsNumber());
            if (!separator()) break;
            if (!reader.canRead()) throw error("Expected value");
        }
        expect(']');
        int n = values.size();
        if (kind == 'B') {
            byte[] a = new byte[n];
            for (int i = 0; i < n; i++) a[i] = values.get(i).byteValue();
            return new ByteArrayTag(a);
        }
        if (kind == 'I') return new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
        return new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
    }

    private boolean separator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != c) throw error("Expected '" + c + "'");
        reader.skip();
    }
}
