// Stand-in for the reply backend, which is not part of this project: a JDK-only HTTP server for the app's
// POST /reply (see net.ApiClient). It answers {"candidates":[…]} with four replies made from the peer message and the
// scene's group, each batch numbered, so that every call gives new ones; a missing or blank peerMessage gets 400.
// Start: java stubs/ReplyServer.java [port]   (port 8787 unless given)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyServer {
    private static final AtomicInteger batch = new AtomicInteger();

    /** Four reply shapes for each scene group, by the prefix of the scene's name; %s is the peer's words. */
    private static final Map<String, String[]> TEMPLATES = Map.of(
            "AMBIGUOUS", new String[] {"“%s”…你这么说我会多想的哦", "听你说“%s”，突然好想见你", "“%s”？那你是不是也在想我", "就冲“%s”这句，今晚陪我聊到睡"},
            "ROAST", new String[] {"“%s”？你可真是个人才", "说“%s”之前，先照照镜子吧", "“%s”，这话你自己信吗", "行行行，“%s”，你说得都对"},
            "COMFORT", new String[] {"“%s”…抱抱你，有我在呢", "别难过啦，“%s”的事我陪你一起", "“%s”？那我给你买奶茶好不好嘛", "乖，“%s”都会过去的"},
            "APOLOGY", new String[] {"“%s”，是我不好，对不起", "你说“%s”我才意识到，我错了", "关于“%s”，我改，给我一次机会", "“%s”这事怪我，我请你吃饭赔罪"},
            "LAYFLAT", new String[] {"“%s”？摆了摆了，我躺平了", "“%s”，听不懂，但我大受震撼", "“%s”…我选择原地睡觉", "就这？“%s”也就图一乐"},
            "TOPIC", new String[] {"说到“%s”，你最近在忙什么呀", "“%s”让我想起一件事，想听吗", "那除了“%s”，你周末一般干嘛", "“%s”？展开讲讲"});

    private static final Pattern PEER = Pattern.compile("\"peerMessage\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern SCENE = Pattern.compile("\"scene\"\\s*:\\s*\"([A-Z_]+)\"");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/reply", ReplyServer::reply);
        server.start();
        System.out.println("ReplyServer listening on port " + port);
    }

    private static void reply(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")) {
            send(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher peer = PEER.matcher(body);
        String message = peer.find() ? unescape(peer.group(1)).strip() : "";
        if (message.isEmpty()) {
            send(exchange, 400, "{\"error\":\"peerMessage is required\"}");
            return;
        }
        Matcher scene = SCENE.matcher(body);
        String group = scene.find() ? scene.group(1).split("_")[0] : "";
        String[] shapes = TEMPLATES.getOrDefault(group, TEMPLATES.get("TOPIC"));
        String quote = message.length() > 12 ? message.substring(0, 12) + "…" : message;
        int n = batch.incrementAndGet();
        StringBuilder json = new StringBuilder("{\"candidates\":[");
        for (int i = 0; i < shapes.length; i++) {
            if (i > 0) json.append(',');
            json.append('"').append(escape(String.format(shapes[i], quote) + " #" + n)).append('"');
        }
        send(exchange, 200, json.append("]}").toString());
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    private static String escape(String s) {
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.toString();
    }
}
