// Stand-in for Create: GoggleOverlayRenderer, the GUI layer with the looked-at block entity's goggle lines.
package com.simibubi.create.content.equipment.goggles;

import com.simibubi.create.StandInRegistry;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@EventBusSubscriber(modid = "create", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class GoggleOverlayRenderer {
    @SubscribeEvent
    public static void register(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("create", "goggle_info"), (g, d) -> render(g));
    }

    static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        List<Component> lines = new ArrayList<>();
        if (!(mc.hitResult instanceof BlockHitResult hit)
                || !mc.player.getItemBySlot(EquipmentSlot.HEAD).is(StandInRegistry.GOGGLES)
                || !(mc.level.getBlockEntity(hit.getBlockPos()) instanceof IHaveGoggleInformation info)
                || !info.addToGoggleTooltip(lines, mc.player.isShiftKeyDown())) return;
        // Plain shadowed strings right of and below the crosshair; Create's overlay draws the
        // lines inside a tooltip box with a background.
        for (int i = 0; i < lines.size(); i++)
            g.drawString(mc.font, lines.get(i), g.guiWidth() / 2 + 20, g.guiHeight() / 2 + i * mc.font.lineHeight, -1, true);
    }
}
