// Stand-in for the Bukkit API and the Minecraft server, with its console.
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Bukkit {
    private static Bukkit server;
    private final Map<String, Player> players = new HashMap<>();
    private final ExecutorService thread = Executors.newSingleThreadExecutor();
    private final List<Listener> listeners = new ArrayList<>();
    private final File root;
    private final PrintStream log;
    private JavaPlugin plugin;

    public Bukkit(File root) throws Exception {
        this.root = root;
        new File(root, "logs").mkdirs();
        log = new PrintStream(new FileOutputStream(new File(root, "logs/latest.log"), true), true, "UTF-8");
        server = this;
        thread.submit(() -> {
            Map<String, Map<String, ?>> description = new Yaml().load(getClass().getResourceAsStream("/plugin.yml"));
            plugin = (JavaPlugin) Class.forName("" + description.get("main")).getConstructor().newInstance();
            plugin.init(this, description);
            log("Enabling " + description.get("name"));
            plugin.onEnable();
            return null;
        }).get();
    }

    public static void main(String[] args) throws Exception {
        Bukkit server = new Bukkit(new File("."));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine() && server.run(in.nextLine())) {
        }
        server.thread.shutdown();
    }

    public boolean run(String line) throws Exception {
        return thread.submit(() -> {
            String[] words = line.split(" ", 3);
            switch (words[0]) {
                case "join" -> fire(new PlayerJoinEvent(players.computeIfAbsent(words[1], name -> new Player(name, this))));
                // Fired on the server's single thread, unlike Bukkit, which fires player chat
                // asynchronously off the main thread.
                case "chat" -> fire(new AsyncPlayerChatEvent(players.get(words[1]), words[2]));
                case "cmd" -> fire(new PlayerCommandPreprocessEvent(players.get(words[1]), words[2]));
                case "quit" -> fire(new PlayerQuitEvent(players.remove(words[1])));
                case "stop" -> disablePlugin(plugin);
                default -> dispatchCommand(getConsoleSender(), line);
            }
            return !line.equals("stop");
        }).get();
    }

    private void fire(Object event) throws Exception {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Priorities and ignoreCancelled are not applied here, unlike Bukkit.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    public synchronized void log(String message) {
        String line = String.format("[%tT] %s", new Date(), message);
        System.out.println(line);
        log.println(line);
    }

    /**
     * Returns the server itself, whose runTask queues on its one thread, where Bukkit returns a
     * BukkitScheduler.
     */
    public static Bukkit getScheduler() { return server; }

    public static void broadcastMessage(String message) {
        getOnlinePlayers().forEach(player -> player.sendMessage(message));
        server.log(message);
    }

    public static Collection<Player> getOnlinePlayers() { return server.players.values(); }

    public Bukkit getPluginManager() { return this; }

    public void registerEvents(Listener listener, JavaPlugin owner) { listeners.add(listener); }

    public void disablePlugin(JavaPlugin owner) {
        if (plugin != null) {
            log("Disabling the plug-in");
            owner.onDisable();
            listeners.clear();
            plugin = null;
        }
    }

    public void runTask(JavaPlugin owner, Runnable task) { thread.execute(task); }

    public CommandSender getConsoleSender() { return this::log; }

    public File getWorldContainer() { return root; }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] args = line.split(" ");
        Command command = plugin == null ? null : plugin.getCommand(args[0]);
        if (command == null) {
            // Commands with no plugin executor are only logged, where Bukkit would run its
            // built-in server commands.
            log("Console command run: " + line);
        } else {
            command.getExecutor().onCommand(sender, command, args[0], Arrays.copyOfRange(args, 1, args.length));
        }
    }
}
