package com.selnebex.alonsotags.listeners;

import com.selnebex.alonsotags.AlonsoTags;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/*
This listener is only a base listener for new listener templates
if needed.
 */
public class BaseListener implements Listener{
    private AlonsoTags plugin;

    /**
     * Registers itself as soon as it is built, so creating an instance is enough to receive
     * events.
     */
    public BaseListener(AlonsoTags plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        reloadMessages();
    }

    public void reloadMessages() {

    }

    @EventHandler
    public void on() {

    }
}
