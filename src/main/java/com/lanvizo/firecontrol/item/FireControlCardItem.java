/*
 * Copies a ballistic computer's configuration onto the held card when the player shift-clicks it,
 * and writes it back into another computer on a plain click. The card's state is the CUSTOM_DATA
 * tag alone, and a tag counts as captured only when it holds an "Arc" key; useOn, isFoil and the
 * tooltip all use that same test. All reads and writes of the block entity happen server-side, and
 * only pasting checks ownership.
 */
package com.lanvizo.firecontrol.item;

import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * A fire-control card: captures a ballistic computer's configuration with
 * shift-click and pastes it into another computer with a plain click. Storage
 * is a {@code CUSTOM_DATA} tag; a captured card glows foil.
 */
public class FireControlCardItem extends Item {
    public FireControlCardItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        // Any other block passes, so the card behaves like a plain item there.
        if (!(level.getBlockEntity(ctx.getClickedPos()) instanceof BallisticComputerBlockEntity be)) {
            return InteractionResult.PASS;
        }
        if (ctx.getPlayer() == null) return InteractionResult.PASS;
        // The client reports SUCCESS so the hand swings, but all copying and pasting runs only on
        // the server with a ServerPlayer.
        if (level.isClientSide || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        ItemStack stack = ctx.getItemInHand();

        // Copying has no owner check and replaces whatever the card already held.
        if (player.isShiftKeyDown()) {
            CompoundTag t = new CompoundTag();
            be.writeConfig(t);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
            player.displayClientMessage(Component.translatable("message.firecontrol.card.copied")
                    .withStyle(ChatFormatting.AQUA), true);
            return InteractionResult.CONSUME;
        }

        // A card never captured, or one whose tag lacks "Arc", is treated as empty and changes
        // nothing.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains("Arc")) {
            player.displayClientMessage(Component.translatable("message.firecontrol.card.empty")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        // Pasting is owner-gated.
        if (!be.mayEdit(player)) {
            // The refusal names the current owner via be.ownerName() as the message argument.
            player.displayClientMessage(Component.translatable("message.firecontrol.not_yours",
                    be.ownerName()).withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // copyTag hands over a copy, so the card keeps its stored configuration and can be pasted
        // again.
        be.pasteConfig(data.copyTag());
        player.displayClientMessage(Component.translatable("message.firecontrol.card.pasted")
                .withStyle(ChatFormatting.GREEN), true);
        return InteractionResult.CONSUME;
    }

    /** Captured cards glow (enchantment-foil effect). */
    @Override
    public boolean isFoil(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.contains("Arc");
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("tooltip.firecontrol.fire_control_card.1")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.firecontrol.fire_control_card.2")
                .withStyle(ChatFormatting.GRAY));
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains("Arc")) {
            CompoundTag t = data.copyTag();
            // Role and FireMode are lower-cased into translation keys; for example Role "X"
            // becomes "gui.firecontrol.role.x". A missing key reads as an empty string, giving
            // "gui.firecontrol.role.".
            tooltip.add(Component.translatable("tooltip.firecontrol.fire_control_card.holds",
                    Component.translatable("gui.firecontrol.role." + t.getString("Role").toLowerCase(Locale.ROOT)),
                    Component.translatable("gui.firecontrol.fire." + t.getString("FireMode").toLowerCase(Locale.ROOT)))
                    .withStyle(ChatFormatting.AQUA));
        }
    }
}
