// Stand-in for the Bukkit API.
package org.bukkit.event.player;

public class PlayerCommandPreprocessEvent extends PlayerEvent {
    public PlayerCommandPreprocessEvent(org.bukkit.entity.Player player, String message) { super(player, message); }
}
