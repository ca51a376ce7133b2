/* Stand-in for the Bukkit API (org.bukkit.World): the members AlonsoTags calls. */
package org.bukkit;

import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();

    List<Player> getPlayers();

    <T extends Entity> T spawn(Location location, Class<T> clazz);
}
