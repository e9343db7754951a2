// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.big_cannon.propellant.PowderChargeBlock, the powder charge.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import rbasamoyai.createbigcannons.config.CBCConfigs;

public class PowderChargeBlock extends Block implements BigCannonPropellantBlock {
    public PowderChargeBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.AXIS);
    }

    @Override
    public float getChargePower(StructureBlockInfo data) {
        return CBCConfigs.server().munitions.powderChargeStrength.getF();
    }
}
