/* Stand-in for NametagEdit (com.nametagedit.plugin.api.INametagApi). */
package com.nametagedit.plugin.api;

import org.bukkit.entity.Player;

/**
 * Only setSuffix is declared here; NametagEdit's real interface also sets prefixes and whole name
 * tags.
 */
public interface INametagApi {
    void setSuffix(Player player, String suffix);
}
