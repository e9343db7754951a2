// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCannonPropellantBlock, a block that adds charge power.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public interface BigCannonPropellantBlock {
    float getChargePower(StructureBlockInfo data);
}
