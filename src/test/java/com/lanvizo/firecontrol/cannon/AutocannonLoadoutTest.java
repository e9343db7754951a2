/*
 * Builds an autocannon on a cannon mount, loads three rounds into the breech's input buffer and
 * five into a magazine, and powers the mount so the cannon becomes a contraption. It then checks
 * that CannonProbe.loadout counts all eight rounds. It also checks that the probe reports the
 * armour-piercing round's gravity and drag and a muzzle speed of 3.
 */
package com.lanvizo.firecontrol.cannon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;

/** The autocannon path of CannonProbe.loadout, which no game test drives. */
class AutocannonLoadoutTest {
    @Test
    void countsBufferAndMagazineRoundsAndReadsTheRound() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        // The pivot is two blocks above the mount, and the cannon is laid out east and west of it.
        BlockPos mountPos = new BlockPos(0, 120, 0), pivot = mountPos.above(2);
        level.setBlockAndUpdate(mountPos, BuiltInRegistries.BLOCK.get(id("cannon_mount")).defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST));
        // breech, recoil spring at the pivot, then three barrels, all facing east
        String[] parts = {"breech", "recoil_spring", "barrel", "barrel", "barrel"};
        // The offset i - 1 puts the breech one block west of the pivot, the spring on the pivot
        // and the barrels one to three blocks east.
        for (int i = 0; i < parts.length; i++)
            level.setBlockAndUpdate(pivot.east(i - 1), BuiltInRegistries.BLOCK.get(id("cast_iron_autocannon_" + parts[i]))
                    .defaultBlockState().setValue(DirectionalBlock.FACING, Direction.EAST));
        Item round = BuiltInRegistries.ITEM.get(id("ap_autocannon_round"));
        AbstractAutocannonBreechBlockEntity breech = (AbstractAutocannonBreechBlockEntity) level.getBlockEntity(pivot.west());
        // Two stacks of 2 and 1 rounds leave 3 rounds in the buffer.
        breech.getInputBuffer().add(new ItemStack(round, 2));
        breech.getInputBuffer().add(new ItemStack(round));
        ItemStack magazine = new ItemStack(BuiltInRegistries.ITEM.get(id("autocannon_ammo_container")));
        AutocannonAmmoContainerItem.setMainAmmoStack(magazine, new ItemStack(round, 5));
        breech.setMagazine(magazine);
        // The redstone block west of the mount powers it, and one server tick gives the mount the
        // contraption that getContraption returns below.
        level.setBlockAndUpdate(mountPos.west(), Blocks.REDSTONE_BLOCK.defaultBlockState());
        server.tickServer(() -> true);

        CannonProbe.Loadout loadout = CannonProbe.loadout(level,
                ((CannonMountBlockEntity) level.getBlockEntity(mountPos)).getContraption());
        // The count is 3 from the buffer plus 5 in the magazine.
        assertEquals(8, loadout.rounds());
        // the AP round's own ballistics, not the fallback; speed from the three barrels
        assertEquals(-0.025, loadout.shell().gravity(), 1e-9);
        assertEquals(0.005, loadout.shell().drag(), 1e-9);
        // With three barrels behind the breech, the expected muzzle speed is 3.
        assertEquals(3, loadout.shell().muzzleSpeed(), 1e-9);
    }

    /**
     * These ids are in the createbigcannons namespace, not this mod's.
     */
    private static ResourceLocation id(String name) {
        return ResourceLocation.fromNamespaceAndPath("createbigcannons", name);
    }
}
