/*
 * Registers the mod's custom payloads when NeoForge fires RegisterPayloadHandlersEvent, under the
 * version VERSION. Requests go from client to server into ServerRequests handlers. Responses and
 * notices go from server to client into ClientBridge.receive, which queues them for the main
 * thread and passes them to the receiver the client installed.
 */
package com.galtaria.inventorybackups.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "inventorybackups")
public final class Network {
    /**
     * Passed to event.registrar, so changing it changes the network version these payloads are
     * registered under.
     */
    public static final String VERSION = "1";

    private Network() {}

    @SubscribeEvent
    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // optional: cliente sem o mod conecta normalmente
        PayloadRegistrar registrar = event.registrar(VERSION).optional();

        // Each registration ties a type to its stream codec and handler, and a payload type needs
        // an entry here for its direction before it can be sent or decoded.
        registrar.playToServer(Payloads.OpenRequest.TYPE, Payloads.OpenRequest.STREAM_CODEC, ServerRequests::open);
        registrar.playToServer(Payloads.PlayersRequest.TYPE, Payloads.PlayersRequest.STREAM_CODEC, ServerRequests::players);
        registrar.playToServer(Payloads.TimelineRequest.TYPE, Payloads.TimelineRequest.STREAM_CODEC, ServerRequests::timeline);
        registrar.playToServer(Payloads.StateRequest.TYPE, Payloads.StateRequest.STREAM_CODEC, ServerRequests::state);
        registrar.playToServer(Payloads.ActionRequest.TYPE, Payloads.ActionRequest.STREAM_CODEC, ServerRequests::action);
        registrar.playToServer(Payloads.SearchRequest.TYPE, Payloads.SearchRequest.STREAM_CODEC, ServerRequests::search);

        registrar.playToClient(Payloads.Hello.TYPE, Payloads.Hello.STREAM_CODEC, ClientBridge::receive);
        registrar.playToClient(Payloads.Notice.TYPE, Payloads.Notice.STREAM_CODEC, ClientBridge::receive);
        registrar.playToClient(Payloads.PlayersResponse.TYPE, Payloads.PlayersResponse.STREAM_CODEC, ClientBridge::receive);
        registrar.playToClient(Payloads.TimelineResponse.TYPE, Payloads.TimelineResponse.STREAM_CODEC, ClientBridge::receive);
        registrar.playToClient(Payloads.StateResponse.TYPE, Payloads.StateResponse.STREAM_CODEC, ClientBridge::receive);
        registrar.playToClient(Payloads.SearchResponse.TYPE, Payloads.SearchResponse.STREAM_CODEC, ClientBridge::receive);
    }
}
