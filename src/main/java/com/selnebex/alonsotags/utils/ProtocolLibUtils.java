/*
 * Sends a raw JSON chat message through ProtocolLib to one player, to a collection of players, or
 * to every online player. The collection and broadcast forms loop over the single-player form, so
 * each recipient gets its own newly built packet. createPacket checks the running server's
 * protocol to choose between the system chat packet and the older chat packet.
 */
package com.selnebex.alonsotags.utils;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedChatComponent;

import java.util.Collection;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Sends raw JSON chat through ProtocolLib. Only loaded when ProtocolLib is enabled.
 */
public class ProtocolLibUtils {

    public static void sendJSON(Player player, String json) {
        // A new packet is built on each call, so a broadcast builds one packet per recipient
        // rather than sharing one.
        ProtocolLibrary.getProtocolManager().sendServerPacket(player, createPacket(json));
    }

    public static void sendJSON(String json) {
        sendJSON(Bukkit.getOnlinePlayers(), json);
    }

    public static void sendJSON(Collection<? extends Player> players, String json) {
        for (Player player : players) sendJSON(player, json);
    }

    /**
     * A system chat packet on 1.19 and newer, a chat packet before.
     */
    private static PacketContainer createPacket(String json) {
        // isSupported checks the running server, so one build works on servers with and without
        // the system chat packet.
        if (PacketType.Play.Server.SYSTEM_CHAT.isSupported()) {
            PacketContainer packet = new PacketContainer(PacketType.Play.Server.SYSTEM_CHAT);
            // Some server versions keep the message in a chat-component field and others in a
            // plain string field, so an empty component list means the raw JSON string is written
            // instead.
            if (packet.getChatComponents().size() > 0) packet.getChatComponents().write(0, WrappedChatComponent.fromJson(json));
            else packet.getStrings().write(0, json);
            // writeSafely writes false into the first boolean field if there is one and otherwise
            // leaves the packet unchanged.
            packet.getBooleans().writeSafely(0, false);
            return packet;
        }
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.CHAT);
        packet.getChatComponents().write(0, WrappedChatComponent.fromJson(json));
        return packet;
    }
}
