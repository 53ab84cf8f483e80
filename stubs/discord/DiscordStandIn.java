// Stand-in for the Discord service, for the real JDA on loopback: one guild, one bot token.
package discord;

import java.io.IOException;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.utils.data.DataObject;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;

public class DiscordStandIn extends Dispatcher {
    private static final String USER = "{\"id\":\"%s\",\"username\":\"%s\",\"bot\":%s}", BOT = USER.formatted(200, "Bot", true), GUILD = """
            {"id":"100","member_count":1,"afk_timeout":300,"channels":[%s],"members":[{"user":%s,"roles":[]}],"threads":[],
            "roles":[{"id":"100","name":"@everyone","position":0,"color":0,"permissions":"3072"}],"emojis":[],"voice_states":[],
            "guild_scheduled_events":[]}""", CHANNEL = """
            {"id":"%s","type":0,"name":"channel","position":0,"permission_overwrites":[]}""";
    /** "CHANNEL CONTENT" of each bot post. */
    public final List<String> posted = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong();
    private final MockWebServer server = new MockWebServer();
    private final String token, guild;
    private WebSocket gatewaySession;
    private final WebSocketListener gateway = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket session, Response response) {
            gatewaySession = session;
            send(10, "HELLO", "{\"heartbeat_interval\":1000000000}"); // 12 days: no heartbeats to answer
        }

        @Override
        public void onMessage(WebSocket session, String text) {
            // Identify is answered whatever token it carries, while Discord closes the gateway on
            // an invalid one.
            if (DataObject.fromJson(text).getInt("op") == 2) {
                send(0, "READY", "{\"user\":" + BOT + ",\"session_id\":\"1\",\"guilds\":[{\"id\":\"100\"}],\"private_channels\":[]}");
                send(0, "GUILD_CREATE", guild);
            }
        }

        @Override
        public void onClosing(WebSocket session, int code, String reason) { session.close(code, null); }
    };

    public DiscordStandIn(int port, String token, List<String> channels) throws IOException {
        this.token = token;
        guild = GUILD.formatted(channels.stream().map(CHANNEL::formatted).collect(Collectors.joining(",")), BOT);
        server.setDispatcher(this);
        server.start(port);
    }

    public static void main(String[] args) throws IOException {
        DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), args[1], List.of(args).subList(2, args.length));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            String[] words = in.nextLine().split(" ", 4);
            if (words.length == 4) discord.post(words[0], words[1], words[2], words[3], false);
        }
    }

    public String url() { return "http://127.0.0.1:" + server.getPort(); }

    public void post(String channel, String userId, String name, String text, boolean bot) {
        if (gatewaySession != null) {
            send(0, "MESSAGE_CREATE", message(channel, USER.formatted(userId, name, bot), text));
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String[] path = request.getPath().split("/");
        String last = path[path.length - 1];
        if (request.getHeader("Upgrade") != null) {
            return new MockResponse().withWebSocketUpgrade(gateway);
        } else if (!("Bot " + token).equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401);
        } else if (last.equals("messages")) {
            String content = DataObject.fromJson(request.getBody().readUtf8()).getString("content");
            System.out.println("#" + path[4] + " <Bot> " + content);
            posted.add(path[4] + " " + content);
            return new MockResponse().setBody(message(path[4], BOT, content));
        }
        // Only message posts and the current user are served; any other REST route gets 404 here,
        // unlike Discord.
        return last.equals("@me") ? new MockResponse().setBody(BOT) : new MockResponse().setResponseCode(404);
    }

    private String message(String channel, String author, String content) {
        return DataObject.fromJson("{\"type\":0,\"guild_id\":\"100\",\"member\":{\"roles\":[]},\"mentions\":[],\"mention_roles\":[],\"author\":"
                + author + "}").put("id", "" + ids.incrementAndGet()).put("channel_id", channel).put("content", content).toString();
    }

    private void send(int op, String type, String data) {
        gatewaySession.send("{\"op\":%d,\"t\":\"%s\",\"s\":%d,\"d\":%s}".formatted(op, type, ids.incrementAndGet(), data));
    }
}
