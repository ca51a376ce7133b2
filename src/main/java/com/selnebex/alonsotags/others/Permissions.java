/*
 * Reads the admin and tags-menu permission nodes from config and registers nodes with the server's
 * plugin manager. The config is read in the constructor and again on each reloadMessages call.
 */
package com.selnebex.alonsotags.others;

import com.selnebex.alonsotags.utils.AlonsoUtils.AlonsoPlugin;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;

public class Permissions {

    private AlonsoPlugin plugin;

    public String adminPermission;
    public String tagsMenuPermission;

    public Permissions(AlonsoPlugin plugin) {
        this.plugin = plugin;
        reloadMessages();
    }

    public void reloadMessages() {
        final FileConfiguration config = plugin.getFiles().getConfig().get();
        adminPermission = config.getString("Permissions.Admin","alonsotags.admin");
        tagsMenuPermission = config.getString("Permissions.Tags-menu","none");
        // The value none, in any letter case, leaves the field null instead of holding a node
        // name.
        if(tagsMenuPermission.equalsIgnoreCase("none")) {
            tagsMenuPermission = null;
        }
    }

    public void addPermission(String permission, PermissionDefault permissionDefault) {
        // Bukkit throws IllegalArgumentException for a name that is already registered, so adding
        // the same node twice is ignored.
        try {
            Bukkit.getServer().getPluginManager().addPermission(new Permission(permission, permissionDefault));
        } catch(IllegalArgumentException ignored) {}
    }

}
