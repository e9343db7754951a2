package com.lanvizo.firecontrol.compat;

import com.lanvizo.firecontrol.FireControl;

import dan200.computercraft.api.peripheral.IPeripheral;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Registration of the ComputerCraft peripheral capability for the ballistic
 * computer block entity.
 */
public final class CcCompat {
    private CcCompat() {
    }

    /**
     * The capability is looked up by its ComputerCraft name rather than a constant from that mod,
     * so the name and the IPeripheral type must match what ComputerCraft registers.
     */
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        BlockCapability<IPeripheral, Direction> peripheral =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("computercraft", "peripheral"),
                        IPeripheral.class);
        // The same peripheral shape is returned for every side.
        event.registerBlockEntity(peripheral, FireControl.COMPUTER_BE.get(),
                (be, side) -> new ComputerPeripheral(be));
    }
}
