/* Stand-in for the Bukkit API (org.bukkit.inventory.meta.FireworkMeta). */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.FireworkEffect;

public interface FireworkMeta extends ItemMeta {
    void addEffects(Iterable<FireworkEffect> effects);

    List<FireworkEffect> getEffects();

    int getPower();

    void setPower(int power);
}
