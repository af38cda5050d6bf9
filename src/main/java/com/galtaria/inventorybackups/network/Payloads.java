/*
 * Defines the custom payloads the client and server exchange. There are six requests from client
 * to server and six messages from server to client, each a record with a Type built by payloadType
 * and a StreamCodec whose encoder and decoder share one field order. Decoders rebuild records by
 * reading straight into constructor arguments, which Java evaluates left to right, so the read
 * order matches the write order. Nested rows come from PlayerRow, EntryRow and SearchRows, and
 * strings, optional UUIDs, lists and item maps go through NetCodecs helpers. The action and state
 * decoders check each count read from the buffer against a fixed bound before sizing an array or
 * map from it.
 */
package com.galtaria.inventorybackups.network;

import static com.galtaria.inventorybackups.network.NetCodecs.readItems;
import static com.galtaria.inventorybackups.network.NetCodecs.readList;
import static com.galtaria.inventorybackups.network.NetCodecs.readOptionalUuid;
import static com.galtaria.inventorybackups.network.NetCodecs.readString;
import static com.galtaria.inventorybackups.network.NetCodecs.writeItems;
import static com.galtaria.inventorybackups.network.NetCodecs.writeList;
import static com.galtaria.inventorybackups.network.NetCodecs.writeOptionalUuid;
import static com.galtaria.inventorybackups.network.NetCodecs.writeString;

import com.galtaria.inventorybackups.InventoryBackups;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Every message that crosses the wire. One access point, one list, one place to read
 * what the two sides say to each other.
 */
public final class Payloads {
    /**
     * The private constructor keeps this holder of constants and nested types from being
     * instantiated outside the class.
     */
    private Payloads() {}

