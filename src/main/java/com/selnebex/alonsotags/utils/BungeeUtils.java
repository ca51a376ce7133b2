package com.selnebex.alonsotags.utils;

import com.selnebex.alonsotags.AlonsoTags;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The BungeeCord plugin-message channel, through which configured actions reach the proxy.
 */
public class BungeeUtils {
    private static final String CHANNEL = "BungeeCord";

    /**
     * The channel can be used once the server and this plugin are up.
     */
    public static boolean isAvailable() {
        return AlonsoTags.getInstance() != null && Bukkit.getServer() != null && Bukkit.getMessenger() != null;
    }

    public static void registerChannel() {
        Bukkit.getMessenger().registerOutgoingPluginChannel(AlonsoTags.getInstance(), CHANNEL);
    }

    public static void unregisterChannel() {
        Bukkit.getMessenger().unregisterOutgoingPluginChannel(AlonsoTags.getInstance(), CHANNEL);
    }

    public static void sendBungeeMessage(Player player, byte[] message) {
        player.sendPluginMessage(AlonsoTags.getInstance(), CHANNEL, message);
    }
}
