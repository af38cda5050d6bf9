/*
 * Game tests for the packet layer. One test encodes a StateResponse and an ActionRequest through
 * their stream codecs and decodes them back, checking that key fields survive. The other feeds
 * TimelineRequest, StateRequest and ActionRequest payloads straight into the ServerRequests
 * handlers through a hand-built payload context. Replies are caught by swapping the ServerRequests
 * sender for a lambda that collects the joined player's payloads, and find matches them to
 * requests by id. That test changes the global permission level and the sender, so its last step
 * sets both again for later tests.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.network.EntryRow;
import com.galtaria.inventorybackups.network.Payloads;
import com.galtaria.inventorybackups.network.ServerRequests;
import com.galtaria.inventorybackups.storage.Trigger;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Tests of the packet path: payload serialization and the permission check of
 * incoming requests. Sending is captured by a test sender that collects the
 * payloads sent to this player, so no client is involved.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class NetworkTests {
    private NetworkTests() {
    }

    /** Every payload survives serialization through the wire codec. */
    @GameTest(template = "empty")
    public static void payloadsSurviveTheWire(GameTestHelper helper) {
        ItemStack named = new ItemStack(Items.DIAMOND_PICKAXE);
        // A custom name gives the stack a data component, so ItemStack.matches after decoding
        // checks components, not just item and count.
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Digger"));
        Int2ObjectMap<ItemStack> items = new Int2ObjectOpenHashMap<>();
        items.put(0, named);
        items.put(2026, new ItemStack(Items.DIAMOND, 12));
        Int2LongOpenHashMap since = new Int2LongOpenHashMap();
        since.put(0, 123L);
        // The decoded row is compared with equals, so every field, including the empty string and
        // the null last argument, has to come back equal.
        EntryRow row = new EntryRow(1000L, Trigger.DEATH, 3, "minecraft:overworld",
                new BlockPos(1, 2, 3), "fell", "", null);
        // Slot 3000 gets both an item and a key in the keys map, so the key can be checked against
        // a slot that is actually filled.
        items.put(3000, new ItemStack(Items.GOLD_NUGGET));
        Int2ObjectMap<String> keys = new Int2ObjectOpenHashMap<>();
        keys.put(3000, "curios:ring/0");

        // The live slots list 3001, which has no item and no key, so the array is checked as its
        // own field and not derived from the maps.
        Payloads.StateResponse state = new Payloads.StateResponse(7, UUID.randomUUID(), row, items, null,
                new Int2ObjectOpenHashMap<>(), since, keys,
                new int[]{3000, 3001});
        Payloads.StateResponse back = roundTrip(helper, Payloads.StateResponse.STREAM_CODEC, state);
        helper.assertTrue(back.id() == 7 && back.entry().equals(row) && back.since().get(0) == 123L,
                "State header changed");
        helper.assertTrue(ItemStack.matches(back.items().get(0), named)
                && back.items().get(2026).getCount() == 12, "Items changed");
        helper.assertTrue("curios:ring/0".equals(back.slotKeys().get(3000)),
                "Slot keys changed");
        helper.assertTrue(back.liveSlots().length == 2 && back.liveSlots()[1] == 3001,
                "Live slots changed");

        // The slot numbers include a negative one; only the action and the array length of 3 are
        // checked after decoding.
        Payloads.ActionRequest action = new Payloads.ActionRequest(3, UUID.randomUUID(), 55L,
                Payloads.Action.RESTORE_SLOTS, new int[]{0, 100, -106});
        Payloads.ActionRequest actionBack = roundTrip(helper, Payloads.ActionRequest.STREAM_CODEC, action);
        helper.assertTrue(actionBack.action() == Payloads.Action.RESTORE_SLOTS
                && actionBack.slots().length == 3, "Action changed");
        helper.succeed();
    }

    /**
     * Requests are permission checked on the server: below the configured level
     * nothing but a denial comes back, at the level everything is processed.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void requestsArePermissionChecked(GameTestHelper helper) {
        ServerPlayer admin = TestPlayers.join(helper);
        List<CustomPacketPayload> received = new ArrayList<>();
        // The identity check keeps only payloads sent to this test's player and drops those for
        // anyone else.
        ServerRequests.setSender((player, payload) -> {
            if (player == admin) {
                received.add(payload);
            }
        });
        // Place some items and mod slots, so the roundtrip has something to move.
        admin.getInventory().setItem(0, new ItemStack(Items.EMERALD, 3));
        TestPlayers.syncSlots(admin);
        // Two empty test provider slots, charm/0 and charm/1, which the state reply must still
        // list as live slots.
        ModSlotTests.giveSlots(admin.getUUID(), 2);
        IPayloadContext context = context(admin);

        // Before the level is lowered: denied.
        ServerRequests.timeline(new Payloads.TimelineRequest(1, admin.getUUID(),
                0L, Long.MAX_VALUE / 2), context);
        // The check runs right after the call, so the denial has to be sent synchronously, and it
        // must be the only payload sent.
        helper.assertTrue(received.size() == 1
                && received.get(0) instanceof Payloads.Notice notice && !notice.ok(), "Request not denied");

        // Two or more entries are awaited before any request is sent, so the timeline has
        // something to return.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(TestPlayers.entries(admin.getUUID()).size() >= 2,
                        "Change not recorded yet"))
                .thenExecute(() -> {
                    // Clearing drops the earlier denial, so the list holds only replies to
                    // requests 2 to 5.
                    received.clear();
                    // Level 0 lets the joined player pass the permission check.
                    Config.PERMISSION_LEVEL.set(0);
                    long now = System.currentTimeMillis();
                    // The range runs from one hour back to one minute ahead, which covers the
                    // entries recorded while the test runs.
                    ServerRequests.timeline(new Payloads.TimelineRequest(2, admin.getUUID(),
                            now - 60 * 60 * 1000L, now + 60_000L), context);
                    ServerRequests.state(new Payloads.StateRequest(3, admin.getUUID(), Long.MAX_VALUE), context);
                    // The start is after the end, so this request must come back as a Notice that
                    // is not ok.
                    ServerRequests.timeline(new Payloads.TimelineRequest(4, admin.getUUID(), 10L, 5L), context);
                    // Slot 99999 is not filled in the state, yet the copy is still expected to
                    // come back ok.
                    ServerRequests.action(new Payloads.ActionRequest(5, admin.getUUID(), Long.MAX_VALUE,
                            Payloads.Action.GIVE_COPY, new int[]{0, 99999}), context);
                })
                .thenWaitUntil(() -> {
                    // find throws GameTestAssertException while a reply is missing, so
                    // thenWaitUntil keeps retrying until all replies arrive or the test times out.
                    Payloads.TimelineResponse timeline = find(received, Payloads.TimelineResponse.class, 2);
                    // The oldest entry is expected first, and that is the join entry.
                    helper.assertTrue(timeline.entries().size() >= 2
                            && timeline.entries().get(0).trigger() == Trigger.JOIN, "Timeline wrong");

                    Payloads.StateResponse state = find(received, Payloads.StateResponse.class, 3);
                    helper.assertTrue(state.items().get(0).is(Items.EMERALD), "State wrong");
                    // The test provider reports two slots with nothing in them:
                    // they still have to be sent as live slots.
                    long testSlots = Arrays.stream(state.liveSlots())
                            .filter(slot -> state.slotKeys().getOrDefault(slot, "").startsWith("test:"))
                            .count();
                    helper.assertTrue(testSlots == 2, "Empty mod slots of an online player not sent");

                    Payloads.Notice invalid = find(received, Payloads.Notice.class, 4);
                    helper.assertTrue(!invalid.ok(), "Reversed time range accepted");

                    Payloads.Notice copied = find(received, Payloads.Notice.class, 5);
                    helper.assertTrue(copied.ok(), "Copy failed: " + copied.message().getString());
                })
                .thenExecute(() -> {
                    // Resetting the level to 2 and the sender to null keeps later tests from
                    // running with this test's setup.
                    Config.PERMISSION_LEVEL.set(2);
                    ServerRequests.setSender(null);
                    TestPlayers.leave(helper, admin);
                })
                .thenSucceed();
    }

    private static <T extends CustomPacketPayload> T find(List<CustomPacketPayload> received, Class<T> type, int id) {
        for (CustomPacketPayload payload : received) {
            if (type.isInstance(payload)) {
                T found = type.cast(payload);
                // Only these three payload types carry an id here; any other type gets -1, which
                // never equals a request id from 1 to 5.
                int foundId = found instanceof Payloads.Notice notice ? notice.id()
                        : found instanceof Payloads.TimelineResponse timeline ? timeline.id()
                        : found instanceof Payloads.StateResponse state ? state.id() : -1;
                if (foundId == id) {
                    return found;
                }
            }
        }
        // The message names the type and id, so a failed wait shows which reply never came.
        throw new GameTestAssertException("No " + type.getSimpleName() + " for request " + id);
    }

    private static <T> T roundTrip(GameTestHelper helper, StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        // The buffer carries the level's registry access, which the codecs need to encode item
        // stacks.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                helper.getLevel().registryAccess(), ConnectionType.NEOFORGE);
        try {
            codec.encode(buf, value);
            return codec.decode(buf);
        } finally {
            // Release sits in finally, so the buffer is freed even when a codec throws.
            buf.release();
        }
    }

    private static IPayloadContext context(ServerPlayer player) {
        // Only player, listener and the enqueueWork methods do real work; handle and
        // finishCurrentTask do nothing.
        return new IPayloadContext() {
            public ICommonPacketListener listener() {
                return player.connection;
            }

            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The task runs at once on the calling thread, so handler work is done before the
                // handler call returns.
                task.run();
                return CompletableFuture.completedFuture(null);
            }

            public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
                // Like the Runnable version, the supplier runs at once and its result is wrapped
                // in a completed future.
                return CompletableFuture.completedFuture(task.get());
            }

            public PacketFlow flow() {
                // Requests travel from client to server, so the context reports the serverbound
                // flow.
                return PacketFlow.SERVERBOUND;
            }

            public void handle(CustomPacketPayload payload) {
            }

            public void finishCurrentTask(ConfigurationTask.Type type) {
            }
        };
    }
}
