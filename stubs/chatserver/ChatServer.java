// Stand-in for the app's backend server (ChatApp.SERVER_DOMAIN): every /api/... endpoint the
// client calls and /media/<file>, kept in memory. Replies are {"success":true,"data":{...}} with
// 200, or {"success":false,"data":{"message":"..."}} with 500. Push notifications are not sent, nor
// is mail: auth/recover gives the account a new random password, which recoveredPassword reads.
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatServer implements HttpHandler {

    // what auth/register and faceBook/auth/register store ("" when not sent)
    private static final String[] FIELDS = {"username", "email", "password", "name", "gender", "region", "ethnicity",
            "birthday", "aboutme", "greeting", "interest", "photo", "background", "phone_number", "promo_code"};
    // what others see of an account; its owner also gets the password (the client checks it locally)
    private static final String[] PUBLIC = {"username", "email", "name", "gender", "region", "ethnicity", "birthday",
            "aboutme", "greeting", "interest", "photo", "background", "latitude", "longitude"};
    private static final List<String> SETTABLE = Arrays.asList("name", "gender", "birthday", "ethnicity", "region",
            "aboutme", "greeting", "interest", "email", "password", "photo", "background", "latitude", "longitude",
            "endroidGcmId");

    private static class Account {
        JSONObject p = new JSONObject(); // FIELDS, latitude/longitude once set, endroidGcmId, code, facebook_uid
        Set<String> contacts = new LinkedHashSet<>();
        Set<String> blocked = new LinkedHashSet<>();
        Set<String> hidden = new HashSet<>(); // ids of others' moments hidden with moments/block

        String name() {
            return p.optString("username");
        }
    }

    private static class Chat {
        int id;
        List<String> members = new ArrayList<>();
        Map<String, Integer> unread = new HashMap<>();
        List<JSONObject> messages = new ArrayList<>();
    }

    private final HttpServer server;
    private final List<Account> users = new ArrayList<>(); // oldest first
    private final Map<String, Account> tokens = new HashMap<>();
    private final List<Chat> chats = new ArrayList<>(); // least recently written first
    private final List<JSONObject> moments = new ArrayList<>(); // oldest first, kept as the client reads them
    private final Map<String, byte[]> files = new HashMap<>();
    private final Random random = new Random();
    private int lastId;

    private ChatServer(HttpServer server) {
        this.server = server;
    }

    public static ChatServer start() {
        try {
            ChatServer s = new ChatServer(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
            s.server.createContext("/", s);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code auth/verify accepts for this account (the real server sends it by e-mail or SMS). */
    public synchronized String verificationCode(String username) {
        return find(username).p.optString("code");
    }

    /** The password auth/recover gave this account (the real server sends it by e-mail). */
    public synchronized String recoveredPassword(String username) {
        return find(username).p.optString("password");
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String replyType = "application/json; charset=UTF-8";
        int status = 200;
        Object reply;
        try {
            Map<String, String> p = new HashMap<>();
            parse(p, ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            // form bodies are read as UTF-8, as the real backend reads them, whatever charset they name
            if (type.startsWith("application/x-www-form-urlencoded"))
                parse(p, new String(body, StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            reply = answer(ex.getRequestURI().getPath(), p, type, body);
            if (reply instanceof JSONObject)
                reply = "{\"success\":true,\"data\":" + reply + "}";
            else
                replyType = reply instanceof byte[] ? "application/octet-stream" : "text/plain; charset=UTF-8";
        } catch (Exception e) {
            status = 500;
            reply = "{\"success\":false,\"data\":{\"message\":"
                    + JSONObject.quote(e.getMessage() != null ? e.getMessage() : e.toString()) + "}}";
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply : ((String) reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", replyType);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The data object of a success, a String for a plain-text answer or the bytes of a file. */
    private Object answer(String path, Map<String, String> p, String type, byte[] body) throws Exception {
        String arg = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/media/") || path.startsWith("/api/image/"))
            return file(arg);
        switch (path) {
            case "/api/auth/register":
                return login(register(p));
            case "/api/faceBook/auth/register": {
                check(("fb-token-" + p.get("uid")).equals(p.get("access_token")), "Invalid Facebook access token");
                check(findBy("facebook_uid", p.get("uid")) == null, "This Facebook account is already registered");
                Account a = register(p);
                a.p.put("facebook_uid", str(p.get("uid")));
                return login(a);
            }
            case "/api/auth/login": {
                Account a = find(p.get("username"));
                check(a != null, "Username not found");
                check(a.p.optString("password").equals(p.get("password")), "Bad credentials");
                return login(a);
            }
            case "/api/faceBook/auth/login": {
                check(("fb-token-" + p.get("uid")).equals(p.get("access_token")), "Invalid Facebook access token");
                Account a = findBy("facebook_uid", p.get("uid"));
                return a != null ? login(a) : new JSONObject().put("registration_required", true);
            }
            case "/api/auth/verify": {
                // RegisterConfirm takes any body containing "error" as a wrong code
                Account a = findBy("code", p.get("captcha"));
                check(a != null, "Verification error: wrong code");
                a.p.remove("code");
                return login(a);
            }
            case "/api/auth/resend-code": {
                Account a = findBy("email", p.get("email"));
                if (a == null)
                    a = findBy("phone_number", p.get("phoneNumber"));
                check(a != null, "Account not found");
                a.p.put("code", code());
                return new JSONObject();
            }
            case "/api/auth/recover": {
                Account a = null;
                for (String k : new String[] {"username", "email", "phone_number"})
                    if (a == null)
                        a = findBy(k, p.get(k));
                check(a != null, "Account not found");
                a.p.put("password", UUID.randomUUID().toString().substring(0, 8));
                return new JSONObject();
            }
            case "/api/upload_file": {
                Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type);
                String s = new String(body, StandardCharsets.ISO_8859_1);
                Matcher part = Pattern.compile("name=\"file\"; filename=\"([^\"]*)\"").matcher(s);
                check(boundary.find() && part.find(), "No file sent");
                int start = s.indexOf("\r\n\r\n", part.end()) + 4;
                int dot = part.group(1).lastIndexOf('.');
                // unique name, keeping the extension the client sorts files by
                String name = UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : part.group(1).substring(dot));
                files.put(name, s.substring(start, s.indexOf("\r\n--" + boundary.group(1), start))
                        .getBytes(StandardCharsets.ISO_8859_1));
                return name;
            }
        }
        if (path.startsWith("/api/get_file_url/")) {
            file(arg);
            return url() + "/media/" + arg;
        }

        Account me = tokens.get(p.get("token"));
        check(me != null, "Invalid token");
        switch (path) {
            case "/api/profile/get_infos": {
                JSONArray list = new JSONArray();
                for (int i = 0; p.containsKey("usernames[" + i + "]"); i++) {
                    Account a = find(p.get("usernames[" + i + "]"));
                    if (a != null)
                        list.put(view(a, me));
                }
                return new JSONObject().put("properties", list);
            }
            case "/api/profile/get_property":
                check(SETTABLE.contains(p.get("property")), "Unknown property");
                return new JSONObject().put("property", me.p.optString(p.get("property")));
            case "/api/profile/set_property": {
                String k = str(p.get("property")), v = str(p.get("value"));
                check(SETTABLE.contains(k), "Property cannot be set: " + k);
                if (k.equals("latitude") || k.equals("longitude"))
                    Double.parseDouble(v);
                if (k.equals("email"))
                    check(findBy("email", v) == null || findBy("email", v) == me, "Email already registered");
                me.p.put(k, v);
                return new JSONObject();
            }
            case "/api/profile/delete": {
                users.remove(me);
                tokens.values().removeAll(Collections.singleton(me));
                for (Account a : users) {
                    a.contacts.remove(me.name());
                    a.blocked.remove(me.name());
                }
                for (Chat c : chats)
                    c.members.remove(me.name());
                for (Iterator<JSONObject> it = moments.iterator(); it.hasNext();)
                    if (it.next().getString("username").equals(me.name()))
                        it.remove();
                return new JSONObject();
            }
            case "/api/contacts/search": {
                String kind = str(p.get("type")), query = str(p.get("query")).toLowerCase();
                String gender = str(p.get("equals[gender]")), interest = str(p.get("equals[interest]")).toLowerCase();
                List<JSONObject> list = new ArrayList<>();
                for (int i = users.size() - 1; i >= 0; i--) {
                    Account a = users.get(i);
                    JSONObject o = view(a, me);
                    if ("-1".equals(p.get("include_block"))) { // the blocked list
                        if (me.blocked.contains(a.name()))
                            list.add(o);
                        continue;
                    }
                    if (a == me || blocks(me, a) || (kind.equals("friends") && !me.contacts.contains(a.name())))
                        continue;
                    if (!(a.name() + " " + o.getString("name") + " " + o.getString("aboutme")).toLowerCase().contains(query))
                        continue;
                    if (!o.getString("gender").toLowerCase().startsWith(gender))
                        continue;
                    if (!interest.isEmpty() && !("|" + o.getString("interest") + "|").toLowerCase().contains("|" + interest + "|"))
                        continue;
                    if ("true".equals(p.get("only_photo")) && o.getString("photo").isEmpty())
                        continue;
                    if (kind.equals("distance") && !(o.optDouble("distance") <= Double.parseDouble(p.get("distance"))))
                        continue;
                    list.add(o);
                }
                if (kind.equals("distance"))
                    Collections.sort(list, nearest(me.p));
                return new JSONObject().put("contacts", result(page(list, p)));
            }
            case "/api/messages/open_chats":
                return new JSONObject().put("chats", result(page(chatsOf(me), p)));
            case "/api/messages/add": {
                Chat c = null;
                if (p.containsKey("chat_id")) {
                    c = chat(p.get("chat_id"), me);
                } else {
                    Set<String> names = new LinkedHashSet<>();
                    names.add(me.name());
                    for (int i = 0; p.containsKey("participants[" + i + "]"); i++) {
                        Account a = find(p.get("participants[" + i + "]"));
                        check(a != null, "Username not found: " + p.get("participants[" + i + "]"));
                        names.add(a.name());
                    }
                    for (Chat x : chats)
                        if (new HashSet<>(x.members).equals(names))
                            c = x;
                    if (c == null) {
                        c = new Chat();
                        c.id = ++lastId;
                        c.members.addAll(names);
                    }
                }
                JSONArray to = new JSONArray();
                for (String n : c.members)
                    if (!n.equals(me.name())) {
                        to.put(n);
                        c.unread.put(n, c.unread.getOrDefault(n, 0) + 1);
                    }
                JSONArray sent = new JSONArray();
                if (!str(p.get("file")).isEmpty())
                    sent.put(p.get("file"));
                JSONObject m = new JSONObject().put("chat_id", c.id).put("from_username", me.name()).put("to_usernames", to)
                        .put("message", str(p.get("text"))).put("files", sent).put("date_created", System.currentTimeMillis());
                c.messages.add(m);
                chats.remove(c);
                chats.add(c);
                // the client reads data.message as the text of a JSON object holding chat_id
                return new JSONObject().put("message", m.toString());
            }
            case "/api/messages/history": {
                List<JSONObject> list = new ArrayList<>(chat(p.get("chat_id"), me).messages);
                Collections.reverse(list);
                return new JSONObject().put("messages", result(page(list, p)));
            }
            case "/api/messages/read":
                chat(p.get("chat_id"), me).unread.put(me.name(), 0);
                return new JSONObject();
            case "/api/messages/close_chat": {
                // without username (or with one's own) the caller leaves the chat; otherwise that user is removed
                Chat c = chat(p.get("chat_id"), me);
                Account a = p.containsKey("username") ? find(p.get("username")) : me;
                check(a != null && c.members.remove(a.name()), "Not in this chat");
                return new JSONObject();
            }
            case "/api/messages/typing/start":
            case "/api/messages/typing/stop":
                check(find(p.get("username")) != null, "Username not found");
                return new JSONObject();
            case "/api/moments/search": {
                String who = str(p.get("username")), gender = str(p.get("equals[gender]"));
                double max = Double.parseDouble(p.getOrDefault("distance", "Infinity"));
                List<JSONObject> list = new ArrayList<>();
                for (int i = moments.size() - 1; i >= 0; i--) {
                    JSONObject m = moments.get(i);
                    Account a = findBy("username", m.getString("username"));
                    if (!who.isEmpty() && !who.equalsIgnoreCase(a.name()))
                        continue;
                    if ("friends".equals(p.get("type")) && a != me && !me.contacts.contains(a.name()))
                        continue;
                    if (me.hidden.contains(m.getString("id")) || blocks(me, a))
                        continue;
                    if (!a.p.getString("gender").toLowerCase().startsWith(gender))
                        continue;
                    if (distance(m, me.p) > max) // moments without a location always pass
                        continue;
                    list.add(m);
                }
                if ("distance".equals(p.get("sort")))
                    Collections.sort(list, nearest(me.p));
                return new JSONObject().put("moments", result(page(list, p)));
            }
            case "/api/moments/add": {
                JSONArray images = new JSONArray();
                for (int i = 0; p.containsKey("photos[" + i + "]"); i++)
                    images.put(p.get("photos[" + i + "]"));
                check(images.length() > 0, "A moment needs a photo");
                String lat = p.get("latitude"), lng = p.get("longitude");
                JSONObject m = new JSONObject().put("id", String.valueOf(++lastId)).put("username", me.name())
                        .put("name", str(p.get("name"))).put("location", lat == null ? "" : lat + "," + lng);
                if (lat != null) {
                    Double.parseDouble(lat);
                    Double.parseDouble(lng);
                    m.put("latitude", lat).put("longitude", lng);
                }
                m.put("images", images).put("mention", new JSONArray()).put("likes", new JSONArray())
                        .put("comments", new JSONArray()).put("date_created", System.currentTimeMillis());
                moments.add(m);
                return new JSONObject().put("moment", m);
            }
            case "/api/moments/add_comment":
                // the username sent is the moment's owner; the commenter is the token's owner
                moment(p.get("moment_id")).getJSONArray("comments").put(new JSONObject().put("comment", str(p.get("comment")))
                        .put("date_created", System.currentTimeMillis()).put("id", ++lastId).put("user", me.name()));
                return new JSONObject();
        }

        String action = path.substring(0, path.lastIndexOf('/'));
        switch (action) {
            case "/api/profile/get_info": {
                // every caller passes its own stored name, which may be the e-mail it logged in
                // with, so this always answers for the token's owner
                JSONArray contacts = new JSONArray();
                for (String n : me.contacts)
                    contacts.put(view(findBy("username", n), me));
                return new JSONObject().put("properties", new JSONObject(me.p, PUBLIC).put("password", me.p.getString("password")))
                        .put("contacts", contacts).put("chats", result(chatsOf(me)));
            }
            case "/api/contacts/add":
            case "/api/contacts/delete":
            case "/api/contacts/block":
            case "/api/contacts/unblock": {
                Account a = find(arg);
                check(a != null, "Username not found");
                check(a != me, "Not possible with your own account");
                if (action.endsWith("/add"))
                    me.contacts.add(a.name());
                if (action.endsWith("/delete") || action.endsWith("/block"))
                    me.contacts.remove(a.name());
                if (action.endsWith("/block"))
                    me.blocked.add(a.name());
                if (action.endsWith("/unblock"))
                    me.blocked.remove(a.name());
                return new JSONObject();
            }
            case "/api/messages/invite": {
                Chat c = chat(p.get("chat_id"), me);
                Account a = find(arg);
                check(a != null, "Username not found");
                if (!c.members.contains(a.name()))
                    c.members.add(a.name());
                return new JSONObject();
            }
            case "/api/moments/get":
                return new JSONObject().put("moment", moment(arg));
            case "/api/moments/like":
            case "/api/moments/unlike": {
                JSONArray likes = moment(arg).getJSONArray("likes");
                for (int i = likes.length() - 1; i >= 0; i--)
                    if (likes.getJSONObject(i).getString("user").equals(me.name()))
                        likes.remove(i);
                if (action.endsWith("/like"))
                    likes.put(new JSONObject().put("id", ++lastId).put("user", me.name()));
                return new JSONObject();
            }
            case "/api/moments/block": {
                // the app's "delete moment": one's own moment is deleted, another's is hidden from the caller
                JSONObject m = moment(arg);
                if (m.getString("username").equals(me.name()))
                    moments.remove(m);
                else
                    me.hidden.add(arg);
                return new JSONObject();
            }
        }
        throw new RuntimeException("Unknown action " + path);
    }

    private Account register(Map<String, String> p) throws Exception {
        String name = str(p.get("username"));
        // names travel unencoded in URLs
        check(name.matches("[A-Za-z0-9_.-]+"), "Username may only contain letters, digits, '.', '_' and '-'");
        check(findBy("username", name) == null, "Username already taken");
        check(findBy("email", p.get("email")) == null, "Email already registered");
        Account a = new Account();
        for (String k : FIELDS)
            a.p.put(k, str(p.get(k)));
        a.p.put("code", code());
        users.add(a);
        return a;
    }

    private JSONObject login(Account a) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, a);
        return new JSONObject().put("token", token);
    }

    private String code() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private Account findBy(String key, String value) {
        for (Account a : users)
            if (value != null && !value.isEmpty() && value.equalsIgnoreCase(a.p.optString(key)))
                return a;
        return null;
    }

    /** By username or e-mail, as the login screen allows. */
    private Account find(String name) {
        Account a = findBy("username", name);
        return a != null ? a : findBy("email", name);
    }

    private Chat chat(String id, Account me) {
        for (Chat c : chats)
            if (String.valueOf(c.id).equals(id) && c.members.contains(me.name()))
                return c;
        throw new RuntimeException("Chat not found");
    }

    private JSONObject moment(String id) throws Exception {
        for (JSONObject m : moments)
            if (m.getString("id").equals(id))
                return m;
        throw new RuntimeException("Moment not found");
    }

    private byte[] file(String name) {
        check(files.containsKey(name), "File not found");
        return files.get(name);
    }

    private JSONObject view(Account a, Account me) throws Exception {
        JSONObject o = new JSONObject(a.p, PUBLIC);
        double d = distance(o, me.p);
        return Double.isNaN(d) ? o : o.put("distance", d);
    }

    /** The caller's chats that have messages, most recently written first. */
    private List<JSONObject> chatsOf(Account me) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = chats.size() - 1; i >= 0; i--)
            if (chats.get(i).members.contains(me.name()) && !chats.get(i).messages.isEmpty())
                list.add(chatJson(chats.get(i), me));
        return list;
    }

    private JSONObject chatJson(Chat c, Account me) throws Exception {
        JSONArray people = new JSONArray();
        for (String n : c.members)
            people.put(view(findBy("username", n), me).put("unread", c.unread.getOrDefault(n, 0)));
        return new JSONObject().put("chat_id", c.id).put("participants", people)
                .put("last_message", c.messages.get(c.messages.size() - 1));
    }

    private static boolean blocks(Account a, Account b) {
        return a.blocked.contains(b.name()) || b.blocked.contains(a.name());
    }

    /** Miles between two objects holding latitude and longitude; NaN when either lacks them. */
    private static double distance(JSONObject a, JSONObject b) {
        double lat1 = Math.toRadians(a.optDouble("latitude")), lat2 = Math.toRadians(b.optDouble("latitude"));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2)
                * Math.pow(Math.sin(Math.toRadians(b.optDouble("longitude") - a.optDouble("longitude")) / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    /** Nearest first, unknown distances last. */
    private static Comparator<JSONObject> nearest(final JSONObject from) {
        return new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distance(a, from), distance(b, from));
            }
        };
    }

    /** page counts from 1; without a positive limit everything is one page. */
    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int limit = Integer.parseInt(p.getOrDefault("limit", "-1"));
        int from = (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * limit;
        return limit < 1 ? all : all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size()));
    }

    private static JSONObject result(List<JSONObject> list) throws Exception {
        return new JSONObject().put("result", new JSONArray(list));
    }

    private static void parse(Map<String, String> p, String form, Charset charset) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int i = pair.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), charset),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), charset));
        }
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }

    private static void check(boolean ok, String message) {
        if (!ok)
            throw new RuntimeException(message);
    }
}
