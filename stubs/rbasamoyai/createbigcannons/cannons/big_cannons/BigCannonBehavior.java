// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior, what one bore block holds and which faces join it.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import java.util.EnumSet;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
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

    public void write(CompoundTag tag) {
        int faces = 0;
        for (Direction d : connected) faces |= 1 << d.ordinal();
        tag.putInt("Connected", faces);
        if (content == null) return;
        BlockState s = content.state();
        CompoundTag st = new CompoundTag();
        st.putString("Name", BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString());
        for (Property<?> p : s.getValues().keySet()) st.putString(p.getName(), name(s, p));
        tag.put("Loaded", st);
    }

    public void read(CompoundTag tag) {
        connected.clear();
        int faces = tag.getInt("Connected");
        for (Direction d : Direction.values()) if ((faces & 1 << d.ordinal()) != 0) connected.add(d);
        content = null;
        if (!tag.contains("Loaded")) return;
        CompoundTag st = tag.getCompound("Loaded");
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(st.getString("Name")));
        if (block == null) return;
        BlockState s = block.defaultBlockState();
        for (Property<?> p : s.getValues().keySet()) if (st.contains(p.getName())) s = with(s, p, st.getString(p.getName()));
        content = new StructureBlockInfo(BlockPos.ZERO, s, null);
    }

    private static <T extends Comparable<T>> String name(BlockState s, Property<T> p) {
        return p.getName(s.getValue(p));
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) {
        return p.getValue(value).map(v -> s.setValue(p, v)).orElse(s);
    }
}
