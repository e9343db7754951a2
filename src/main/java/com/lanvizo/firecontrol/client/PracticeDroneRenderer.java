/*
 * Renders the practice drone entity as the practice drone item's model, lifted a little, turned to
 * the interpolated heading, rolled according to the last tick's yaw change and doubled in size. It
 * then passes on to the base entity renderer. The nested class registers this renderer for the
 * drone entity type when the client's renderer registration event fires.
 */
package com.lanvizo.firecontrol.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.practice.PracticeDrone;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Draws the practice drone as its item model, turned to its heading and
 * banked into turns.
 */
public class PracticeDroneRenderer extends EntityRenderer<PracticeDrone> {

    private final ItemRenderer items;
    /**
     * One stack per renderer, reused every frame.
     */
    private final ItemStack look = new ItemStack(FireControl.PRACTICE_DRONE_ITEM.get());

    public PracticeDroneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.items = ctx.getItemRenderer();
        this.shadowRadius = 0.4F;
    }

    @Override
    public void render(PracticeDrone drone, float yaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffers, int light) {
        // Push and pop keep these transforms from leaking into the base render call and into other
        // entities.
        ps.pushPose();
        ps.translate(0.0, 0.3, 0.0);
        // face the interpolated body yaw
        float body = Mth.rotLerp(partialTick, drone.yRotO, drone.getYRot());
        // Minecraft yaw grows clockwise seen from above while a positive Y rotation turns
        // counterclockwise, so the yaw is negated.
        ps.mulPose(Axis.YP.rotationDegrees(180.0F - body));
        // bank into turns, proportional to the yaw change this tick
        float turn = Mth.wrapDegrees(drone.getYRot() - drone.yRotO);
        // Six degrees of roll per degree turned, capped at ±35: a 4° turn banks 24° and a 10° turn
        // banks 35°.
        ps.mulPose(Axis.ZP.rotationDegrees(Mth.clamp(turn * 6.0F, -35.0F, 35.0F)));
        ps.scale(2.0F, 2.0F, 2.0F); // the drone is small; make it legible
        this.items.renderStatic(this.look, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, ps, buffers, drone.level(), drone.getId());
        ps.popPose();
        super.render(drone, yaw, partialTick, ps, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(PracticeDrone drone) {
        // Item models sample from the block atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }

    @EventBusSubscriber(modid = "firecontrol", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers e) {
            e.registerEntityRenderer(FireControl.PRACTICE_DRONE.get(), PracticeDroneRenderer::new);
        }
    }
}
