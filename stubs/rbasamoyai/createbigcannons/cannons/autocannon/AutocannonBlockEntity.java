// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.autocannon.AutocannonBlockEntity, the block entity of an autocannon part.
package rbasamoyai.createbigcannons.cannons.autocannon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.StandInRegistry;

public class AutocannonBlockEntity extends BlockEntity implements IAutocannonBlockEntity {
    public AutocannonBlockEntity(BlockPos pos, BlockState state) {
        this(StandInRegistry.AUTOCANNON_BE, pos, state);
    }

    protected AutocannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
