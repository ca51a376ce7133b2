/* Stand-in for the Bukkit API (org.bukkit.inventory.Inventory). */
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    InventoryHolder getHolder();
}
