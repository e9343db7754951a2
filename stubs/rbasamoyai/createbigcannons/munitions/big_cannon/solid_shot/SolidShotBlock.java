// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotBlock, the solid shot block.
package rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot;

import java.util.List;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import rbasamoyai.createbigcannons.StandInRegistry;
import rbasamoyai.createbigcannons.munitions.big_cannon.ProjectileBlock;

public class SolidShotBlock extends ProjectileBlock<SolidShotProjectile> {
    public SolidShotBlock(Properties properties) {
        super(properties);
    }

    @Override
    public SolidShotProjectile getProjectile(Level level, List<StructureBlockInfo> blocks) {
        return StandInRegistry.SHOT.create(level);
    }
}
