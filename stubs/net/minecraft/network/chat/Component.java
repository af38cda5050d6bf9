// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.Component: chat text with style and siblings.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.jetbrains.annotations.Nullable;

public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    default MutableComponent copy() {
        MutableComponent copy = plainCopy().setStyle(getStyle());
        copy.getSiblings().addAll(getSiblings());
        return copy;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        for (int i = 0; result.isEmpty() && i < getSiblings().size(); i++) result = getSiblings().get(i).visit(consumer);
        return result;
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        for (int i = 0; result.isEmpty() && i < getSiblings().size(); i++) result = getSiblings().get(i).visit(consumer, style);
        return result;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return translatableWithFallback(key, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return translatableWithFallback(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return translatableWithFallback(key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /** Minecraft's text JSON: {"text"|"translate","fallback","with"}, style keys, "extra". */
    class Serializer {
        private Serializer() {
        }

        /**
         * The registries are ignored here, unlike the game, which encodes through registry-aware
         * codecs.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return write(component).toString();
        }

        @Nullable
        public static MutableComponent fromJson(String json, HolderLookup.Provider registries) {
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : read(element);
        }

        private static JsonElement write(Component component) {
            JsonObject json = new JsonObject();
            if (component.getContents() instanceof PlainTextContents text) {
                json.addProperty("text", text.text());
            } else if (component.getContents() instanceof TranslatableContents tr) {
                json.addProperty("translate", tr.getKey());
                if (tr.getFallback() != null) json.addProperty("fallback", tr.getFallback());
                if (tr.getArgs().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : tr.getArgs()) {
                        if (arg instanceof Component c) with.add(write(c));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(String.valueOf(arg));
                    }
                    json.add("with", with);
                }
            } else {
                // Only plain-text and translatable contents are written. Keybind, score, selector
                // and NBT contents, which the game can serialize, throw here.
                throw new IllegalArgumentException("Cannot serialize " + component.getContents());
            }
            Style s = component.getStyle();
            if (s.color != null) json.addProperty("color", s.color.serialize());
            if (s.bold != null) json.addProperty("bold", s.bold);
            if (s.italic != null) json.addProperty("italic", s.italic);
            if (s.underlined != null) json.addProperty("underlined", s.underlined);
            if (s.strikethrough != null) json.addProperty("strikethrough", s.strikethrough);
            if (s.clickEvent != null) {
                JsonObject click = new JsonObject();
                click.addProperty("action", s.clickEvent.getAction().getSerializedName());
                click.addProperty("value", s.clickEvent.getValue());
                json.add("clickEvent", click);
            }
            if (s.hoverEvent != null) {
                JsonObject hover = new JsonObject();
                hover.addProperty("action", s.hoverEvent.getAction().getSerializedName());
                hover.add("contents", write(s.hoverEvent.getValue(HoverEvent.Action.SHOW_TEXT)));
                json.add("hoverEvent", hover);
            }
            if (!component.getSiblings().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.getSiblings()) extra.add(write(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent read(JsonElement element) {
            if (element.isJsonPrimitive()) return literal(element.getAsString());
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                if (array.isEmpty()) throw new JsonParseException("Empty component array");
                MutableComponent first = read(array.get(0));
                for (int i = 1; i < array.size(); i++) first.append(read(array.get(i)));
                return first;
            }
            JsonObject json = element.getAsJsonObject();
            MutableComponent result;
            if (json.has("text")) {
                result = literal(json.get("text").getAsString());
            } else if (json.has("translate")) {
                String fallback = json.has("fallback") ? json.get("fallback").getAsString() : null;
                JsonArray with = json.has("with") ? json.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) args[i] = arg(with.get(i));
                result = translatableWithFallback(json.get("translate").getAsString(), fallback, args);
            } else {
                throw new JsonParseException("Don't know how to turn " + json + " into a Component");
            }
            Style style = Style.EMPTY;
            if (json.has("color")) {
                TextColor color = TextColor.parseColor(json.get("color").getAsString());
                if (color == null) throw new JsonParseException("Bad color: " + json.get("color"));
                style = style.withColor(color);
            }
            if (json.has("bold")) style = style.withBold(json.get("bold").getAsBoolean());
            if (json.has("italic")) style = style.withItalic(json.get("italic").getAsBoolean());
            if (json.has("underlined")) style = style.withUnderlined(json.get("underlined").getAsBoolean());
            if (json.has("strikethrough")) style = style.withStrikethrough(json.get("strikethrough").getAsBoolean());
            if (json.has("clickEvent")) {
                JsonObject click = json.getAsJsonObject("clickEvent");
                ClickEvent.Action action = ClickEvent.Action.valueOf(click.get("action").getAsString().toUpperCase(Locale.ROOT));
                style = style.withClickEvent(new ClickEvent(action, click.get("value").getAsString()));
            }
            if (json.has("hoverEvent")) {
                JsonObject hover = json.getAsJsonObject("hoverEvent");
                // Only show_text is accepted; the game also reads show_item and show_entity
                // hovers.
                if (!"show_text".equals(hover.get("action").getAsString())) throw new JsonParseException("Unsupported hover: " + hover);
                style = style.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(hover.get("contents"))));
            }
            result.setStyle(style);
            if (json.has("extra")) {
                for (JsonElement sibling : json.getAsJsonArray("extra")) result.append(read(sibling));
            }
            return result;
        }

        /** Plain JSON values stay strings, booleans and numbers (Integer, Long, else Double). */
        private static Object arg(JsonElement element) {
            if (!element.isJsonPrimitive()) return read(element);
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isString()) return p.getAsString();
            if (p.isBoolean()) return p.getAsBoolean();
            String n = p.getAsString();
            try {
                return Integer.parseInt(n);
            } catch (NumberFormatException e) {
                try {
                    return Long.parseLong(n);
                } catch (NumberFormatException e2) {
                    return Double.parseDouble(n);
                }
            }
        }
    }
}
