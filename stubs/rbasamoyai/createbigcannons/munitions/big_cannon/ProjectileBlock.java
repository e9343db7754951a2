// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock, a shell block loaded into a big cannon.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public abstract class ProjectileBlock<T extends AbstractBigCannonProjectile> extends Block {
    protected ProjectileBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DirectionalBlock.FACING);
    }

    /** One-block shells are complete as soon as their block is collected. */
    public boolean isComplete(List<StructureBlockInfo> blocks, Direction dir) {
        return !blocks.isEmpty();
    }

    public abstract T getProjectile(Level level, List<StructureBlockInfo> blocks);
}
