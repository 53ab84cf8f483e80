/*
 * Bridges a Bukkit server and Discord through a JDA bot: in-game chat, /msg and /tell messages,
 * joins and quits are posted to configured Discord channels, while messages in those channels come
 * back through DiscordListener as broadcasts or console commands. onEnable loads config.yml and
 * settings.yml, registers this class as listener and command executor, then calls connectBot,
 * which blocks until the bot is ready and resolves the channel fields. The channels, access lists
 * and format strings are shared with DiscordListener through getters, and a null channel turns off
 * its relay. These events are also appended with a timestamp to a text file through logToDatetime.
 */
package me.azk.connectDiscord2Console;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConnectDiscord2Console extends JavaPlugin implements Listener, CommandExecutor {
    private JDA jda;
    /**
     * Each stays null when its group-id key is absent or the id does not resolve to a text channel
     * the bot can see, so every sender checks for null first.
     */
    private TextChannel publicChannel, privateChannel, advanceChannel;
    /**
     * Discord user ids, compared as exact strings against the message author's id.
     */
    private List<String> globalAccess, advanceAccess;
    /**
     * Both paths are resolved against the server's world container, not the plugin data folder.
     */
    private String logFile, datetimeLog;
    
    // Fields from settings.yml
    private FileConfiguration settings;
    private String serverStartMsg, serverStopMsg;
    private String discordPublicFormat, discordPrivateFormat;
    private String ingameDiscordFormat;
    private Sound chatSound;
    private float soundVolume, soundPitch;

    @Override
    public void onEnable() {
        // Save default configs
        saveDefaultConfig();
        // Passing false keeps an existing settings.yml rather than overwriting edits made to it.
        saveResource("settings.yml", false);
        
        // Load settings
        settings = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "settings.yml"));
        // Must run before connectBot, because connectBot posts serverStartMsg.
        loadSettings();
        
        // Register event + command
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("condc").setExecutor(this);
        connectBot();
    }

    private void connectBot() {
        // Load config
        String token = getConfig().getString("bot-token");
        // Returning here leaves jda null, which is what lets /condc reload attempt the connection
        // again later.
        if (token == null || token.equals("YOUR_BOT_TOKEN_HERE")) {
            getLogger().severe("Bot token not set in config.yml! Please set it and use /condc reload");
            return;
        }

        globalAccess = getConfig().getStringList("access");
        advanceAccess = getConfig().getStringList("advance.access");
        logFile = getConfig().getString("log-file", "logs/latest.log");
        datetimeLog = getConfig().getString("datetime-log", "datetime.txt");
        // An empty value keeps JDA's default REST endpoint and gateway; otherwise REST calls go to
        // the value plus /api/v10/, and the gateway uses the same value with only its leading http
        // rewritten to ws, so https becomes wss.
        String apiUrl = getConfig().getString("discord-api-url", "");

        // Init bot
        try {
            // MESSAGE_CONTENT is required for DiscordListener to read the raw text of guild
            // messages.
            jda = JDABuilder.createDefault(token)
                    .enableIntents(GatewayIntent.MESSAGE_CONTENT)
                    .addEventListeners(new DiscordListener(this))
                    .setRestConfig(new RestConfig().setBaseUrl(apiUrl.isEmpty() ? RestConfig.DEFAULT_BASE_URL : apiUrl + "/api/v10/"))
                    .setSessionController(apiUrl.isEmpty() ? null : new SessionControllerAdapter() {
                        @Override
                        public String getGateway() {
                            return apiUrl.replaceFirst("^http", "ws");
                        }
                    })
                    .build();
            
            // Blocks the server thread until login completes; channel lookups made earlier could
            // return null because the channel cache is not yet filled.
            jda.awaitReady();

            // Get channels
            String publicId = getConfig().getString("public-chat.group-id");
            String privateId = getConfig().getString("private-xno.group-id");
            String advanceId = getConfig().getString("advance.group-id");
            
            if (publicId != null) publicChannel = jda.getTextChannelById(publicId);
            if (privateId != null) privateChannel = jda.getTextChannelById(privateId);
            if (advanceId != null) advanceChannel = jda.getTextChannelById(advanceId);

            getLogger().info("Discord bot connected!");
            // The start notice and its file entry depend only on the public channel having been
            // found.
            if (publicChannel != null) {
                publicChannel.sendMessage(serverStartMsg).queue();
                logToDatetime("Server started");
            }
        } catch (Exception e) {
            // Any failure, such as a rejected token or an interrupted wait, disables the whole
            // plugin, which in turn runs onDisable.
            getLogger().severe("Failed to connect Discord bot: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The stop message has to be queued before jda.shutdown(), because a shut-down JDA
        // instance accepts no new requests.
        if (publicChannel != null) {
            publicChannel.sendMessage(serverStopMsg).queue();
            logToDatetime("Server stopped");
        }
        if (jda != null) {
            jda.shutdown();
        }
    }

    /**
     * ignoreCancelled skips chat that another plugin cancelled, so blocked messages are not
     * relayed. This event runs off the main thread.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (publicChannel != null) {
            // With the default format, player Alex typing hi produces <Alex> hi.
            String message = discordPublicFormat
                    .replace("%playername%", event.getPlayer().getName())
                    .replace("%msg%", event.getMessage());
            publicChannel.sendMessage(message).queue();
            logToDatetime("MC Chat: " + message);
        }
    }

    @EventHandler
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        String message = event.getMessage();
        // Only an exact lowercase /msg or /tell followed by a space matches. The event is not
        // cancelled, so the command still runs normally in game.
        if ((message.startsWith("/msg ") || message.startsWith("/tell ")) && privateChannel != null) {
            // The limit of 3 keeps spaces inside the text: /msg Bob hello there splits into /msg,
            // Bob and hello there, while /msg Bob alone yields two parts and is skipped.
            String[] parts = message.split(" ", 3);
            if (parts.length >= 3) {
                String sender = event.getPlayer().getName();
                String receiver = parts[1];
                String msg = parts[2];
                String discordMsg = discordPrivateFormat
                        .replace("%sender%", sender)
                        .replace("%receiver%", receiver)
                        .replace("%msg%", msg);
                privateChannel.sendMessage(discordMsg).queue();
                logToDatetime("Private Message: " + discordMsg);
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (publicChannel != null) {
            publicChannel.sendMessage("**" + event.getPlayer().getName() + " joined the game**").queue();
            logToDatetime("Player Join: " + event.getPlayer().getName());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (publicChannel != null) {
            publicChannel.sendMessage("**" + event.getPlayer().getName() + " left the game**").queue();
            logToDatetime("Player Quit: " + event.getPlayer().getName());
        }
    }

    /**
     * Called by DiscordListener on a JDA thread after the advance-access check; command still
     * carries its leading slash.
     */
    public void executeCommand(String command, String user) {
    getLogger().info("Executing Discord command: " + command + " by " + user);
    logToDatetime("Discord Command from " + user + ": " + command);
    
    // Any text starting with /getlog, including longer words such as /getlogs, is handled here and
    // never dispatched.
    if (command.startsWith("/getlog")) {
        sendLog(user);
    } else {
        // Bukkit commands must be dispatched on the main thread, so the call is scheduled;
        // substring(1) drops the slash that the listener required.
        Bukkit.getScheduler().runTask(this, () -> {
            getServer().dispatchCommand(getServer().getConsoleSender(), command.substring(1));
        });
        // The confirmation is queued immediately, before the scheduled command has run, and says
        // nothing about its result.
        if (advanceChannel != null) {
            advanceChannel.sendMessage("Command executed: `" + command + "`").queue();
        }
    }
}


    /**
     * Posts the last 20 lines of the log file to the advance channel, whichever user asked; user
     * is not used here.
     */
    private void sendLog(String user) {
        try {
            File file = new File(getServer().getWorldContainer(), logFile);
            if (file.exists()) {
                List<String> lines = Files.readAllLines(file.toPath());
                StringBuilder log = new StringBuilder();
                int start = Math.max(0, lines.size() - 20);
                for (int i = start; i < lines.size(); i++) {
                    log.append(lines.get(i)).append("\n");
                }
                if (advanceChannel != null) {
                    advanceChannel.sendMessage("```\n" + log.toString() + "\n```").queue();
                }
            } else if (advanceChannel != null) {
                advanceChannel.sendMessage("Log file not found.").queue();
            }
        } catch (IOException e) {
            getLogger().severe("Error reading log: " + e.getMessage());
        }
    }

    public boolean hasGlobalAccess(String userId) {
        return globalAccess.contains(userId);
    }

    public boolean hasAdvanceAccess(String userId) {
        return advanceAccess.contains(userId);
    }

    public TextChannel getPublicChannel() {
        return publicChannel;
    }

    public TextChannel getPrivateChannel() {
        return privateChannel;
    }

    public TextChannel getAdvanceChannel() {
        return advanceChannel;
    }

    public String getIngameDiscordFormat() {
        return ingameDiscordFormat;
    }

    public Sound getChatSound() {
        return chatSound;
    }

    public float getSoundVolume() {
        return soundVolume;
    }

    public float getSoundPitch() {
        return soundPitch;
    }

    /**
     * Each key falls back to its literal default when missing, so a partial settings.yml still
     * yields usable formats.
     */
    private void loadSettings() {
        serverStartMsg = settings.getString("discord.server-start", "Server Started 🟩");
        serverStopMsg = settings.getString("discord.server-stop", "Server Stopped 🟥");
        discordPublicFormat = settings.getString("discord.public-chat", "<%playername%> %msg%");
        discordPrivateFormat = settings.getString("discord.private-chat", "[%sender% -> %receiver%] %msg%");
        ingameDiscordFormat = settings.getString("ingame.discord", "&d[Discord] &e%nickname% > &f%msg%");
        try {
            // An unknown sound name falls back to the same default instead of aborting the load.
            chatSound = Sound.valueOf(settings.getString("ingame.sound", "BLOCK_NOTE_BLOCK_PLING"));
        } catch (IllegalArgumentException e) {
            chatSound = Sound.BLOCK_NOTE_BLOCK_PLING;
        }
        // Values are narrowed to float to match the playSound parameters.
        soundVolume = (float) settings.getDouble("ingame.sound-volume", 1.0);
        soundPitch = (float) settings.getDouble("ingame.sound-pitch", 1.0);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("condc")) {
            // Reload re-reads both files and the access lists but keeps the existing bot and
            // channels; connectBot runs only when no bot exists, so a changed token, api url or
            // group id is not applied while a bot is connected.
            if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                reloadConfig();
                settings = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "settings.yml"));
                loadSettings();
                globalAccess = getConfig().getStringList("access");
                advanceAccess = getConfig().getStringList("advance.access");
                logFile = getConfig().getString("log-file", "logs/latest.log");
                datetimeLog = getConfig().getString("datetime-log", "datetime.txt");
                if (jda == null) connectBot();
                sender.sendMessage("Configuration and settings reloaded!");
                return true;
            }
            sender.sendMessage("Usage: /condc reload");
            // Returning false makes Bukkit also show the usage text from plugin.yml.
            return false;
        }
        return false;
    }

    /**
     * Opens the file in append mode on every call and closes it immediately. Callers include the
     * main thread, the async chat thread and JDA threads.
     */
    public void logToDatetime(String message) {
        try {
            File file = new File(getServer().getWorldContainer(), datetimeLog);
            try (FileWriter fw = new FileWriter(file, true)) {
                // Each entry is a single line: local time to the second, a space, then the
                // message.
                fw.write(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " " + message + "\n");
            }
        } catch (IOException e) {
            getLogger().severe("Error writing to datetime log: " + e.getMessage());
        }
    }
}
