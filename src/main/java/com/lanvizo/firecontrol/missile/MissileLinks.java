/*
 * Records which guidance block entity sits beside each ballistic computer, so guidance code can
 * ask whether a given block is linked. refresh scans the six neighbours, takes the first loaded
 * one whose runtime class name matches, and stores or clears the entry. forget drops an entry, and
 * isLinked searches the values by identity.
 */
package com.lanvizo.firecontrol.missile;

import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Cache of guidance computers placed next to ballistic computers. */
public final class MissileLinks {
    /**
     * Compared with getClass().getName(), so only this exact class matches and subclasses do not.
     */
    private static final String GUIDANCE_CLASS =
            "com.squishy.cbcaeronauticsmissiles.content.guidance.GuidanceComputerBlockEntity";
    /**
     * Keys are held weakly, so computers that are no longer referenced drop out even without
     * forget. The map is synchronized because isLinked iterates it under its lock.
     */
    private static final Map<BlockEntity, BlockEntity> LINKS = Collections.synchronizedMap(new WeakHashMap<>());

    private MissileLinks() {}

    public static boolean refresh(BallisticComputerBlockEntity computer) {
        Level level = computer.getLevel();
        BlockEntity linked = null;
        if (level != null) {
            for (Direction d : Direction.values()) {
                BlockPos p = computer.getBlockPos().relative(d);
                if (!level.isLoaded(p)) continue;
                BlockEntity be = level.getBlockEntity(p);
                if (be != null && be.getClass().getName().equals(GUIDANCE_CLASS)) {
                    linked = be;
                    break;
                }
            }
        }
        if (linked == null) LINKS.remove(computer);
        else LINKS.put(computer, linked);
        return linked != null;
    }

    public static void forget(BallisticComputerBlockEntity computer) {
        LINKS.remove(computer);
    }

    public static boolean isLinked(Object guidance) {
        // Iterating a synchronizedMap's values view needs a manual lock on the map itself.
        synchronized (LINKS) {
            for (BlockEntity be : LINKS.values()) if (be == guidance) return true;
        }
        return false;
    }
}