    /**
     * Every TYPE below is made here, keyed by InventoryBackups.id(path); the twelve paths used are
     * all distinct. T is inferred from the field the result is assigned to, so one helper serves
     * each record.
     */
    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        return new CustomPacketPayload.Type<>(InventoryBackups.id(path));
    }

    /** The hard cap on how many slots a client can send at once. */
    public static final int MAX_SLOTS = 128;

    /**
     * Sent with writeEnum, which writes the constant's ordinal as a VarInt, so both sides must
     * list these constants in the same order. Inserting or reordering one changes what an existing
     * number means, and readEnum fails on an ordinal outside the array.
     */
    public enum Action { RESTORE_ALL, RESTORE_INVENTORY, RESTORE_ENDER_CHEST, RESTORE_SLOTS, GIVE_COPY, LIVE_INVENTORY, LIVE_ENDER_CHEST, SNAPSHOT, UNDO, TELEPORT }

    // client to server

    public record OpenRequest() implements CustomPacketPayload {
        public static final Type<OpenRequest> TYPE = payloadType("open");
        /**
         * StreamCodec.unit writes no bytes and decodes to this single instance, so the payload's
         * meaning lies only in its type.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenRequest> STREAM_CODEC =
                StreamCodec.unit(new OpenRequest());
        @Override public Type<OpenRequest> type() { return TYPE; }
    }

    public record PlayersRequest(int id, String filter) implements CustomPacketPayload {
        public static final Type<PlayersRequest> TYPE = payloadType("players_request");
        /**
         * The id goes first as a VarInt, as in every payload here that has an id, and the filter
         * follows as a NetCodecs string.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayersRequest> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> { buf.writeVarInt(value.id); writeString(buf, value.filter); },
                        buf -> new PlayersRequest(buf.readVarInt(), readString(buf)));
        @Override public Type<PlayersRequest> type() { return TYPE; }
    }

    public record TimelineRequest(int id, UUID player, long from, long to) implements CustomPacketPayload {
        public static final Type<TimelineRequest> TYPE = payloadType("timeline_request");
        /**
         * from and to are written with writeLong rather than as VarInts, so each costs eight bytes
         * whatever its value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TimelineRequest> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> { buf.writeVarInt(value.id); buf.writeUUID(value.player); buf.writeLong(value.from); buf.writeLong(value.to); },
                        buf -> new TimelineRequest(buf.readVarInt(), buf.readUUID(), buf.readLong(), buf.readLong()));
        @Override public Type<TimelineRequest> type() { return TYPE; }
    }

    public record StateRequest(int id, UUID player, long time) implements CustomPacketPayload {
        public static final Type<StateRequest> TYPE = payloadType("state_request");
        /**
         * Same layout as TimelineRequest with one long instead of two: the id, the player UUID,
         * then a single time.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StateRequest> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> { buf.writeVarInt(value.id); buf.writeUUID(value.player); buf.writeLong(value.time); },
                        buf -> new StateRequest(buf.readVarInt(), buf.readUUID(), buf.readLong()));
        @Override public Type<StateRequest> type() { return TYPE; }
    }

    /** An action on one player's snapshot; the slot list is capped at MAX_SLOTS on read. */
    public record ActionRequest(int id, UUID player, long time, Action action, int[] slots)
            implements CustomPacketPayload {
        public static final Type<ActionRequest> TYPE = payloadType("action_request");
        /**
         * The decoder passes MAX_SLOTS to readVarIntArray, which throws on a longer length prefix
         * instead of allocating it, so a decoded slots array holds at most 128 entries. An empty
         * array is written and read as a zero length.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionRequest> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeVarInt(value.id);
                            buf.writeUUID(value.player);
                            buf.writeLong(value.time);
                            // Only the ordinal of action reaches the wire; see the ordering rule
                            // on Action.
                            buf.writeEnum(value.action);
                            buf.writeVarIntArray(value.slots);
                        },
                        buf -> new ActionRequest(buf.readVarInt(), buf.readUUID(), buf.readLong(),
                                buf.readEnum(Action.class), buf.readVarIntArray(MAX_SLOTS)));
        @Override public Type<ActionRequest> type() { return TYPE; }
    }

    public record SearchRequest(int id, String query, @Nullable UUID player, long since, long at)
            implements CustomPacketPayload {
        public static final Type<SearchRequest> TYPE = payloadType("search_request");
        public static final StreamCodec<RegistryFriendlyByteBuf, SearchRequest> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeVarInt(value.id);
                            writeString(buf, value.query);
                            // player may be null, so it goes through the optional UUID helpers
                            // instead of writeUUID, and the reader gets null back in that case.
                            writeOptionalUuid(buf, value.player);
                            buf.writeLong(value.since);
                            buf.writeLong(value.at);
                        },
                        buf -> new SearchRequest(buf.readVarInt(), readString(buf), readOptionalUuid(buf),
                                buf.readLong(), buf.readLong()));
        @Override public Type<SearchRequest> type() { return TYPE; }
    }

    // server to client

    /** Permission bitmask, server clock and limits. */
    public record Hello(int permissions, long serverTime, int maxResults, boolean enderChest)
            implements CustomPacketPayload {
        public static final Type<Hello> TYPE = payloadType("hello");
        /**
         * Unlike the other server messages, Hello has no request id. The four fields are written
         * as a VarInt, a long, a VarInt and a boolean, in declaration order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Hello> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeVarInt(value.permissions);
                            buf.writeLong(value.serverTime);
                            buf.writeVarInt(value.maxResults);
                            buf.writeBoolean(value.enderChest);
                        },
                        buf -> new Hello(buf.readVarInt(), buf.readLong(), buf.readVarInt(), buf.readBoolean()));

        /**
         * Tests bit number permission of the mask. With permissions 5 (binary 101), can(0) and
         * can(2) are true and can(1) is false. Java uses only the low five bits of an int shift
         * distance, so only 0 to 31 name distinct bits, and can(32) tests the same bit as can(0).
         */
        public boolean can(int permission) { return (permissions & (1 << permission)) != 0; }

        @Override public Type<Hello> type() { return TYPE; }
    }

    /** Result message for a request, success or failure. */
    public record Notice(int id, boolean ok, Component message) implements CustomPacketPayload {
        public static final Type<Notice> TYPE = payloadType("notice");
        public static final StreamCodec<RegistryFriendlyByteBuf, Notice> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeVarInt(value.id);
                            buf.writeBoolean(value.ok);
                            // ok separates success from failure. The message Component goes last
                            // through ComponentSerialization's stream codec, after the id and
                            // flag.
                            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, value.message);
                        },
                        buf -> new Notice(buf.readVarInt(), buf.readBoolean(),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf)));
        @Override public Type<Notice> type() { return TYPE; }
    }

    public record PlayersResponse(int id, List<PlayerRow> players) implements CustomPacketPayload {
        public static final Type<PlayersResponse> TYPE = payloadType("players");
        public static final StreamCodec<RegistryFriendlyByteBuf, PlayersResponse> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeVarInt(value.id);
                            // Each list element is encoded by PlayerRow.write and decoded by
                            // PlayerRow.read, so those two must stay aligned field for field.
                            writeList(buf, value.players, PlayerRow::write);
                        },
                        buf -> new PlayersResponse(buf.readVarInt(), readList(buf, PlayerRow::read)));
        @Override public Type<PlayersResponse> type() { return TYPE; }
    }

    public record TimelineResponse(int id, UUID player, long from, long to, List<EntryRow> entries,
                                   long first, long last, boolean truncated) implements CustomPacketPayload {
        public static final Type<TimelineResponse> TYPE = payloadType("timeline");
        public static final StreamCodec<RegistryFriendlyByteBuf, TimelineResponse> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeVarInt(value.id);
                            buf.writeUUID(value.player);
                            buf.writeLong(value.from);
                            buf.writeLong(value.to);
                            // The entry list sits between to and first, so the decoder's readList
                            // call must stay in the fifth argument position; first, last and
                            // truncated follow it.
                            writeList(buf, value.entries, EntryRow::write);
                            buf.writeLong(value.first);
                            buf.writeLong(value.last);
                            buf.writeBoolean(value.truncated);
                        },
                        buf -> new TimelineResponse(buf.readVarInt(), buf.readUUID(), buf.readLong(), buf.readLong(),
                                readList(buf, EntryRow::read), buf.readLong(), buf.readLong(), buf.readBoolean()));
        @Override public Type<TimelineResponse> type() { return TYPE; }
    }

    /**
     * One loaded snapshot plus the previous one to compare against, and the time each
     * slot's item first entered it.
     */
    public record StateResponse(int id, UUID player, EntryRow entry, Int2ObjectMap<ItemStack> items,
                                @Nullable EntryRow previous, Int2ObjectMap<ItemStack> previousItems,
                                Int2LongMap since,
                                Int2ObjectMap<String> slotKeys, int[] liveSlots) implements CustomPacketPayload {
        public static final Type<StateResponse> TYPE = payloadType("state");
        public static final StreamCodec<RegistryFriendlyByteBuf, StateResponse> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeVarInt(value.id);
                            buf.writeUUID(value.player);
                            EntryRow.write(buf, value.entry);
                            writeItems(buf, value.items);
                            // previous is optional. A boolean flag comes first, and the EntryRow
                            // follows only when it is true.
                            buf.writeBoolean(value.previous != null);
                            if (value.previous != null) EntryRow.write(buf, value.previous);
                            // previousItems is written whether or not previous exists, so the
                            // reader always expects a second item map at this point.
                            writeItems(buf, value.previousItems);
                            buf.writeVarInt(value.since.size());
                            // The map goes out as a VarInt count and then key and long pairs in
                            // the hash map's iteration order. The reader puts each pair back into
                            // a map, so that order does not matter.
                            value.since.int2LongEntrySet().forEach(e -> {
                                buf.writeVarInt(e.getIntKey());
                                buf.writeLong(e.getLongValue());
                            });
                            // slotKeys uses the same count-then-pairs layout, with a NetCodecs
                            // string in place of the long.
                            buf.writeVarInt(value.slotKeys.size());
                            value.slotKeys.int2ObjectEntrySet().forEach(e -> {
                                buf.writeVarInt(e.getIntKey());
                                writeString(buf, e.getValue());
                            });
                            // liveSlots closes the message as a length-prefixed VarInt array.
                            buf.writeVarIntArray(value.liveSlots);
                        },
                        buf -> {
                            int id = buf.readVarInt();
                            UUID player = buf.readUUID();
                            EntryRow entry = EntryRow.read(buf);
                            Int2ObjectMap<ItemStack> items = readItems(buf);
                            EntryRow previous = buf.readBoolean() ? EntryRow.read(buf) : null;
                            Int2ObjectMap<ItemStack> previousItems = readItems(buf);
                            int size = buf.readVarInt();
                            // A negative count or one above 512 throws before Int2LongOpenHashMap
                            // is sized from it. A count of 0 yields an empty map and reads nothing
                            // more for this section.
                            if (size < 0 || size > 512) throw new IllegalArgumentException("Too many slots: " + size);
                            Int2LongMap since = new Int2LongOpenHashMap(size);
                            // A key repeated in the stream keeps its later value, so the map can
                            // end up with fewer than size entries.
                            for (int i = 0; i < size; i++) since.put(buf.readVarInt(), buf.readLong());
                            int keys = buf.readVarInt();
                            // Slot keys allow up to 1024 entries and use the same
                            // check-before-sizing order as since.
                            if (keys < 0 || keys > 1024) throw new IllegalArgumentException("Too many slot keys: " + keys);
                            Int2ObjectMap<String> slotKeys = new Int2ObjectOpenHashMap<>(keys);
                            for (int i = 0; i < keys; i++) slotKeys.put(buf.readVarInt(), readString(buf));
                            // readVarIntArray(1024) throws on a longer live slot array, which
                            // bounds this last section.
                            int[] liveSlots = buf.readVarIntArray(1024);
                            return new StateResponse(id, player, entry, items, previous, previousItems,
                                    since, slotKeys, liveSlots);
                        });
        /**
         * Returns a copy with new live slots. The slot keys start as a copy of this record's map,
         * and the argument's keys are laid over it, so on a shared slot the argument wins: {1:"a"}
         * merged with {1:"b",2:"c"} gives {1:"b",2:"c"}. slots replaces liveSlots outright rather
         * than being merged, and the remaining fields are passed to the new record as the same
         * references.
         */
        public StateResponse withLiveSlots(Int2ObjectMap<String> keys, int[] slots) {
            // Copying into a fresh map before putAll leaves this record's slotKeys unchanged.
            Int2ObjectMap<String> merged = new Int2ObjectOpenHashMap<>(slotKeys);
            merged.putAll(keys);
            return new StateResponse(id, player, entry, items, previous, previousItems, since, merged, slots);
        }

        @Override public Type<StateResponse> type() { return TYPE; }
    }

    public record SearchResponse(int id, String query, List<SearchRows.ItemRow> items,
                                 List<SearchRows.HolderRow> holders, List<SearchRows.LinkRow> trail,
                                 boolean truncated) implements CustomPacketPayload {
        public static final Type<SearchResponse> TYPE = payloadType("search");
        public static final StreamCodec<RegistryFriendlyByteBuf, SearchResponse> STREAM_CODEC =
                StreamCodec.of(
                        (buf, value) -> {
                            buf.writeVarInt(value.id);
                            writeString(buf, value.query);
                            // The three row lists go out in the order items, holders, trail, each
                            // through its own row codec, and the decoder reads them in that order
                            // before the truncated flag.
                            writeList(buf, value.items, SearchRows.ItemRow::write);
                            writeList(buf, value.holders, SearchRows.HolderRow::write);
                            writeList(buf, value.trail, SearchRows.LinkRow::write);
                            buf.writeBoolean(value.truncated);
                        },
                        buf -> new SearchResponse(buf.readVarInt(), readString(buf),
                                readList(buf, SearchRows.ItemRow::read),
                                readList(buf, SearchRows.HolderRow::read),
                                readList(buf, SearchRows.LinkRow::read), buf.readBoolean()));
        @Override public Type<SearchResponse> type() { return TYPE; }
    }
}
