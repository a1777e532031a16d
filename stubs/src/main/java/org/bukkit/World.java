// Stand-in of the Paper API (org.bukkit.World): a named world with its spawn at 0 64 0.
package org.bukkit;

public class World {

    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }
}
