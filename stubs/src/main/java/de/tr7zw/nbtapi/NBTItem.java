/* Stand-in for NBTAPI (de.tr7zw.nbtapi.NBTItem): the NBT of an item, written straight into it when directApply is set. */
package de.tr7zw.nbtapi;

import java.util.LinkedHashMap;

import org.bukkit.inventory.ItemStack;

import standin.StandInItemMeta;

public class NBTItem extends NBTCompound {
    private final ItemStack item;
    private final boolean directApply;

    public NBTItem(ItemStack item, boolean directApply) {
        super(new LinkedHashMap<>(((StandInItemMeta) item.getItemMeta()).getTag()));
        this.item = item;
        this.directApply = directApply;
    }

    @Override
    public void mergeCompound(NBTCompound other) {
        super.mergeCompound(other);
        if (directApply) applyNBT();
    }

    public void applyNBT() {
        StandInItemMeta meta = (StandInItemMeta) item.getItemMeta();
        meta.getTag().clear();
        meta.getTag().putAll(values);
        item.setItemMeta(meta);
    }
}
