// Stand-in for NeoForge 21.1: net.neoforged.neoforge.network.registration.PayloadRegistrar, records each payload's codec and handler per direction.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public record Entry<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    /**
     * Every registrar in this stub writes to these shared static maps; NeoForge's registrar files
     * its registrations in its network registry instead.
     */
    public static final Map<ResourceLocation, Entry<?>> TO_SERVER = new ConcurrentHashMap<>();
    public static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new ConcurrentHashMap<>();
    /**
     * The version is ignored here; NeoForge records it.
     */
    public PayloadRegistrar(String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_SERVER, type, new Entry<>(codec, handler));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(TO_CLIENT, type, new Entry<>(codec, handler));
    }

    private PayloadRegistrar add(Map<ResourceLocation, Entry<?>> map, CustomPacketPayload.Type<?> type, Entry<?> e) {
        if (map.putIfAbsent(type.id(), e) != null) throw new IllegalStateException("Payload " + type.id() + " registered twice");
        return this;
    }
}
