// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannons.autocannon.breech.AbstractAutocannonBreechBlockEntity, the autocannon breech with its round buffer and magazine.
package rbasamoyai.createbigcannons.cannons.autocannon.breech;

import java.util.ArrayDeque;
import java.util.Deque;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.cannons.autocannon.AutocannonBlockEntity;
import rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem;

public abstract class AbstractAutocannonBreechBlockEntity extends AutocannonBlockEntity {
    private final Deque<ItemStack> inputBuffer = new ArrayDeque<>();
    private ItemStack magazine = ItemStack.EMPTY;

    protected AbstractAutocannonBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public Deque<ItemStack> getInputBuffer() {
        return inputBuffer;
    }

    public ItemStack getMagazine() {
        return magazine;
    }

    public void setMagazine(ItemStack magazine) {
        this.magazine = magazine;
    }

    /** Takes the next round: from the buffer, else one out of the magazine. */
    public ItemStack extractNextInput() {
        ItemStack next = inputBuffer.peekFirst();
        if (next != null) {
            ItemStack one = next.split(1);
            if (next.isEmpty()) inputBuffer.pollFirst();
            return one;
        }
        return magazine.isEmpty() ? ItemStack.EMPTY : AutocannonAmmoContainerItem.takeRound(magazine);
    }
}
