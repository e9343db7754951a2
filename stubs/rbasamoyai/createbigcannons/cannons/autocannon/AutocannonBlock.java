// Stand-in for Create Big Cannons: the autocannon breech, recoil spring and barrel blocks (one class, the part differs).
package rbasamoyai.createbigcannons.cannons.autocannon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import rbasamoyai.createbigcannons.cannons.autocannon.breech.AutocannonBreechBlockEntity;

public class AutocannonBlock extends Block implements EntityBlock {
    public enum Part { BREECH, RECOIL_SPRING, BARREL }

    public final Part part;

    public AutocannonBlock(Properties properties, Part part) {
        super(properties);
        this.part = part;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DirectionalBlock.FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return part == Part.BREECH ? new AutocannonBreechBlockEntity(pos, state) : new AutocannonBlockEntity(pos, state);
    }
}
