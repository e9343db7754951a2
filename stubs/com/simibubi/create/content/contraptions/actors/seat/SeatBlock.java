// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatBlock, a seat that mounts the sitter on a SeatEntity.
package com.simibubi.create.content.contraptions.actors.seat;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;

public class SeatBlock extends Block {

    /**
     * The color is dropped here; Create's seat keeps it.
     */
    public SeatBlock(Properties properties, DyeColor color) {
        super(properties);
    }

    /** Spawns a seat entity in the block and mounts the entity on it. */
    public static void sitDown(Level level, BlockPos pos, Entity entity) {
        if (level.isClientSide) return;
        List<SeatEntity> seats = level.getEntitiesOfClass(SeatEntity.class, new AABB(pos));
        SeatEntity seat = seats.isEmpty() ? null : seats.get(0);
        if (seat == null) {
            seat = new SeatEntity(level, pos);
            level.addFreshEntity(seat);
        } else if (!seat.getPassengers().isEmpty()) return;
        entity.startRiding(seat, true);
    }
}
