// Stand-in for the news site's server, used by tests and the start command: serves every action of
// the app's API (see shared/API.md) at /api from data.json beside it and an in-memory store, a
// profile by token at /userinfo for the Google sign-in stand-in, generated pictures at /picture/NAME
// and the pictures of posted messages at /upload/MID. Java 17, the JDK's HttpServer and Gson only.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewsServer {
    /** Size of a page of news (get_news_list) and of past events (get_actions_list with archive=1). */
    public static final int PAGE_SIZE = 10;
    public static final int ERR_UNREGISTERED = 1, ERR_PARAMS = 2, ERR_EMAIL_TAKEN = 3, ERR_LOGIN = 4,
            ERR_NOT_FOUND = 5, ERR_ACTION = 6, ERR_PAST_EVENT = 7, ERR_INTERNAL = 99;
    static final DateTimeFormatter PUBDATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A news item or an event, as loaded from data.json. */
    static final class Item {
        int nid, type, rating;
        String title, subtitle, teaser, body, fbLink, vkLink;
        LocalDateTime when;
        long epoch() { return when.atZone(ZoneId.systemDefault()).toEpochSecond(); }
    }

    /** A message: an answer of the editors (type 1) or a message of the device (type 2). */
    static final class Message {
        String mid, title, body, preview, owner, replyTo, name, email, phone, link, category;
        int type;
        long pubdate;
        byte[] picture;
        String pictureType;
    }

    static final class Device {
        String id, token, deviceType, appVersion, width, height, user;
        final Set<String> read = new HashSet<>();
        final Set<Integer> going = new HashSet<>();
    }

    static final class User {
        String key, type, login, password, name, surname, phone;
    }

    /** An error that the API answers as {"result": {"error": {...}}}. */
    static final class ApiError extends RuntimeException {
        final int code;
        private static final long serialVersionUID = 1L;
        ApiError(int code, String text) { super(text); this.code = code; }
    }

    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private final long loadedAt;
    private final List<Item> news = new ArrayList<>();      // nid, highest first
    private final List<Item> events = new ArrayList<>();    // date, soonest first
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private int nextDeviceId = 1, nextMid = 1001;

    public NewsServer(int port) {
        this.requestedPort = port;
        this.loadedAt = System.currentTimeMillis() / 1000;
        loadData();
    }

    // ---------------------------------------------------------------- life cycle

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.createContext("/api", this::handleApi);
        server.createContext("/userinfo", this::handleUserInfo);
        server.createContext("/picture/", this::handlePicture);
        server.createContext("/upload/", this::handleUpload);
        server.createContext("/", ex -> send(ex, 404, "text/plain; charset=utf-8", bytes("not found")));
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    public int getPort() {
        HttpServer s = server;
        return s == null ? requestedPort : s.getAddress().getPort();
    }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    /** The address the app's RestAPI sends every action to. */
    public String getApiUrl() { return getBaseUrl() + "/api"; }

    /** The profile address for the Google sign-in stand-in: GET ?access_token=gtoken:EMAIL. */
    public String getUserInfoUrl() { return getBaseUrl() + "/userinfo"; }

    /** The bytes of the picture posted with message mid, or null. */
    public synchronized byte[] getPostedPicture(String mid) {
        Message m = findMessage(mid);
        return m == null ? null : m.picture;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        NewsServer s = new NewsServer(port);
        s.start();
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.getApiUrl());
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- data

    private void loadData() {
        JsonObject root;
        try (InputStream in = NewsServer.class.getResourceAsStream("/stubserver/data.json")) {
            if (in == null) throw new IllegalStateException("/stubserver/data.json is not on the class path");
            root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        LocalDate today = LocalDate.now();
        for (String list : new String[]{"news", "events"}) {
            for (JsonElement e : root.getAsJsonArray(list)) {
                JsonObject o = e.getAsJsonObject();
                Item it = new Item();
                it.nid = o.get("nid").getAsInt();
                it.type = o.get("type").getAsInt();
                it.rating = o.has("rating") ? o.get("rating").getAsInt() : 0;
                it.title = str(o, "title");
                it.subtitle = str(o, "subtitle");
                it.teaser = str(o, "teaser");
                it.body = o.has("body") ? str(o, "body") : "<p>" + it.teaser + "</p>";
                it.fbLink = str(o, "fb_link");
                it.vkLink = str(o, "vk_link");
                it.when = today.plusDays(o.get("day").getAsInt()).atTime(LocalTime.parse(str(o, "time")));
                (list.equals("news") ? news : events).add(it);
            }
        }
        news.sort(Comparator.comparingInt((Item i) -> i.nid).reversed());
        events.sort(Comparator.comparing((Item i) -> i.when));
        for (JsonElement e : root.getAsJsonArray("answers")) {
            JsonObject o = e.getAsJsonObject();
            Message m = new Message();
            m.mid = str(o, "mid");
            m.type = o.get("type").getAsInt();
            m.title = str(o, "title");
            m.preview = str(o, "preview");
            m.body = str(o, "body");
            m.pubdate = loadedAt - o.get("hours").getAsLong() * 3600;
            messages.add(m); // owner null: shown to every device
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    // ---------------------------------------------------------------- HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        Object answer;
        int status = 200;
        try {
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("POST")) {
                send(ex, 405, "text/plain; charset=utf-8", bytes("method not allowed"));
                return;
            }
            Map<String, String> p = new HashMap<>();
            parseQuery(ex.getRequestURI().getRawQuery(), p);
            List<Multipart.Part> files = new ArrayList<>();
            byte[] body = ex.getRequestBody().readAllBytes();
            String ctype = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && ctype != null) {
                String lc = ctype.toLowerCase(Locale.ROOT);
                if (lc.startsWith("multipart/")) {
                    Multipart.parse(body, ctype, p, files);
                } else if (lc.startsWith("application/x-www-form-urlencoded")) {
                    parseQuery(new String(body, StandardCharsets.UTF_8), p);
                }
            }
            String base = baseFor(ex);
            synchronized (this) {
                answer = result(dispatch(p, files, base));
            }
        } catch (ApiError e) {
            answer = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error(ERR_INTERNAL, "Внутренняя ошибка сервера: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", bytes(GSON.toJson(answer)));
    }

    private void handleUserInfo(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), p);
        String token = p.getOrDefault("access_token", "");
        // Any token of the form gtoken:EMAIL is accepted, and the profile is built from that
        // e-mail alone, unlike Google's userinfo service, which checks a token it issued and
        // answers with that account's own profile.
        String email = token.startsWith("gtoken:") ? token.substring("gtoken:".length()).trim() : "";
        int at = email.indexOf('@');
        if (at <= 0 || at == email.length() - 1) {
            send(ex, 401, "application/json; charset=utf-8",
                    bytes("{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}"));
            return;
        }
        String id = googleId(email);
        Map<String, Object> person = map("id", id, "name", email.substring(0, at), "email", email,
                "picture", baseFor(ex) + "/picture/user" + id + ".png");
        send(ex, 200, "application/json; charset=utf-8", bytes(GSON.toJson(person)));
    }

    /** A stable 21-digit number from the e-mail (case ignored). */
    static String googleId(String email) {
        long h = 0xcbf29ce484222325L;
        for (byte b : email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)) {
            h ^= (b & 0xff);
            h *= 0x100000001b3L;
        }
        String digits = Long.toUnsignedString(h);
        return "1" + "0".repeat(20 - digits.length()) + digits;
    }

    private void handlePicture(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/picture/".length());
        send(ex, 200, "image/png", Png.solid(name));
    }

    private void handleUpload(HttpExchange ex) throws IOException {
        String mid = ex.getRequestURI().getPath().substring("/upload/".length());
        byte[] data;
        String type;
        synchronized (this) {
            Message m = findMessage(mid);
            data = m == null ? null : m.picture;
            type = m == null ? null : m.pictureType;
        }
        if (data == null) send(ex, 404, "text/plain; charset=utf-8", bytes("no picture"));
        else send(ex, 200, type, data);
    }

    private String baseFor(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + getPort() : host);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    // ---------------------------------------------------------------- API

    private Map<String, Object> dispatch(Map<String, String> p, List<Multipart.Part> files, String base) {
        String action = p.getOrDefault("action", "");
        Set<String> known = Set.of("device_register", "authorization", "registration", "get_news_list",
                "get_news_data", "get_actions_list", "get_action_data", "set_action_go", "post",
                "get_answers_list", "get_unread", "set_answer_read");
        if (!known.contains(action)) {
            throw new ApiError(ERR_ACTION, action.isEmpty() ? "Не указано действие (action)" : "Неизвестное действие: " + action);
        }
        if (action.equals("device_register")) return deviceRegister(p);
        Device d = devices.get(p.getOrDefault("device_token", ""));
        if (d == null) throw new ApiError(ERR_UNREGISTERED, "Устройство не зарегистрировано (unregistered device)");
        switch (action) {
            case "authorization": return authorization(p, d);
            case "registration": return registration(p, d);
            case "get_news_list": return newsList(p, base);
            case "get_news_data": return newsData(p, base);
            case "get_actions_list": return actionsList(p, d, base);
            case "get_action_data": return actionData(p, d, base);
            case "set_action_go": return setActionGo(p, d);
            case "post": return post(p, files, d, base);
            case "get_answers_list": return answersList(d);
            case "get_unread": return unread(p, d);
            default: return setAnswerRead(p, d);
        }
    }

    private Map<String, Object> deviceRegister(Map<String, String> p) {
        String token = need(p, "device_token");
        Device d = devices.get(token);
        String resume;
        if (d == null) {
            d = new Device();
            d.id = String.valueOf(nextDeviceId++);
            d.token = token;
            devices.put(token, d);
            resume = "REGISTER: устройство зарегистрировано";
        } else {
            resume = "CHECK: устройство уже зарегистрировано";
        }
        d.deviceType = p.getOrDefault("device_type", d.deviceType);
        d.appVersion = p.getOrDefault("appversion", d.appVersion);
        d.width = p.getOrDefault("screen_width", d.width);
        d.height = p.getOrDefault("screen_height", d.height);
        return map("id_device", d.id, "resume", resume);
    }

    private Map<String, Object> authorization(Map<String, String> p, Device d) {
        String type = p.getOrDefault("type", "");
        User u;
        if (type.equals("password")) {
            String login = need(p, "login").trim();
            String password = need(p, "password");
            u = users.get("password:" + login.toLowerCase(Locale.ROOT));
            if (u == null || !u.password.equals(password)) throw new ApiError(ERR_LOGIN, "Неверный e-mail или пароль");
        } else if (type.equals("fb") || type.equals("vk") || type.equals("google")) {
            String userId = need(p, "user_id").trim();
            String key = type + ":" + userId;
            u = users.get(key);
            if (u == null) {
                u = new User();
                u.key = key;
                u.type = type;
                u.login = userId;
                users.put(key, u);
            }
            String name = p.getOrDefault("user_name", "").trim();
            if (!name.isEmpty()) u.name = name;
        } else {
            throw new ApiError(ERR_PARAMS, "Неизвестный способ входа: " + type);
        }
        d.user = u.key;
        return map("user_id", u.login, "user_name", u.name == null ? "" : u.name);
    }

    private Map<String, Object> registration(Map<String, String> p, Device d) {
        String email = need(p, "email").trim();
        String password = need(p, "password");
        int at = email.indexOf('@');
        if (at <= 0 || at == email.length() - 1) throw new ApiError(ERR_PARAMS, "Неверный e-mail: " + email);
        String key = "password:" + email.toLowerCase(Locale.ROOT);
        if (users.containsKey(key)) throw new ApiError(ERR_EMAIL_TAKEN, "Пользователь с таким e-mail уже зарегистрирован");
        User u = new User();
        u.key = key;
        u.type = "password";
        u.login = email;
        u.password = password;
        u.name = p.getOrDefault("name", "");
        u.surname = p.getOrDefault("surname", "");
        u.phone = p.getOrDefault("phone", "");
        users.put(key, u);
        d.user = key;
        return map();
    }

    private Map<String, Object> newsList(Map<String, String> p, String base) {
        int lastNid = intParam(p, "last_nid", 0);
        List<Object> page = new ArrayList<>();
        int smallest = 0;
        for (Item n : news) {
            if (lastNid > 0 && n.nid >= lastNid) continue;
            if (page.size() == PAGE_SIZE) break;
            page.add(newsJson(n, base));
            smallest = n.nid;
        }
        return map("news_list", page, "last_nid", smallest, "last_update", now());
    }

    private Map<String, Object> newsData(Map<String, String> p, String base) {
        int nid = intParam(p, "nid", -1);
        for (Item n : news) {
            if (n.nid == nid) return map("news_data", newsJson(n, base), "last_nid", n.nid);
        }
        throw new ApiError(ERR_NOT_FOUND, "Новость не найдена: " + p.getOrDefault("nid", ""));
    }

    private Map<String, Object> actionsList(Map<String, String> p, Device d, String base) {
        boolean archive = "1".equals(p.get("archive")) || "true".equalsIgnoreCase(p.get("archive"));
        String lastDateRaw = p.getOrDefault("last_date", "").trim();
        LocalDate lastDate = null;
        if (!lastDateRaw.isEmpty()) {
            try {
                lastDate = LocalDate.parse(lastDateRaw.length() > 10 ? lastDateRaw.substring(0, 10) : lastDateRaw);
            } catch (DateTimeParseException e) {
                throw new ApiError(ERR_PARAMS, "Неверная дата last_date: " + lastDateRaw);
            }
        }
        LocalDateTime now = LocalDateTime.now();
        List<Object> list = new ArrayList<>();
        int lastNid = 0;
        if (archive) {
            // Past events, newest first; the page before last_date. A page is closed only at a change
            // of date, since the app asks for the next page by the date of the last item it shows.
            LocalDate pageEnd = null;
            for (int i = events.size() - 1; i >= 0; i--) {
                Item e = events.get(i);
                if (!e.when.isBefore(now)) continue;
                LocalDate day = e.when.toLocalDate();
                if (lastDate != null && !day.isBefore(lastDate)) continue;
                if (pageEnd != null && !day.equals(pageEnd)) break;
                list.add(eventJson(e, d, base));
                lastNid = e.nid;
                if (list.size() >= PAGE_SIZE) pageEnd = day;
            }
        } else {
            // Coming events, soonest first, all of them (the app does not page this list).
            for (Item e : events) {
                if (e.when.isBefore(now)) continue;
                if (lastDate != null && !e.when.toLocalDate().isAfter(lastDate)) continue;
                list.add(eventJson(e, d, base));
                lastNid = e.nid;
            }
        }
        return map("actions_list", list, "last_nid", lastNid, "last_update", now());
    }

    private Map<String, Object> actionData(Map<String, String> p, Device d, String base) {
        return map("action_data", eventJson(findEvent(p), d, base));
    }

    private Map<String, Object> setActionGo(Map<String, String> p, Device d) {
        Item e = findEvent(p);
        String flag = p.getOrDefault("flag", "");
        if (flag.equals("1")) {
            if (e.when.isBefore(LocalDateTime.now())) throw new ApiError(ERR_PAST_EVENT, "Событие уже прошло");
            d.going.add(e.nid);
        } else if (flag.equals("0")) {
            d.going.remove(e.nid);
        } else {
            throw new ApiError(ERR_PARAMS, "Неверный параметр flag: " + flag);
        }
        return map("nid", String.valueOf(e.nid), "action_go", d.going.contains(e.nid) ? 1 : 0);
    }

    private Map<String, Object> post(Map<String, String> p, List<Multipart.Part> files, Device d, String base) {
        String theme = p.getOrDefault("theme", "").trim();
        String text = p.getOrDefault("text", "").trim();
        String link = p.getOrDefault("link", "").trim();
        Multipart.Part file = null;
        for (Multipart.Part f : files) {
            if (f.name.equals("file") && f.data.length > 0) file = f;
        }
        if (theme.isEmpty() && text.isEmpty() && link.isEmpty() && file == null) {
            throw new ApiError(ERR_PARAMS, "Пустое сообщение: нужны тема, текст, ссылка или картинка");
        }
        String replyTo = p.getOrDefault("mid", "").trim();
        Message original = null;
        if (!replyTo.isEmpty()) {
            original = findMessage(replyTo);
            if (original == null || !visibleTo(original, d)) throw new ApiError(ERR_NOT_FOUND, "Сообщение не найдено: " + replyTo);
        }
        Message m = new Message();
        m.mid = String.valueOf(nextMid++);
        m.type = 2;
        m.owner = d.token;
        m.replyTo = original == null ? null : original.mid;
        m.category = p.getOrDefault("type", "");
        m.name = p.get("name");
        m.email = p.get("email");
        m.phone = p.get("phone");
        m.link = link;
        m.pubdate = now();
        m.title = !theme.isEmpty() ? theme : original != null ? "Re: " + original.title : "Сообщение";
        StringBuilder body = new StringBuilder();
        if (!text.isEmpty()) body.append("<p>").append(escape(text).replace("\n", "<br>")).append("</p>");
        if (!link.isEmpty()) body.append("<p><a href=\"").append(escape(link)).append("\">").append(escape(link)).append("</a></p>");
        if (file != null) {
            m.picture = file.data;
            m.pictureType = pictureType(file);
            body.append("<p><img src=\"").append(base).append("/upload/").append(m.mid).append("\"></p>");
        }
        m.body = body.toString();
        String plain = !text.isEmpty() ? text : !link.isEmpty() ? link : theme;
        m.preview = escape(plain.length() > 100 ? plain.substring(0, 100) + "…" : plain); // the app reads it as HTML
        messages.add(m);
        return map("mid", m.mid);
    }

    private Map<String, Object> answersList(Device d) {
        List<Message> mine = new ArrayList<>();
        for (Message m : messages) if (visibleTo(m, d)) mine.add(m);
        mine.sort(Comparator.comparingLong((Message m) -> m.pubdate).thenComparingInt(m -> m.mid.length())
                .thenComparing(m -> m.mid).reversed()); // newest first; of one second, the later mid first
        List<Object> list = new ArrayList<>();
        for (Message m : mine) {
            list.add(map("mid", m.mid, "type", m.type, "title", m.title, "body", m.body, "preview", m.preview,
                    "pubdate", String.valueOf(m.pubdate), "event_time", "", "last_update", String.valueOf(m.pubdate),
                    "read", m.type == 1 && !d.read.contains(m.mid) ? 0 : 1));
        }
        return map("answers_list", list, "last_update", now());
    }

    private Map<String, Object> unread(Map<String, String> p, Device d) {
        long newsSince = longParam(p, "last_update_news"), actionsSince = longParam(p, "last_update_actions");
        int newsCount = 0, actionsCount = 0, answersCount = 0;
        for (Item n : news) if (n.epoch() > newsSince) newsCount++;
        LocalDateTime now = LocalDateTime.now();
        for (Item e : events) {
            // An event counts as announced two weeks before it starts, or when the server started.
            if (!e.when.isBefore(now) && Math.min(e.epoch() - 14 * 86400L, loadedAt) > actionsSince) actionsCount++;
        }
        for (Message m : messages) if (visibleTo(m, d) && m.type == 1 && !d.read.contains(m.mid)) answersCount++;
        return map("unread_list", map("news", newsCount, "actions", actionsCount, "answers", answersCount),
                "last_update", now());
    }

    private Map<String, Object> setAnswerRead(Map<String, String> p, Device d) {
        String mid = need(p, "mid").trim();
        Message m = findMessage(mid);
        if (m == null || !visibleTo(m, d)) throw new ApiError(ERR_NOT_FOUND, "Сообщение не найдено: " + mid);
        d.read.add(m.mid);
        return map("mid", m.mid, "last_update", now());
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> newsJson(Item n, String base) {
        return map("nid", String.valueOf(n.nid), "type", n.type, "title", n.title, "subtitle", n.subtitle,
                "teaser", n.teaser, "body", n.body, "pubdate", n.when.format(PUBDATE),
                "picture", n.type == 3 ? "" : base + "/picture/news" + n.nid + ".png",
                "href", "https://news.example/news/" + n.nid, "rating", n.rating);
    }

    private Map<String, Object> eventJson(Item e, Device d, String base) {
        return map("nid", String.valueOf(e.nid), "type", e.type, "title", e.title, "subtitle", e.subtitle,
                "teaser", e.teaser, "body", e.body, "pubdate", e.when.format(PUBDATE),
                "picture", e.type == 1 ? base + "/picture/event" + e.nid + ".png" : "",
                "href", "https://news.example/events/" + e.nid, "rating", e.rating,
                "fb_link", e.fbLink, "vk_link", e.vkLink, "action_go", d.going.contains(e.nid) ? 1 : 0);
    }

    private Item findEvent(Map<String, String> p) {
        int nid = intParam(p, "nid", -1);
        for (Item e : events) if (e.nid == nid) return e;
        throw new ApiError(ERR_NOT_FOUND, "Событие не найдено: " + p.getOrDefault("nid", ""));
    }

    private Message findMessage(String mid) {
        for (Message m : messages) if (m.mid.equals(mid)) return m;
        return null;
    }

    private static boolean visibleTo(Message m, Device d) { return m.owner == null || m.owner.equals(d.token); }

    private static String pictureType(Multipart.Part f) {
        String n = f.filename.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return f.contentType != null && f.contentType.startsWith("image/") ? f.contentType : "application/octet-stream";
    }

    private static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new ApiError(ERR_PARAMS, "Не указан параметр " + key);
        return v;
    }

    private static int intParam(Map<String, String> p, String key, int absent) {
        String v = p.getOrDefault(key, "").trim();
        if (v.isEmpty()) return absent;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw new ApiError(ERR_PARAMS, "Неверный параметр " + key + ": " + v);
        }
    }

    /** Unix seconds; absent or not a number counts as 0 (nothing seen yet). */
    private static long longParam(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A successful answer: the fields, last_update where none is given, and error 0. */
    private static Map<String, Object> result(Map<String, Object> fields) {
        Map<String, Object> r = new LinkedHashMap<>(fields);
        if (!r.containsKey("last_update") && !r.containsKey("id_device")) r.put("last_update", String.valueOf(now()));
        if (r.get("last_update") instanceof Long) r.put("last_update", String.valueOf(r.get("last_update")));
        r.put("error", map("error_code", 0, "error_text", ""));
        return map("result", r);
    }

    static Map<String, Object> error(int code, String text) {
        return map("result", map("error", map("error_code", code, "error_text", text)));
    }
}
