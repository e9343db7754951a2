/*
 * Polls four rebindable seat keys each client tick and sends each press to the optic, the battle
 * map or the server. O closes an open sight without a seat check; when no sight is open and the
 * player is seated, it only sends an OPTIC request to the server. G and N call into CameraView,
 * which ignores them unless the sight is open. B opens the battle map only when seated with no
 * screen shown. The nested ModBus class registers the keys and two HUD layers: the bindings hint
 * and ChairHud.
 */
package com.lanvizo.firecontrol.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.lanvizo.firecontrol.chair.CommandChairBlock;
import com.lanvizo.firecontrol.net.ChairActionPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Seat keys: O opens the optic sight from a command chair (or closes it), B opens the battle map
 * while seated. A small hint line shows the bindings while seated.
 */
@EventBusSubscriber(modid = "firecontrol", value = Dist.CLIENT)
public final class ChairControls {
    private static final String CATEGORY = "key.categories.firecontrol";

    public static final KeyMapping OPTIC =
        new KeyMapping("key.firecontrol.optic", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, CATEGORY);
    public static final KeyMapping MAP =
        new KeyMapping("key.firecontrol.battle_map", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_B, CATEGORY);
    /** G toggles gunner mode inside the sight: left-click then fires the barrel. */
    public static final KeyMapping GUNNER =
        new KeyMapping("key.firecontrol.gunner", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, CATEGORY);
    /** N cycles night vision and thermal. */
    public static final KeyMapping VISION =
        new KeyMapping("key.firecontrol.vision", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, CATEGORY);

    private ChairControls() {
    }

    /** True while the player rides a command-chair seat entity. */
    public static boolean seated() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return false;
        Entity seat = mc.player.getVehicle();
        // A vehicle counts as a seat only if the block at its block position is a
        // CommandChairBlock; riding anything else returns false.
        return seat != null
            && mc.level.getBlockState(seat.blockPosition()).getBlock() instanceof CommandChairBlock;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Evaluated once before draining the key queues, so every press in this tick sees the same
        // seat state.
        boolean seated = seated();
        // Called every tick whether or not the player is seated.
        ChairHud.tick();

        // Consume unconditionally so key repeats never accumulate between presses.
        while (OPTIC.consumeClick()) {
            // Checking active() first means O while viewing always closes the sight and never
            // sends a second open request.
            if (CameraView.active()) CameraView.close();
            else if (seated) PacketDistributor.sendToServer(ChairActionPayload.of(ChairActionPayload.OPTIC));
        }
        while (GUNNER.consumeClick()) CameraView.toggleGunner();
        while (VISION.consumeClick()) CameraView.cycleVision();
        // B pressed while seated with a screen open, or while not seated, is consumed and dropped,
        // not kept for later.
        while (MAP.consumeClick()) {
            if (seated && mc.screen == null) mc.setScreen(new BattleMapScreen());
        }
    }

    /** Bottom-of-screen hint line, shown only while seated. */
    static void renderHint(GuiGraphics graphics) {
        Minecraft mc = Minecraft.getInstance();
        // Also hidden while the optic is open, under any screen, or when the GUI is hidden.
        if (!seated() || CameraView.active() || mc.screen != null || mc.options.hideGui) return;
        Component hint = Component.translatable("gui.firecontrol.chair.hint",
            OPTIC.getTranslatedKeyMessage(), MAP.getTranslatedKeyMessage());
        int width = mc.font.width(hint);
        int x = (graphics.guiWidth() - width) / 2;
        int y = graphics.guiHeight() - 62; // above the hotbar
        // The backdrop pads the text 4 px on each side, 3 above and 11 below. Example: width 100
        // on a 320-wide GUI gives x = 110 and a box from 106 to 214.
        graphics.fill(x - 4, y - 3, x + width + 4, y + 11, 0x90000000);
        graphics.drawString(mc.font, hint, x, y, 0xFFFFD27A, false);
    }

    @EventBusSubscriber(modid = "firecontrol", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            // Each mapping must be registered here before the game lists it in the controls menu
            // and fills its click queue.
            event.register(OPTIC);
            event.register(MAP);
            event.register(GUNNER);
            event.register(VISION);
        }

        @SubscribeEvent
        public static void layers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) {
            // renderHint does its own visibility checks, so this layer can always be registered.
            event.registerAboveAll(com.lanvizo.firecontrol.FireControl.id("command_chair_hint"),
                (graphics, deltaTracker) -> ChairControls.renderHint(graphics));
            event.registerAboveAll(com.lanvizo.firecontrol.FireControl.id("chair_hud"),
                (graphics, deltaTracker) -> ChairHud.render(graphics));
        }
    }
}
