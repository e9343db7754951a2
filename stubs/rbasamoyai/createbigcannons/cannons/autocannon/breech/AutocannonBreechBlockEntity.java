// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.autocannon.breech.AutocannonBreechBlockEntity, the breech of an autocannon.
package rbasamoyai.createbigcannons.cannons.autocannon.breech;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.StandInRegistry;

public class AutocannonBreechBlockEntity extends AbstractAutocannonBreechBlockEntity {
    public AutocannonBreechBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.AUTOCANNON_BREECH_BE, pos, state);
    }
}
