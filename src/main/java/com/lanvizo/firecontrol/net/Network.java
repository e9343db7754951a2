/*
 * Registers the five payload types with NeoForge and routes each one to its handler. Gunner,
 * chair-action and settings packets go from client to server, while camera-menu and battle-map
 * packets go from server to client through ClientAccess. Server-bound handlers act only when the
 * context player is a ServerPlayer. Computer settings must pass a chain of checks (loaded
 * position, reach, block entity type, edit rights) before any change is applied.
 */
package com.lanvizo.firecontrol.net;

import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.chair.CommandChairs;
import com.lanvizo.firecontrol.client.ClientAccess;
import com.lanvizo.firecontrol.target.AutoTargeting;

import dev.ryanhcode.sable.Sable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Payload registration + routing. */
public final class Network {

    private Network() {}

    public static void register(RegisterPayloadHandlersEvent event) {
        // NeoForge compares this version string between client and server, so a change to any
        // codec should come with a new value.
        PayloadRegistrar r = event.registrar("6");
        r.playToServer(GunnerPayload.TYPE, GunnerPayload.CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) {
                CommandChairs.gunner(player, p);
            }
        });
        r.playToServer(ComputerSettingsPayload.TYPE, ComputerSettingsPayload.CODEC, Network::settings);
        r.playToClient(OpenCameraPayload.TYPE, OpenCameraPayload.CODEC,
                (p, ctx) -> ClientAccess.openCamera(p));
        r.playToClient(BattleMapPayload.TYPE, BattleMapPayload.CODEC,
                (p, ctx) -> ClientAccess.battleMap(p));
        r.playToServer(ChairActionPayload.TYPE, ChairActionPayload.CODEC, (p, ctx) -> {
            if (ctx.player() instanceof ServerPlayer player) {
                CommandChairs.handle(player, p);
            }
        });
    }

    /** Control range for a ballistic computer's GUI, in blocks. */
    private static final double REACH = 10.0;

    private static void settings(ComputerSettingsPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer player)) return;
        // Stops before any block-entity lookup when the named position is not loaded.
        if (!player.serverLevel().isLoaded(p.pos())) return;
        // Ignore packets for computers out of reach. Sable-aware, so it still
        // works with sub-level positions.
        if (Sable.HELPER.distanceSquaredWithSubLevels(
                player.serverLevel(), player.getEyePosition(), Vec3.atCenterOf(p.pos())) > REACH * REACH) {
            return;
        }
        if (player.serverLevel().getBlockEntity(p.pos()) instanceof BallisticComputerBlockEntity be) {
            // Only players allowed to edit this computer may change its settings.
            if (!be.mayEdit(player)) {
                // Passing true shows the refusal on the action bar instead of in chat.
                player.displayClientMessage(
                        Component.translatable("message.firecontrol.not_yours", be.ownerName())
                                .withStyle(ChatFormatting.RED),
                        true);
                return;
            }
            // A reset request returns right after resetting, so the other fields in that packet
            // are not applied.
            if (p.resetStats()) { be.resetStats(); return; }
            be.applySettings(pick(BallisticComputerBlockEntity.ArcMode.values(), p.arc()),
                    pick(BallisticComputerBlockEntity.AimPoint.values(), p.aim()),
                    pick(BallisticComputerBlockEntity.FireMode.values(), p.fire()), p.spread(),
                    p.manual(), p.target(), p.autoFlags(), p.friends(),
                    pick(AutoTargeting.Role.values(), p.role()),
                    pick(AutoTargeting.Distribution.values(), p.distribution()), p.salvo(), p.iffCode());
        }
    }

    /** Wraps out-of-range indices so a forged packet index never crashes the server. */
    private static <E> E pick(E[] values, int i) {
        // floorMod keeps the result in 0..length-1 even for negative input: with three values, -1
        // maps to 2 and 7 maps to 1.
        return values[Math.floorMod(i, values.length)];
    }
}
