/*
 * A stand-in, on this machine only, for the account server (testweb.example) and the push mail server
 * (member3.example) that the http client talks to; it sends no mail and holds no purchases or licences.
 * Start: java stubs/UserServer.java PORT   (PORT 0 takes a free port; the first line printed names it)
 * Clients reach it as their proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so a request's path is
 * the client's full URL. Bodies and answers are Blowfish/ECB under the client's key, padded with spaces to
 * 8 bytes; a GET takes its fields from the query string. Accounts, sessions and cameras live in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Handles every request in one synchronized method. It takes fields from a GET's query string, or
 * else from the decrypted JSON body. It routes test-mail paths to testMail and /user/ paths to
 * user, answers 404 to the rest, and space-pads and encrypts each JSON answer. user checks sign-in
 * actions against the passwords map, and it needs a known sessionid before logout, isprouser and
 * the camera actions read or change that account's cameras map.
 */
public class UserServer {

    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");
    static final Pattern ESCAPE = Pattern.compile("\\\\(?:u(\\p{XDigit}{4})|(.))");
    static final Pattern TEST_MAIL = Pattern.compile("/push/encrypt/([^/]+)/@testmail");
    static final Map<String, String> passwords = new HashMap<>(); // account -> password, null for another service's
    static final Map<String, String> sessions = new HashMap<>(); // sessionid -> account
    static final Map<String, Map<String, String>> cameras = new HashMap<>(); // account -> cid -> its JSON

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", UserServer::handle);
        server.start();
        System.out.println("UserServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static byte[] crypt(int mode, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec("YOUR_BLOWFISH_KEY".getBytes("utf-8"), "Blowfish"));
        return cipher.doFinal(data);
    }

    static synchronized void handle(HttpExchange exchange) {
        try (exchange) {
            if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
                exchange.getResponseHeaders().set("Connection", "close"); // HttpServer closes it unsaid; clients would reuse it
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> fields = new HashMap<>();
            if ("GET".equals(exchange.getRequestMethod())) {
                String query = exchange.getRequestURI().getRawQuery();
                for (String pair : query == null ? new String[0] : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    fields.put(URLDecoder.decode(kv[0], "utf-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "utf-8") : "");
                }
            } else {
                String json = new String(crypt(Cipher.DECRYPT_MODE, exchange.getRequestBody().readAllBytes()), "utf-8");
                Matcher m = FIELD.matcher(json);
                while (m.find()) {
                    fields.put(m.group(1), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
                }
            }
            Matcher testMail = TEST_MAIL.matcher(path);
            String answer;
            if (testMail.matches()) {
                answer = testMail(testMail.group(1), fields.get("receiver"));
            } else if (path.startsWith("/user/")) {
                answer = user(path.substring("/user/".length()), fields);
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            System.out.println(path + " " + fields + " -> " + answer);
            answer += " ".repeat((8 - answer.getBytes("utf-8").length % 8) % 8);
            byte[] body = crypt(Cipher.ENCRYPT_MODE, answer.getBytes("utf-8"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String unescape(String text) {
        Matcher m = ESCAPE.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String c = m.group(1) != null ? String.valueOf((char) Integer.parseInt(m.group(1), 16))
                    : String.valueOf("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(m.group(2))));
            m.appendReplacement(out, Matcher.quoteReplacement(c));
        }
        return m.appendTail(out).toString();
    }

    static String quote(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String code(int retCode) {
        return "{\"ret_code\":" + retCode + "}";
    }

    static String testMail(String cid, String receiver) {
        if (receiver == null || receiver.isEmpty()) {
            return code(1001);
        }
        System.out.println("test mail from camera " + cid + " to " + receiver);
        return code(1000);
    }

    static String newSession(String account) {
        String sessionid = UUID.randomUUID().toString();
        sessions.put(sessionid, account);
        return "{\"ret_code\":1000,\"sessionid\":\"" + sessionid + "\"}";
    }

    static String camera(String cid, Map<String, String> fields) {
        return "{\"cid\":\"" + quote(cid) + "\",\"cuser\":\"" + quote(fields.getOrDefault("cuser", ""))
                + "\",\"cpasswd\":\"" + quote(fields.getOrDefault("cpasswd", "")) + "\"}";
    }

    static String user(String action, Map<String, String> fields) {
        String account = fields.get("account");
        String cid = fields.get("cid");
        switch (action) {
            case "reg":
                if (passwords.containsKey(account)) {
                    return code(1006);
                }
                passwords.put(account, fields.get("password"));
                cameras.put(account, new LinkedHashMap<>());
                if (cid != null && !cid.isEmpty()) {
                    cameras.get(account).put(cid, camera(cid, fields));
                }
                return code(1000);
            case "login":
                if (!passwords.containsKey(account)) {
                    return code(1005);
                }
                return Objects.equals(passwords.get(account), fields.get("password")) ? newSession(account) : code(1011);
            case "loginthird": // a plain sign-in stand-in: any token but an empty one is taken
                String token = fields.get("token");
                if (token == null || token.isEmpty()) {
                    return code(1011);
                }
                if (!passwords.containsKey(account)) {
                    passwords.put(account, null);
                    cameras.put(account, new LinkedHashMap<>());
                }
                return newSession(account);
            case "retrieve":
                if (!passwords.containsKey(account)) {
                    return code(1005);
                }
                System.out.println("mail to " + account + ": how to set a new password");
                return code(1000);
            case "getcidbycode": // a licence stand-in: it always refuses
                return code(1021);
        }
        if (!List.of("logout", "synccid", "cid_add", "updatecid", "cid_del", "isprouser").contains(action)) {
            return code(1001);
        }
        String sessionid = fields.get("sessionid");
        if (!sessions.containsKey(sessionid)) {
            return code(1003);
        }
        Map<String, String> owned = cameras.get(sessions.get(sessionid));
        switch (action) {
            case "logout":
                sessions.remove(sessionid);
                return code(1000);
            case "synccid":
                return "{\"ret_code\":1000,\"cids\":[" + String.join(",", owned.values()) + "]}";
            case "isprouser": // a purchase stand-in: it always answers unpaid
                return "{\"ret_code\":1000,\"isprouser\":0}";
            case "cid_add":
                owned.put(cid, camera(cid, fields));
                return code(1000);
        }
        if (!owned.containsKey(cid)) {
            return code(1021);
        }
        if (action.equals("cid_del")) {
            owned.remove(cid);
        } else {
            owned.put(cid, camera(cid, fields));
        }
        return code(1000);
    }
}
