// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity, the block entity holding a bore block's load.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.StandInRegistry;

public class BigCannonBlockEntity extends BlockEntity implements IBigCannonBlockEntity {
    private final BigCannonBehavior behavior = new BigCannonBehavior();

    public BigCannonBlockEntity(BlockPos pos, BlockState state) {
        super(StandInRegistry.CANNON_BE, pos, state);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        return behavior;
    }
}
