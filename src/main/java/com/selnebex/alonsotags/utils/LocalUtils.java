package com.selnebex.alonsotags.utils;

import com.selnebex.alonsotags.AlonsoTags;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Text, colour, sound and material helpers used across the plugin.
 */
public class LocalUtils {
    private static final String PREFIX = "&4[AlonsoTags] &7";
    private static final Pattern AMPERSAND_HEX = Pattern.compile("&#([0-9a-fA-F]{6})");
    private static final Pattern PLAIN_HEX = Pattern.compile("(?<!&)#([0-9a-fA-F]{6})");
    private static final Pattern SECTION_HEX = Pattern.compile("§x((?:§[0-9a-fA-F]){6})");

    public static void log(String text) {
        Bukkit.getConsoleSender().sendMessage(colorize(text));
    }

    public static void logp(String text) {
        log(PREFIX + text);
    }

    public static void loge(String text) {
        log(PREFIX + "&c" + text);
    }

    public static void send(CommandSender sender, String text) {
        sender.sendMessage(colorize(text));
    }

    /**
     * Turns &-codes into colours, and on 1.16 and newer "&#RRGGBB" into a hex colour. Null stays
     * null.
     */
    public static String colorize(String text) {
        if (text == null) return null;
        if (!AlonsoUtils.serverVersion.isOlderEqualThan(AlonsoUtils.ServerVersion.v1_15)) {
            text = AMPERSAND_HEX.matcher(text).replaceAll(hex -> "§x" + hex.group(1).toLowerCase().replaceAll(".", "§$0"));
        }
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static List<String> colorize(List<String> lines) {
        return lines.stream().map(LocalUtils::colorize).collect(Collectors.toList());
    }

    /**
     * Fills placeholders that need no player, when PlaceholderAPI is there.
     */
    public static String setNullPlaceholders(String text) {
        return placeholderApi() ? PlaceholderAPI.setPlaceholders(null, text) : text;
    }

    public static List<String> setNullPlaceholders(List<String> lines) {
        return lines.stream().map(LocalUtils::setNullPlaceholders).collect(Collectors.toList());
    }

    /**
     * Fills {PLAYER} and, when PlaceholderAPI is there, its placeholders.
     */
    public static String setPlaceholders(Player player, String text) {
        text = text.replace("{PLAYER}", player.getName());
        return placeholderApi() ? PlaceholderAPI.setPlaceholders(player, text) : text;
    }

    /**
     * Replaces each key of the map by its value first, then fills the rest as above.
     */
    public static String setPlaceholders(Player player, String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) text = text.replace(entry.getKey(), entry.getValue());
        return setPlaceholders(player, text);
    }

    private static boolean placeholderApi() {
        return AlonsoTags.getInstance() != null && AlonsoTags.getInstance().getPluginUtils() != null && AlonsoTags.getInstance().getPluginUtils().isPlaceholderApiSupported();
    }

    /**
     * The material of that name, ignoring case, or null when this server has none.
     */
    public static Material getMaterial(String name) {
        return name == null ? null : Material.getMaterial(name.trim().toUpperCase());
    }

    public static Material findMaterial(String name, String defaultMaterial) {
        Material material = getMaterial(name);
        return material != null ? material : getMaterial(defaultMaterial);
    }

    /**
     * "SPIGOT" gives "Spigot".
     */
    public static String firstCase(String text) {
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * A duration as days, hours, minutes and seconds, leaving out the leading zero parts: "1h 2m
     * 3s" when compact, "1 hours, 2 minutes, 3 seconds" otherwise.
     */
    public static String getDuration(long millis, boolean compact) {
        long seconds = Math.max(0, millis / 1000);
        long[] values = {seconds / 86400, seconds / 3600 % 24, seconds / 60 % 60, seconds % 60};
        String[] units = compact ? new String[] {"d", "h", "m", "s"} : new String[] {" days", " hours", " minutes", " seconds"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] == 0 && out.length() == 0 && i < values.length - 1) continue;
            if (out.length() > 0) out.append(compact ? " " : ", ");
            out.append(values[i]).append(units[i]);
        }
        return out.toString();
    }

    /**
     * Menu titles are cut at 32 characters on 1.12 and older, which refuse longer ones.
     */
    public static String fixInventoryTitle(String title) {
        return AlonsoUtils.serverVersion.isOlderEqualThan(AlonsoUtils.ServerVersion.v1_12) && title.length() > 32 ? title.substring(0, 32) : title;
    }

    /**
     * A null node is allowed to everyone.
     */
    public static boolean hasPermission(Player player, String node) {
        return node == null || player.hasPermission(node);
    }

    public static Sound getSound(String name, Sound defaultSound) {
        try {
            return Sound.valueOf(name.trim().toUpperCase());
        } catch (Throwable e) {
            return defaultSound;
        }
    }

    public static boolean isSoundCategoryAvailable() {
        try {
            Class.forName("org.bukkit.SoundCategory");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * A colour by name (RED), as "#RRGGBB" or as "R,G,B". Null when it is none of these.
     */
    public static Color getColor(String name) {
        String text = name.trim();
        try {
            if (text.startsWith("#")) return Color.fromRGB(Integer.parseInt(text.substring(1), 16));
            if (text.contains(",")) {
                String[] parts = text.split(",");
                return Color.fromRGB(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
            Field field = Color.class.getField(text.toUpperCase());
            return field.getType() == Color.class ? (Color) field.get(null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void sendActionBar(JavaPlugin plugin, Player player, String text) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(colorize(text)));
    }

    public static void sendActionBar(JavaPlugin plugin, Collection<? extends Player> players, String text) {
        for (Player player : players) sendActionBar(plugin, player, text);
    }

    public static void sendTitle(Player player, String title, String subtitle) {
        player.sendTitle(colorize(title), colorize(subtitle), 10, 70, 20);
    }

    public static void sendTitle(Collection<? extends Player> players, String title, String subtitle) {
        for (Player player : players) sendTitle(player, title, subtitle);
    }

    /**
     * False when this server cannot open books (before 1.14).
     */
    public static boolean openBook(Player player, ItemStack book) {
        try {
            player.openBook(book);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Turns colours back into &-nodes: a hex colour into "&#RRGGBB" and, when all is set, every
     * other colour and format code too.
     */
    public static String restoreColorNodesFromString(String text, boolean all) {
        return restoreColorNodes(SECTION_HEX.matcher(text).replaceAll(hex -> "&#" + hex.group(1).replace("§", "")), all);
    }

    /**
     * As restoreColorNodesFromString, but a hex colour keeps its legacy form "&x&R&R&G&G&B&B".
     */
    public static String restoreColorNodesFromLegacyString(String text, boolean all) {
        return restoreColorNodes(SECTION_HEX.matcher(text).replaceAll(hex -> ("§x" + hex.group(1)).replace('§', '&')), all);
    }

    private static String restoreColorNodes(String text, boolean all) {
        return all ? text.replace('§', '&') : text;
    }

    /**
     * "#RRGGBB" becomes "&#RRGGBB".
     */
    public static String addAmpersandHexFormatString(String text) {
        return PLAIN_HEX.matcher(text).replaceAll("&#$1");
    }

    /**
     * "&#RRGGBB" becomes "#RRGGBB".
     */
    public static String removeAmpersandHexFormatString(String text) {
        return AMPERSAND_HEX.matcher(text).replaceAll("#$1");
    }
}
