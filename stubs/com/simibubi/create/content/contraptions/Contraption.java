// Stand-in for Create: com.simibubi.create.content.contraptions.Contraption, blocks lifted out of the world and carried by an entity.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public abstract class Contraption {
    /** World position of the local origin. */
    public BlockPos anchor;
    /** Blocks and block entities by local position (world position minus anchor). */
    public final Map<BlockPos, StructureBlockInfo> blocks = new LinkedHashMap<>();
    public final Map<BlockPos, BlockEntity> presentBlockEntities = new LinkedHashMap<>();
}
