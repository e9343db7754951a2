/*
 * Ties the camera optic into the client's tick and input events, then stops or rewrites vanilla
 * behaviour while the sight is open. It clears sneak and walking input, turns use and attack
 * clicks into camera switching and firing, and turns scrolling into zoom steps. It also divides
 * the FOV by the zoom factor and hides the held hand and a fixed set of HUD layers. Every handler
 * checks CameraView.active(), so all of them go quiet once close() sets the index back to -1.
 */
package com.lanvizo.firecontrol.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "firecontrol", value = Dist.CLIENT)
public final class CameraViewEvents {
    /** Vanilla HUD layers hidden while looking through the optic. */
    private static final java.util.Set<net.minecraft.resources.ResourceLocation> HIDDEN_IN_OPTIC =
        java.util.Set.of(
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.CROSSHAIR,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.HOTBAR,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.SELECTED_ITEM_NAME,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.PLAYER_HEALTH,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.FOOD_LEVEL,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.ARMOR_LEVEL,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.AIR_LEVEL,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.EXPERIENCE_BAR,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.EXPERIENCE_LEVEL,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.VEHICLE_HEALTH,
            net.neoforged.neoforge.client.gui.VanillaGuiLayers.JUMP_METER);

    private CameraViewEvents() {
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Runs on every tick, open or not, because CameraView.tick also releases the one-shot
        // sneak hold once the sneak key is let go.
        CameraView.tick();
    }

    /** Suppress sneak, and freeze walking while in the optic unless riding something. */
    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // suppressSneak stays true after close until sneak is released, so the shift press that
        // closed the sight does not also crouch the player.
        if (CameraView.suppressSneak()) {
            event.getInput().shiftKeyDown = false;
        }
        // Passengers keep their input; a player on foot has every impulse and direction flag
        // cleared, so the keys cannot walk or jump while aiming.
        if (CameraView.active() && !event.getEntity().isPassenger()) {
            net.minecraft.client.player.Input input = event.getInput();
            input.forwardImpulse = 0;
            input.leftImpulse = 0;
            input.right = false;
            input.left = false;
            input.down = false;
            input.up = false;
            input.jumping = false;
        }
    }

    @SubscribeEvent
    public static void click(InputEvent.InteractionKeyMappingTriggered event) {
        if (!CameraView.active()) return;
        // Cancelling stops the use or attack from reaching the world; turning off the swing keeps
        // the arm still.
        event.setCanceled(true);
        event.setSwingHand(false);
        // Right-click steps to the next camera. Left-click only sets the trigger flag, and only in
        // gunner mode; the next tick sends it in a GunnerPayload.
        if (event.isUseItem()) CameraView.next();
        else if (event.isAttack() && CameraView.gunner()) CameraView.pullTrigger();
    }

    @SubscribeEvent
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // Skipped while a screen is open, so scrolling in GUIs still works. Each event moves one
        // zoom step whatever its size, clamped to 1x through 8x.
        if (CameraView.active() && Minecraft.getInstance().screen == null) {
            CameraView.scroll(event.getScrollDeltaY());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        // Example: a 70 degree FOV at 4x becomes 17.5.
        if (CameraView.active()) event.setFOV(event.getFOV() / CameraView.zoom());
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        if (CameraView.active()) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void hideVanilla(RenderGuiLayerEvent.Pre event) {
        if (CameraView.active() && HIDDEN_IN_OPTIC.contains(event.getName())) {
            // Only layers in HIDDEN_IN_OPTIC are cancelled; all other layers, including this mod's
            // own, still draw.
            event.setCanceled(true);
        }
    }

    /** Registers the optic overlay above all vanilla layers. */
    @EventBusSubscriber(modid = "firecontrol", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
        private ModBus() {
        }

        @SubscribeEvent
        public static void layers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent event) {
            // renderOverlay returns at once when the optic is closed, so this layer draws nothing
            // outside the sight.
            event.registerAboveAll(com.lanvizo.firecontrol.FireControl.id("camera_optic"),
                (graphics, deltaTracker) -> CameraView.renderOverlay(graphics));
        }
    }
}
