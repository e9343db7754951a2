// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock, a breech, chamber or barrel block of a big cannon.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class BigCannonBlock extends Block implements EntityBlock {
    /** Breeches close the back of the bore; the cannon points away from them. */
    public final boolean breech;

    public BigCannonBlock(Properties properties, boolean breech) {
        super(properties);
        this.breech = breech;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DirectionalBlock.FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BigCannonBlockEntity(pos, state);
    }
}
