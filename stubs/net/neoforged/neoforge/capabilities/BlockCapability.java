// Stand-in for NeoForge 21.1: net.neoforged.neoforge.capabilities.BlockCapability, a named block capability with its block-entity providers.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BlockCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> CAPS = new ConcurrentHashMap<>();
    private final Class<T> typeClass;
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> providers = new HashMap<>();

    private BlockCapability(Class<T> typeClass) {
        this.typeClass = typeClass;
    }

    @SuppressWarnings("unchecked")
    public static <T> BlockCapability<T, Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        BlockCapability<?, ?> cap = CAPS.computeIfAbsent(name, n -> new BlockCapability<>(typeClass));
        if (cap.typeClass != typeClass) throw new IllegalStateException("Capability " + name + " already exists with type " + cap.typeClass);
        return (BlockCapability<T, Direction>) cap;
    }

    /** What Level.getCapability answers: the first non-null provider result for the block entity at pos. */
    public T getCapability(Level level, BlockPos pos, C context) {
        // Only providers for the block entity's type are tried here, so with no block entity at
        // pos the answer is null; NeoForge looks providers up by block and can answer without one.
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return null;
        for (ICapabilityProvider<BlockEntity, C, T> p : providers.getOrDefault(be.getType(), List.of())) {
            T t = p.getCapability(be, context);
            if (t != null) return t;
        }
        return null;
    }

    void add(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        providers.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(provider);
    }
}
