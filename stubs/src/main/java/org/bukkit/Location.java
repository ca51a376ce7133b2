/* Stand-in for the Bukkit API (org.bukkit.Location): a world and a position. */
package org.bukkit;

/**
 * Has no yaw or pitch, and toString fails on a null world, which Bukkit's Location handles.
 */
public class Location implements Cloneable {
    private final World world;
    private double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public Location add(double x, double y, double z) {
        this.x += x;
        this.y += y;
        this.z += z;
        return this;
    }

    @Override
    public Location clone() { return new Location(world, x, y, z); }

    @Override
    public String toString() { return world.getName() + " " + x + "," + y + "," + z; }
}
