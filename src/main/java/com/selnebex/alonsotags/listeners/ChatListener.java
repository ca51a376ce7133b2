/*
 * Rewrites the chat format of chat events through PlaceholderAPI, replacing {bracket}
 * placeholders, for chat plugins that do not resolve them. The listener registers itself only
 * while plugin.chatCompatibility is on. reloadMessages, run at construction and on reload,
 * registers or unregisters it, and the registered flag keeps it from being registered twice.
 */
package com.selnebex.alonsotags.listeners;

import com.selnebex.alonsotags.AlonsoTags;
import com.selnebex.alonsotags.utils.LocalUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {

    private AlonsoTags plugin;
    /**
     * Initial pattern matches "{text}" with no nested braces. It is swapped for PlaceholderAPI's
     * own pattern whenever compatibility is enabled.
     */
    private Pattern BRACKET_PLACEHOLDER_PATTERN = Pattern.compile("[{]([^{}]+)[}]");
    private boolean registered = false;

    public ChatListener(AlonsoTags plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        if(plugin.chatCompatibility) {
            BRACKET_PLACEHOLDER_PATTERN = PlaceholderAPI.getBracketPlaceholderPattern();
            if(!registered) {
                LocalUtils.logp("Enabling compatibility with chat plugins that don't support PlaceholderAPI..");
                LocalUtils.logp("Make sure you only enable this if necessary and once only. (Not in all my plugins)");
                plugin.getServer().getPluginManager().registerEvents(this, plugin);
                registered = true;
            }
        }else if(registered) {
            // Removes only this listener from the chat event's handlers, so turning the option off
            // on reload stops the rewriting.
            AsyncPlayerChatEvent.getHandlerList().unregister(this);
            registered = false;
        }
    }

    /**
     * Runs at HIGHEST so the format set by earlier chat listeners is the one rewritten; cancelled
     * events are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) { //Makes compatible chat-like-plugins
        Matcher matcher = BRACKET_PLACEHOLDER_PATTERN.matcher(e.getFormat());
        // The format is only replaced when it contains at least one bracket placeholder, so
        // formats without braces are left untouched.
        if(matcher.find()) {
            e.setFormat(PlaceholderAPI.setBracketPlaceholders(e.getPlayer(),e.getFormat()));
        }
    }

}
