package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.utils.LocalUtils;

import org.bukkit.Sound;

/**
 * The menu sounds under each of their names across server versions, newest first.
 */
public enum Sounds {
    EXP_ORB("ENTITY_EXPERIENCE_ORB_PICKUP", "ORB_PICKUP"),
    PICKUP("ENTITY_ITEM_PICKUP", "ITEM_PICKUP"),
    CLICK_ON("BLOCK_WOODEN_BUTTON_CLICK_ON", "BLOCK_WOOD_BUTTON_CLICK_ON", "CLICK"),
    CLICK_OFF("BLOCK_WOODEN_BUTTON_CLICK_OFF", "BLOCK_WOOD_BUTTON_CLICK_OFF", "CLICK"),
    ITEM_BREAK("ENTITY_ITEM_BREAK", "ITEM_BREAK"),
    ANVIL_LAND("BLOCK_ANVIL_LAND", "ANVIL_LAND"),
    LEVEL_UP("ENTITY_PLAYER_LEVELUP", "LEVEL_UP");

    private final String[] names;
    private Sound sound;

    Sounds(String... names) {
        this.names = names;
    }

    /**
     * The first of the names that this server knows. It is looked up once and kept.
     */
    public Sound getSound() {
        for (int i = 0; sound == null && i < names.length; i++) {
            sound = LocalUtils.getSound(names[i], null);
        }
        return sound;
    }
}
