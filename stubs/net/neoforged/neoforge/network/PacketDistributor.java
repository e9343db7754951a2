// Stand-in for NeoForge 21.1: net.neoforged.neoforge.network.PacketDistributor, sends payloads through their codecs to the registered handlers of the other side.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    /** Set by the client host while a local client is connected: its player on the server and on the client. */
    public static volatile ServerPlayer connectedPlayer;
    public static volatile Supplier<Player> clientPlayer;
    /** Where handlers run: the server's and the client's main thread (the caller's thread by default). */
    public static volatile Executor serverThread = Runnable::run, clientThread = Runnable::run;

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer from = connectedPlayer;
        if (from == null) throw new IllegalStateException("No connection to a server");
        deliver(PayloadRegistrar.TO_SERVER, payload, from, serverThread);
        for (CustomPacketPayload p : payloads) deliver(PayloadRegistrar.TO_SERVER, p, from, serverThread);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Players without a client (fake and test players) get nothing, but the payload still goes through its codec.
        boolean connected = player == connectedPlayer && clientPlayer != null;
        deliver(PayloadRegistrar.TO_CLIENT, payload, connected ? clientPlayer.get() : null, clientThread);
        for (CustomPacketPayload p : payloads) deliver(PayloadRegistrar.TO_CLIENT, p, connected ? clientPlayer.get() : null, clientThread);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Map<ResourceLocation, PayloadRegistrar.Entry<?>> map, CustomPacketPayload payload, Player to, Executor thread) {
        PayloadRegistrar.Entry e = map.get(payload.type().id());
        if (e == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for this direction");
        // Unlike NeoForge, nothing crosses a connection: the same buffer is decoded at once and
        // handed to the other side's handler.
        FriendlyByteBuf buf = new FriendlyByteBuf();
        e.codec().encode(buf, payload);
        Object received = e.codec().decode(buf);
        if (to != null) thread.execute(() -> e.handler().handle(received, () -> to));
    }
}
