// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.Sound;

public record Player(String name, Bukkit server) {
    public String getName() { return name; }

    /**
     * Returns the player itself, where Bukkit returns a Location.
     */
    public Player getLocation() { return this; }

    public void sendMessage(String message) { server.log(name + " receives: " + message); }

    public void playSound(Player location, Sound sound, float volume, float pitch) {
        server.log(name + " hears " + sound + " at volume " + volume + ", pitch " + pitch);
    }
}
