/*
 * Runs the plugin end to end against DiscordStandIn, which serves Discord's REST and gateway on
 * loopback, and the Bukkit class from stubs, which loads the plugin from plugin.yml under a fresh
 * temporary root. Each test calls start, which opens DiscordStandIn with channels 1, 2 and 3 and
 * may write config.yml pointing at it. Only after that does start boot the server, because the
 * Bukkit constructor enables the plugin before it returns and the config must already be there.
 * Tests then feed console lines or Discord posts and poll with await for bot posts, kept as
 * "CHANNEL CONTENT", or for lines in logs/latest.log.
 */
package me.azk.connectDiscord2Console;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.*;
import java.util.List;
import java.util.concurrent.Callable;

import discord.DiscordStandIn;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class ConnectDiscord2ConsoleTest {
    @TempDir
    Path root;
    DiscordStandIn discord;
    Bukkit server;

    /**
     * A null token writes no config.yml, so the plugin meets an empty data folder on enable; the
     * no-token tests rely on this.
     */
    void start(String token) throws Exception {
        // Port 0 lets the OS choose a free port, and url() reports the one chosen; "token" must
        // match the bot-token that configure writes, or REST calls get 401.
        discord = new DiscordStandIn(0, "token", List.of("1", "2", "3"));
        if (token != null) configure(token);
        server = new Bukkit(root.toFile());
    }

    void configure(String token) throws Exception {
        Path config = Files.createDirectories(root.resolve("plugins/ConnectDiscord2Console")).resolve("config.yml");
        // access [7] admits only Discord user 7 (Cy in the tests), so users 8 and 9 stay outside
        // it; the group ids 1, 2 and 3 are the channels DiscordStandIn was given, which is why
        // expected posts start with those numbers.
        Files.writeString(config, "bot-token: " + token + "\ndiscord-api-url: " + discord.url() + "\naccess: [7]\npublic-chat: {group-id: 1}"
                + "\nprivate-xno: {group-id: 2}\nadvance: {group-id: 3, access: [7]}\n");
    }

    String read(String file) throws Exception { return Files.readString(root.resolve(file)); }

    void await(Callable<Boolean> done) throws Exception {
        // Polls up to 200 times at 50 ms, about ten seconds, because the plugin posts and logs
        // from other threads; the final assertTrue makes a timeout fail the test.
        for (int i = 0; i < 200 && !done.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    void posted(String message) throws Exception { await(() -> discord.posted.contains(message)); }

    void logged(String text) throws Exception { await(() -> read("logs/latest.log").contains(text)); }

    @AfterEach
    void stop() throws Exception { server.run("stop"); }

    @Test
    void startPostsTheStartMessage() throws Exception {
        start("token");
        posted("1 Server Started 🟩");
        assertTrue(read("datetime.txt").contains("Server started"));
        assertTrue(read("plugins/ConnectDiscord2Console/settings.yml").contains("ingame"));
    }

    @Test
    void withoutTokenItStaysUpUntilReloadConnects() throws Exception {
        start(null);
        // With no config present at enable, the plugin writes its default one, which carries a
        // placeholder token.
        assertTrue(read("plugins/ConnectDiscord2Console/config.yml").contains("YOUR_BOT_TOKEN_HERE"));
        logged("SEVERE [ConnectDiscord2Console] Bot token not set");
        configure("token");
        // The file now holds "token", so the reload can connect, and the start message is expected
        // after it.
        server.run("condc reload");
        logged("Configuration and settings reloaded!");
        posted("1 Server Started 🟩");
    }

    @Test
    void refusedTokenDisablesThePlugin() throws Exception {
        // DiscordStandIn answers 401 to any token but "token", so the connection fails and the
        // plugin disables itself.
        start("wrong");
        logged("Failed to connect Discord bot: ");
        logged("Disabling the plug-in");
    }

    @Test
    void chatGoesToThePublicChannel() throws Exception {
        start("token");
        server.run("join Ann");
        server.run("chat Ann hello");
        posted("1 <Ann> hello");
    }

    @Test
    void msgWithTextGoesToThePrivateChannel() throws Exception {
        start("token");
        server.run("join Ann");
        // A /msg with no text must not post; the count below confirms that only the /tell reached
        // channel 2.
        server.run("cmd Ann /msg Bob");
        server.run("cmd Ann /tell Bob hi");
        posted("2 [Ann -> Bob] hi");
        assertEquals(1, discord.posted.stream().filter(message -> message.startsWith("2 ")).count());
    }

    @Test
    void joinAndQuitAreAnnounced() throws Exception {
        start("token");
        server.run("join Ann");
        server.run("quit Ann");
        posted("1 **Ann joined the game**");
        posted("1 **Ann left the game**");
    }

    @Test
    void publicChatOfListedUsersReachesPlayers() throws Exception {
        start("token");
        server.run("join Ann");
        // User 9 is flagged as a bot and user 8 is not in access [7], so of these three posts only
        // Cy's may reach Ann, with &a turned into §a.
        discord.post("1", "9", "Robot", "bot says", true);
        discord.post("1", "8", "Eve", "Eve says", false);
        discord.post("1", "7", "Cy", "&ahi", false);
        logged("Ann hears BLOCK_NOTE_BLOCK_PLING at volume 1.0, pitch 1.0");
        logged("Ann receives: §d[Discord] §eCy > §f§ahi");
        assertFalse(read("logs/latest.log").contains("says"));
    }

    @Test
    void advanceCommandsRunOnlyFromListedUsersWithSlash() throws Exception {
        start("token");
        // Eve (8) is not listed and the second post lacks the slash, so only /say hi may run; the
        // stub logs it because no plugin command is named say.
        discord.post("3", "8", "Eve", "/say nope", false);
        discord.post("3", "7", "Cy", "say nope", false);
        discord.post("3", "7", "Cy", "/say hi", false);
        posted("3 Command executed: `/say hi`");
        logged("Console command run: say hi");
        assertFalse(read("logs/latest.log").contains("nope"));
    }

    @Test
    void getlogPostsTheServerLogTail() throws Exception {
        start("token");
        discord.post("3", "7", "Cy", "/getlog", false);
        await(() -> discord.posted.stream().anyMatch(message -> message.startsWith("3 ```") && message.contains("/getlog by")));
        // With the log gone, the next /getlog has no file to read and must answer with the
        // not-found message.
        Files.delete(root.resolve("logs/latest.log"));
        discord.post("3", "7", "Cy", "/getlog", false);
        posted("3 Log file not found.");
    }

    @Test
    void condcWithoutReloadAnswersTheUsage() throws Exception {
        start(null);
        // The plugin stays enabled without a token, so condc with no arguments still reaches its
        // executor, which replies to the console.
        server.run("condc");
        logged("Usage: /condc reload");
    }

    @Test
    void stopPostsTheStopMessage() throws Exception {
        start("token");
        server.run("stop");
        posted("1 Server Stopped 🟥");
        assertTrue(read("datetime.txt").contains("Server stopped"));
    }
}
