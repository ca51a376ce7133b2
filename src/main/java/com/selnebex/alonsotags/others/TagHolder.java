package com.selnebex.alonsotags.others;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as one of this plugin's menus and carries its page. Type 0 is the tags menu.
 */
public class TagHolder implements InventoryHolder {
    private final int page;
    private final int type = 0;

    public TagHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public int getType() {
        return type;
    }

    /**
     * The menu is created after its holder, so the holder does not keep it.
     */
    @Override
    public Inventory getInventory() {
        return null;
    }
}
