package me.azk.connectDiscord2Console;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ConnectDiscord2ConsoleTest {
    @TempDir
    Path root;
    Bukkit server;

    String read(String file) throws Exception { return Files.readString(root.resolve(file)); }

    @AfterEach
    void stop() throws Exception { server.run("stop"); }

    @Test
    void withoutTokenItStaysUp() throws Exception {
        server = new Bukkit(root.toFile());
        assertTrue(read("plugins/ConnectDiscord2Console/config.yml").contains("YOUR_BOT_TOKEN_HERE"));
        assertTrue(read("logs/latest.log").contains("SEVERE [ConnectDiscord2Console] Bot token not set"));
    }

    @Test
    void condcReloadsOrAnswersTheUsage() throws Exception {
        server = new Bukkit(root.toFile());
        server.run("condc");
        server.run("condc reload");
        assertTrue(read("logs/latest.log").contains("Usage: /condc reload"));
        assertTrue(read("logs/latest.log").contains("Configuration and settings reloaded!"));
    }
}
