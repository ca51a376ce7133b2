/*
 * Reloads the plugin's tags when ItemsAdder signals that its item data has loaded, unless a tag
 * load is already running. The reload is delayed and checks plugin.loadingTags again before it
 * starts, so repeated signals do not start overlapping loads.
 */
package com.selnebex.alonsotags.listeners;

import com.selnebex.alonsotags.AlonsoTags;
import com.selnebex.alonsotags.utils.LocalUtils;

import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class ItemsAdderListener implements Listener {

    private AlonsoTags plugin;

    public ItemsAdderListener(AlonsoTags plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        reloadMessages();
    }

    public void reloadMessages() {
    }

    @EventHandler
    public void onItemsLoad(ItemsAdderLoadDataEvent e) {
        if (!plugin.loadingTags) {
            if (plugin.debugMode) {
                LocalUtils.logp("[ItemsAdder] Plugin ItemsAdder called 'ItemsAdderLoadDataEvent' event. Loading tags again..");
            }else {
                LocalUtils.logp("[ItemsAdder] ItemsAdder items were updated. Reloading tags..");
            }
            // Waits 60 ticks, about three seconds at the standard 20 ticks per second, before
            // reloading.
            Bukkit.getScheduler().runTaskLater(plugin,()->{
                // Checked again because another load may have started during the delay.
                if(!plugin.loadingTags) {
                    plugin.loadTags();
                }
            },60);
        } else {
            LocalUtils.logp("[ItemsAdder] ItemsAdder items were updated but tags are already reloading. Ignoring..");
        }
    }
}
