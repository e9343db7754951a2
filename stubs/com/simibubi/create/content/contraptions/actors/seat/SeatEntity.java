// Stand-in for Create: com.simibubi.create.content.contraptions.actors.seat.SeatEntity, the invisible entity a seated player rides.
package com.simibubi.create.content.contraptions.actors.seat;

import com.simibubi.create.StandInRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class SeatEntity extends Entity {
    public SeatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public SeatEntity(Level level, BlockPos pos) {
        this(StandInRegistry.SEAT, level);
        setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
    }

    /** A seat removes itself when its block is no seat any more or nobody sits on it. */
    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isRemoved()) return;
        boolean seatBlock = level().getBlockState(blockPosition()).getBlock() instanceof SeatBlock;
        if (!seatBlock || getPassengers().isEmpty()) discard();
    }
}
