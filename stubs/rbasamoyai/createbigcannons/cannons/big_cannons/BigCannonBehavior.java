// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior, what one bore block holds and which faces join it.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class BigCannonBehavior {
    private StructureBlockInfo content;
    private final Set<Direction> connected = EnumSet.noneOf(Direction.class);

    /** The loaded block, or an air block when the bore here is empty. */
    public StructureBlockInfo block() {
        return content != null ? content : new StructureBlockInfo(BlockPos.ZERO, Blocks.AIR.defaultBlockState(), null);
    }

    public void loadBlock(StructureBlockInfo info) {
        content = info;
    }

    public void removeBlock() {
        content = null;
    }

    public void setConnectedFace(Direction face, boolean connect) {
        if (connect) connected.add(face); else connected.remove(face);
    }

    public boolean isConnectedTo(Direction face) {
        return connected.contains(face);
    }
}
