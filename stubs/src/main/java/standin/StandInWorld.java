/* Stand-in server: a world, its players and the fireworks spawned in it. */
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.FireworkMeta;

public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) if (player.getWorld() == this) players.add(player);
        return players;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Only fireworks can be spawned here; any other class throws, unlike Bukkit, which spawns
        // any spawnable entity type.
        if (clazz != Firework.class) throw new IllegalArgumentException("Cannot spawn an entity for " + clazz.getName());
        server.print("[" + name + "] firework spawned at " + location);
        return clazz.cast(new StandInFirework(location));
    }

    /** A firework rocket: it keeps its meta until it detonates. */
    public class StandInFirework implements Firework {
        private final Location location;
        private final java.util.UUID uniqueId = java.util.UUID.randomUUID();
        private FireworkMeta meta = new StandInItemMeta();
        private boolean dead;

        StandInFirework(Location location) {
            this.location = location;
        }

        @Override
        public java.util.UUID getUniqueId() { return uniqueId; }

        @Override
        public Location getLocation() { return location.clone(); }

        @Override
        public World getWorld() { return StandInWorld.this; }

        @Override
        public boolean isDead() { return dead; }

        @Override
        public boolean isValid() { return !dead; }

        @Override
        public FireworkMeta getFireworkMeta() { return (FireworkMeta) meta.clone(); }

        @Override
        public void setFireworkMeta(FireworkMeta meta) { this.meta = (FireworkMeta) meta.clone(); }

        /**
         * Detonation here only marks the rocket dead and prints its power and effects; a second
         * call does nothing.
         */
        @Override
        public void detonate() {
            if (dead) return;
            dead = true;
            List<String> effects = new ArrayList<>();
            for (FireworkEffect effect : meta.getEffects()) effects.add(effect.toString());
            server.print("[" + name + "] firework exploded at " + location + " power " + meta.getPower() + " effects " + effects);
        }
    }
}
