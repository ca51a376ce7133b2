/*
 * Defines the bracketed prefixes, such as "[CONSOLE]", that can start a configured command line,
 * and whether each one needs operator rights. The two-argument getCommandData strips a matching
 * prefix and wraps the rest in a CommandData with its type and connection type. getFromCommand
 * detects a prefix in a raw line, and getCommandType looks up a constant by its exact name with a
 * fallback. The nested ConnectionType does the same prefix and name lookups for join-state
 * markers.
 */
package com.selnebex.alonsotags.enums;

import com.selnebex.alonsotags.others.CommandData;

public enum CommandType {

    PLAYER("[PLAYER]",true),
    CONSOLE("[CONSOLE]",true),
    CHAT("[CHAT]",true),
    OP("[OP]",true),

    MESSAGE("[MESSAGE]"),
    MESSAGE_BROADCAST("[MESSAGE_BROADCAST]",true),
    MESSAGE_WORLD_BROADCAST("[MESSAGE_WORLD_BROADCAST]",true),

    SOUND("[SOUND]"),
    SOUND_BROADCAST("[SOUND_BROADCAST]",true),
    SOUND_WORLD_BROADCAST("[SOUND_WORLD_BROADCAST]",true),

    CUSTOM_SOUND("[CUSTOM_SOUND]"),
    CUSTOM_SOUND_BROADCAST("[CUSTOM_SOUND_BROADCAST]",true),
    CUSTOM_SOUND_WORLD_BROADCAST("[CUSTOM_SOUND_WORLD_BROADCAST]",true),

    TITLE("[TITLE]"),
    TITLE_BROADCAST("[TITLE_BROADCAST]",true),
    TITLE_WORLD_BROADCAST("[TITLE_WORLD_BROADCAST]",true),

    ACTION_BAR("[ACTION_BAR]"),
    ACTION_BAR_BROADCAST("[ACTION_BAR_BROADCAST]",true),
    ACTION_BAR_WORLD_BROADCAST("[ACTION_BAR_WORLD_BROADCAST]",true),

    FIREWORK("[FIREWORK]"),

    JSON("[JSON]"),
    JSON_BROADCAST("[JSON_BROADCAST]",true),
    JSON_WORLD_BROADCAST("[JSON_WORLD_BROADCAST]",true),

    BUNGEE_PLAYER_CHAT("[BUNGEE_PLAYER_CHAT]",true),
    BUNGEE_PLAYER_COMMAND("[BUNGEE_PLAYER_COMMAND]",true),
    BUNGEE_CONSOLE("[BUNGEE_CONSOLE]",true),

    BOOK("[BOOK]");

    /**
     * Literal prefix that marks this type at the start of a command line; it is also the text cut
     * off by getCommandData.
     */
    private String toRemove;
    private boolean requiresOP;

    /**
     * Single-argument constants never require operator rights.
     */
    CommandType(String toRemove) {
        this.toRemove = toRemove;
        this.requiresOP = false;
    }

    CommandType(String toRemove,boolean requiresOP) {
        this.toRemove = toRemove;
        this.requiresOP = requiresOP;
    }

    public boolean requiresOP() {
        return this.requiresOP;
    }

    public String getToRemove() {
        return toRemove;
    }

    /**
     * Ignores which constant it is called on and passes the whole string unchanged.
     */
    public CommandData getCommandData(String string) {
        return new CommandData(string);
    }

    /**
     * Lines are trimmed first, so "  [CONSOLE]say hi" matches CONSOLE and keeps "say hi". Only
     * outer whitespace is trimmed: "[CONSOLE] say hi" keeps the leading space. Each prefix ends in
     * its only "]", so at most one constant can match. Unprefixed lines get defaultCommandType,
     * and the receiving constant itself is never used.
     */
    public CommandData getCommandData(String string, CommandType defaultCommandType, ConnectionType connectionType) {
        string = string.trim();
        for(CommandType commandType : values()) {
            if(string.startsWith(commandType.getToRemove())) {
                return new CommandData(string.substring(commandType.getToRemove().length()),commandType,connectionType);
            }
        }
        return new CommandData(string,defaultCommandType,connectionType);
    }

    /**
     * Returns null when no prefix matches. Unlike getCommandData the input is not trimmed, so a
     * leading space also gives null.
     */
    public static CommandType getFromCommand(String name) {
        for(CommandType commandType : values()) {
            if(name.startsWith(commandType.getToRemove())) {
                return commandType;
            }
        }
        return null;
    }

    public static CommandType getCommandType(String name) {
        return getCommandType(name,null);
    }

    /**
     * Matches the bare constant name, case-sensitively ("PLAYER", not "[PLAYER]"). Catching
     * Throwable turns both unknown names and a null name into the default.
     */
    public static CommandType getCommandType(String name, CommandType defaultCommandType) {
        try {
            return valueOf(name);
        }catch(Throwable error) {
            return defaultCommandType;
        }
    }

    /**
     * Marks whether a command applies on a first join, for a known player, or normally. Prefix
     * detection and name lookup behave like the outer enum's.
     */
    public enum ConnectionType {
        FIRST_JOIN("[FIRST_JOIN]"),
        KNOWN_PLAYER("[KNOWN_PLAYER]"),
        NORMAL("[NORMAL]");

        private String toRemove;

        ConnectionType(String toRemove) {
            this.toRemove = toRemove;
        }

        public String getToRemove() {
            return toRemove;
        }

        public static ConnectionType getFromCommand(String name) {
            for(ConnectionType connectionType : values()) {
                if(name.startsWith(connectionType.getToRemove())) {
                    return connectionType;
                }
            }
            return null;
        }

        public static ConnectionType getConnectionType(String name) {
            return getConnectionType(name,null);
        }

        public static ConnectionType getConnectionType(String name, ConnectionType defaultConnectionType) {
            try {
                return valueOf(name);
            }catch(Throwable error) {
                return defaultConnectionType;
            }
        }
    }

}
