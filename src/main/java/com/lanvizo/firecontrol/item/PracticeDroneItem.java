/*
 * Spawns a practice drone above the block the player clicks. It launches the drone at that point,
 * then adds it to the world. Sneaking picks the "eight" variant, and a non-creative player's stack
 * goes down by one.
 */
package com.lanvizo.firecontrol.item;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.practice.PracticeDrone;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.Vec3;

/**
 * Launches a {@link PracticeDrone} centred 14 blocks above the clicked block;
 * sneaking selects the "eight" launch variant.
 */
public class PracticeDroneItem extends Item {
    public PracticeDroneItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // On the client it only reports SUCCESS; the drone is created and spawned on the server
        // alone.
        if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        // For example, clicking block (0, 64, 0) centres the drone at (0.5, 78.5, 0.5).
        Vec3 center = Vec3.atCenterOf(ctx.getClickedPos()).add(0, 14.0, 0);
        PracticeDrone drone = FireControl.PRACTICE_DRONE.get().create(level);
        // If the entity type yields no instance, the use fails and no item is spent.
        if (drone == null) return InteractionResult.FAIL;
        // With no player in the context, the normal variant is used.
        boolean eight = ctx.getPlayer() != null && ctx.getPlayer().isShiftKeyDown();
        // Launch is set up before addFreshEntity, so the drone enters the world already
        // configured.
        drone.launch(center, eight, ctx.getPlayer());
        level.addFreshEntity(drone);
        if (ctx.getPlayer() != null) {
            ctx.getPlayer().displayClientMessage(
                    Component.translatable(eight
                            ? "message.firecontrol.drone.launched_eight" : "message.firecontrol.drone.launched",
                            PracticeDrone.HITS_TO_DOWN).withStyle(ChatFormatting.AQUA), true);
            // Only a player outside creative loses an item, and with no player nothing is
            // consumed.
            if (!ctx.getPlayer().getAbilities().instabuild) ctx.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        for (int i = 1; i <= 2; i++) {
            tooltip.add(Component.translatable(
                    "tooltip.firecontrol.practice_drone." + i).withStyle(ChatFormatting.GRAY));
        }
    }
}
