/*
 * Routes each Discord message the bot receives by channel. Human messages in the public channel
 * from users on the global access list are broadcast in game with a sound. Slash-prefixed messages
 * in the advance channel from advance-access users are passed to the plugin to run. Channel ids
 * and formats are read from the plugin on every message.
 */
package me.azk.connectDiscord2Console;

import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class DiscordListener extends ListenerAdapter {
    private final ConnectDiscord2Console plugin;

    public DiscordListener(ConnectDiscord2Console plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Ignoring bots, this bot included, stops the plugin's own relayed posts from echoing back
        // into the game.
        if (event.getAuthor().isBot()) return;

        String userId = event.getAuthor().getId();
        String channelId = event.getChannel().getId();
        String message = event.getMessage().getContentRaw();

        // Handle public chat
        if (plugin.getPublicChannel() != null && channelId.equals(plugin.getPublicChannel().getId())) {
            if (!plugin.hasGlobalAccess(userId)) return;
            String mcMessage = plugin.getIngameDiscordFormat()
                    .replace("%nickname%", event.getAuthor().getName())
                    .replace("%msg%", message);
            String coloredMessage = ChatColor.translateAlternateColorCodes('&', mcMessage);
            // The broadcast and playSound calls act on the server, so they run on the main thread;
            // the text is built beforehand on the JDA thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.broadcastMessage(coloredMessage);
                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.playSound(p.getLocation(), plugin.getChatSound(), plugin.getSoundVolume(), plugin.getSoundPitch());
                }
            });
            plugin.logToDatetime("Discord Chat: " + mcMessage);
        }

        // Handle advance commands
        if (plugin.getAdvanceChannel() != null && channelId.equals(plugin.getAdvanceChannel().getId())) {
            if (!plugin.hasAdvanceAccess(userId)) return;
            if (message.startsWith("/")) plugin.executeCommand(message, event.getAuthor().getName());
        }
    }
}
