/* Stand-in for the Bukkit API (org.bukkit.Material): the material names in use on a 1.20 server. */
package org.bukkit;

public enum Material {
    AIR, STONE, COBBLESTONE, DIRT, GRASS_BLOCK, OAK_LOG, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, NAME_TAG, PAPER,
    BOOK, WRITTEN_BOOK, ARROW, BARRIER, PLAYER_HEAD, BLACK_STAINED_GLASS_PANE, FIREWORK_ROCKET, NETHER_STAR, BEACON,
    DIAMOND_SWORD, GOLDEN_APPLE, WATER(false), LAVA(false), FIRE(false);

    private final boolean item;

    Material() {
        this(true);
    }

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() { return item; }

    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static Material matchMaterial(String name) {
        // Keeps non-word characters that Bukkit's matchMaterial strips, so "diamond!" gives null
        // here but DIAMOND there.
        return getMaterial(name.trim().toUpperCase().replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_"));
    }
}
