// Stand-in for the Bukkit API.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.*;

public abstract class JavaPlugin {
    private final Map<String, Command> commands = new HashMap<>();
    private final Logger logger = new Logger(null, null) {
        @Override
        public void log(LogRecord record) {
            // Lines read LEVEL [folder name] message in the server log, not in Bukkit's logger
            // format.
            server.log(record.getLevel() + " [" + dataFolder.getName() + "] " + record.getMessage());
        }
    };
    private Bukkit server;
    private File dataFolder;
    private FileConfiguration config;

    public void init(Bukkit server, Map<String, Map<String, ?>> description) {
        this.server = server;
        dataFolder = new File(server.getWorldContainer(), "plugins/" + description.get("name"));
        description.get("commands").keySet().forEach(name -> commands.put(name, new Command(name)));
    }

    public void onEnable() { }

    public void onDisable() { }

    public Bukkit getServer() { return server; }

    public Logger getLogger() { return logger; }

    public File getDataFolder() { return dataFolder; }

    public Command getCommand(String name) { return commands.get(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveDefaultConfig() { saveResource("config.yml", false); }

    public void saveResource(String name, boolean replace) {
        File file = new File(dataFolder, name);
        dataFolder.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/" + name)) {
            // An existing file is kept without notice, whereas Bukkit logs a warning when it
            // declines to replace one.
            if (replace || !file.exists()) Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
