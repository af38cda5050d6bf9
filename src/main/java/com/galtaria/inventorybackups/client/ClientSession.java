/*
 * Client end of a request and reply protocol with the server. Each outgoing request gets a
 * counting integer id, and its one-shot callback is stored under that id. receive is handed to the
 * network bridge; it reads the id from each reply, then removes and runs the matching callback.
 * Notices that no callback claims are shown to the user instead. A hello payload is kept, and it
 * opens or refreshes the admin screen. Logging out drops pending callbacks, the hello and the
 * learned slot keys, but keeps the last player.
 */
package com.galtaria.inventorybackups.client;

import com.galtaria.inventorybackups.client.screen.AdminScreen;
import com.galtaria.inventorybackups.network.Payloads;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client side: routes server messages to the screen or to pending one shot callbacks,
 * sends requests, and keeps the last hello payload.
 */
@EventBusSubscriber(modid = "inventorybackups", value = Dist.CLIENT)
public final class ClientSession {

    /**
     * Callbacks keyed by request id. Each is removed as its reply arrives, so it runs at most
     * once.
     */
    private static final Map<Integer, Consumer<CustomPacketPayload>> PENDING = new HashMap<>();
    /**
     * The counter is never reset, not even on logout.
     */
    private static int nextId = 1;
    @Nullable
    private static Payloads.Hello hello;
    @Nullable
    private static UUID lastPlayer;

    private ClientSession() {
    }

    /**
     * Asks the server to open the screen. Returns false if the server does not accept the
     * open request payload.
     */
    public static boolean requestOpen() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The channel check keeps the client from sending a payload the server has not registered,
        // such as when the server lacks the mod.
        if (connection != null && connection.hasChannel(Payloads.OpenRequest.TYPE)) {
            PacketDistributor.sendToServer(new Payloads.OpenRequest());
            return true;
        }
        return false;
    }

    /**
     * Sends a request to the server. Returns the request id, or -1 if the server does not
     * accept the payload, in which case no callback is registered.
     */
    public static int send(IntFunction<CustomPacketPayload> request, Consumer<CustomPacketPayload> callback) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The id is taken before the channel check because the payload carries it and the check
        // runs on the built payload. A refused request still uses up an id.
        int id = nextId++;
        CustomPacketPayload payload = request.apply(id);
        if (connection == null || !connection.hasChannel(payload)) {
            return -1;
        }
        PENDING.put(id, callback);
        PacketDistributor.sendToServer(payload);
        return id;
    }

    @Nullable
    public static Payloads.Hello hello() {
        return hello;
    }

    @Nullable
    public static UUID lastPlayer() {
        return lastPlayer;
    }

    public static void rememberPlayer(UUID player) {
        lastPlayer = player;
    }

    static void receive(CustomPacketPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // A hello has no request id. It is stored, then it either updates permissions on an open
        // admin screen or opens a new one.
        if (payload instanceof Payloads.Hello newHello) {
            hello = newHello;
            if (minecraft.screen instanceof AdminScreen screen) {
                screen.updatePermissions(newHello);
            } else {
                minecraft.setScreen(new AdminScreen(newHello));
            }
            return;
        }
        if (payload instanceof Payloads.StateResponse state) {
            // Slot keys are learned before any callback runs, so slot names and ordering are ready
            // when the callback builds its view.
            ModSlotNames.remember(state.slotKeys());
        }
        // Payloads without an id map to -1. Ids start at 1 and count up, so the lookup below finds
        // no callback for them.
        int id = switch (payload) {
            case Payloads.Notice notice -> notice.id();
            case Payloads.PlayersResponse response -> response.id();
            case Payloads.TimelineResponse response -> response.id();
            case Payloads.StateResponse response -> response.id();
            case Payloads.SearchResponse response -> response.id();
            default -> -1;
        };
        Consumer<CustomPacketPayload> callback = PENDING.remove(id);
        if (callback != null) {
            callback.accept(payload);
        } else if (payload instanceof Payloads.Notice notice) {
            if (minecraft.screen instanceof AdminScreen screen) {
                screen.toast(notice.message(), notice.ok());
            } else if (minecraft.player != null) {
                minecraft.player.displayClientMessage(notice.message(), true);
            }
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // These callbacks can no longer be answered once the connection is gone. The next hello
        // resets hello, and the next state response rebuilds the slot keys.
        PENDING.clear();
        hello = null;
        ModSlotNames.forget();
    }
}
