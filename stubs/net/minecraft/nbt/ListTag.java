// Stand-in for Minecraft 1.21.1: net.minecraft.nbt.ListTag, a list of tags (of one type, as the code writes them).
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Unlike the game, adds any tag type unchecked.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    public byte getElementType() { return isEmpty() ? TAG_END : get(0).getId(); }

    @Override public byte getId() { return TAG_LIST; }
    @Override public ListTag copy() {
        ListTag c = new ListTag();
        for (Tag t : this) c.add(t.copy());
        return c;
    }
}
