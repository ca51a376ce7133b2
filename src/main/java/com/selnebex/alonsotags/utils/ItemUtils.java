package com.selnebex.alonsotags.utils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/**
 * Player head items.
 */
public class ItemUtils {
    private static final Pattern SKIN_URL = Pattern.compile("\"url\"\\s*:\\s*\"([^\"]+)\"");

    /**
     * A player head with the skin of a base64 texture value (the JSON that names the skin's URL).
     * A value that names no skin gives a plain head.
     */
    public static ItemStack buildHead(String base64Texture) {
        ItemStack head = getHeadBase();
        try {
            Matcher matcher = SKIN_URL.matcher(new String(Base64.getDecoder().decode(base64Texture), StandardCharsets.UTF_8));
            if (matcher.find()) {
                SkullMeta meta = (SkullMeta) head.getItemMeta();
                PlayerProfile profile = Bukkit.createPlayerProfile(UUID.nameUUIDFromBytes(base64Texture.getBytes(StandardCharsets.UTF_8)));
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(new URL(matcher.group(1)));
                profile.setTextures(textures);
                meta.setOwnerProfile(profile);
                head.setItemMeta(meta);
            }
        } catch (Exception e) {
            LocalUtils.logp("Couldn't apply head texture: " + e.getMessage());
        }
        return head;
    }

    /**
     * An empty player head: PLAYER_HEAD, or SKULL_ITEM with data 3 on 1.12 and older.
     */
    public static ItemStack getHeadBase() {
        if (AlonsoUtils.serverVersion.isOlderEqualThan(AlonsoUtils.ServerVersion.v1_12)) {
            return new ItemStack(Material.valueOf("SKULL_ITEM"), 1, (short) 3);
        }
        return new ItemStack(Material.PLAYER_HEAD);
    }
}
