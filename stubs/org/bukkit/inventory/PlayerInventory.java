// Stand-in for the Bukkit API: a player's 36-slot inventory, holding the item in hand in slot 0.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    public PlayerInventory(InventoryHolder holder) {
        super(holder, 36, "Inventory");
    }

    public ItemStack getItemInHand() {
        return getItem(0);
    }

    public void setItemInHand(ItemStack item) {
        setItem(0, item);
    }
}
