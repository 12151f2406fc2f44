// Stand-in for CuriosPaper: a registered item is being made from another registered item; a listener may carry data
// from the source ingredient over to the result, which is the stack the player gets.
package org.bg52.curiospaper.event;

import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

public class CuriosRecipeTransferEvent extends Event {
    private final ItemStack source;
    private final ItemStack result;

    public CuriosRecipeTransferEvent(ItemStack source, ItemStack result) {
        this.source = source;
        this.result = result;
    }

    public ItemStack getSource() {
        return source;
    }

    public ItemStack getResult() {
        return result;
    }
}
