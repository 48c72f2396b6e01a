// Stand-in for the Paper/Folia API (stubs/): only the members this project calls, with their real signatures.
package org.bukkit;

public class Location implements Cloneable {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Chunk getChunk() {
        return world.getChunkAt(this);
    }

    public double getX() {
        return x;
    }

    public double getZ() {
        return z;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    /**
     * Unlike Bukkit's Location{world=...} text, this gives the world name and coordinates, and
     * fails on a null world.
     */
    @Override
    public String toString() {
        return world.getName() + " " + x + "," + y + "," + z;
    }
}
