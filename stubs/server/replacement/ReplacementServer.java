package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the backend, which can't be had here: https://api.pricefeed.example (/api/v1),
 * download.models.example and the crafting reference site www.yunmaku.com, served over HTTPS by
 * the JDK's HttpsServer with all state in memory. Runs reach it through -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore; the TLS key comes from the PKCS12 keystore in -Dserver.keystore
 * (password "changeit"), the port from -Dserver.port (443).
 *
 * Checks stay in force: /me lists no entitlements, every /models/* call and the model download
 * host answer 403, QQ sign-in answers qq_login_unavailable, the update feed has no release, and
 * the price feed is signed with this server's own Ed25519 key, which the app rejects.
 */
public final class ReplacementServer {
    private static final String STARTED = "replacement.server.instance";
    private static final String API_HOST = "api.pricefeed.example";
    private static final String MODEL_HOST = "download.models.example";
    private static final String CRAFTING_HOST = "www.yunmaku.com";
    private static final String AGREEMENT = "android-privacy-v1";
    private static final String FEED_KEY_ID = "replacement-price-ed25519-01";
    private static final long ACCESS_SECONDS = 3600;
    private static final long HOUR_MS = 3_600_000L;
    private static final int HISTORY_DAYS = 30;
    private static final Set<String> AVATARS = new HashSet<>(Arrays.asList(
            "scout", "op_stinger", "op_vyron", "op_luna", "op_hackclaw", "op_dwolf", "op_shepherd"));

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair feedKey;

    // Accounts.
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final Map<String, User> usersById = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Session> sessionsByRefresh = new HashMap<>();
    private final Map<String, Session> sessionsByOldRefresh = new HashMap<>();
    private final Map<String, Access> accessTokens = new HashMap<>();
    private final Map<String, Deque<Long>> loginFailures = new HashMap<>();
    // Season catalogue, progress and chat.
    private final Catalog catalog;
    private final Map<String, Map<String, long[]>> progress = new HashMap<>();
    private final Map<String, Object[]> operations = new HashMap<>();
    private final Map<String, Conn> connections = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> roomMessages = new HashMap<>();
    private final Map<String, Map<String, Object>> sentMessages = new HashMap<>();
    private final Map<String, Map<String, Map<String, Object>>> mentions = new HashMap<>();
    // Feedback, announcements, telemetry.
    private final Map<String, Map<String, Object>> feedback = new LinkedHashMap<>();
    private final List<Map<String, Object>> announcements = new ArrayList<>();
    private final Map<String, Instant> usageBatches = new HashMap<>();
    // Market.
    private final List<Item> items = new ArrayList<>();
    private final List<Snapshot> snapshots = new ArrayList<>();
    private final byte[] economyCatalog;
    private Feed feed;

    private ReplacementServer(int port, File keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        feedKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] season = asset("season/season-catalog.json");
        catalog = season == null ? null : new Catalog(season);
        byte[] economy = asset("manufacture/catalog.json");
        loadMarket(economy);
        economyCatalog = economy != null ? economy : generatedEconomyCatalog();
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        announcements.add(Json.obj("id", UUID.randomUUID().toString(), "revision", 1L,
                "title", "测试服务已开启",
                "content", "本服务为本地替代后端：账号、资料、赛季任务、聊天、行情历史与反馈均可使用；识别授权与模型许可不会发放。",
                "published_at", now.toString(), "pinned", true, "important", false));
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server once per JVM (the marker lives in the system properties, which every
     * class loader of the JVM shares); later calls return at once.
     */
    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(STARTED) != null) return;
            try {
                int port = Integer.parseInt(System.getProperty("server.port", "443"));
                File keystore = new File(System.getProperty("server.keystore", "target/server/server.p12"));
                System.getProperties().put(STARTED, new ReplacementServer(port, keystore));
            } catch (Exception e) {
                throw new IllegalStateException("replacement_server_start_failed: " + e, e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("replacement server on port " + System.getProperty("server.port", "443")
                + " for " + API_HOST + ", " + MODEL_HOST + ", " + CRAFTING_HOST);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- transport

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            synchronized (this) {
                response = route(request);
            }
        } catch (ApiError e) {
            response = error(e.status, e.code);
            if (e.retryAfter > 0) response.headers.put("Retry-After", String.valueOf(e.retryAfter));
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = error(500, "internal_error");
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        for (Map.Entry<String, String> header : response.headers.entrySet())
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        if (response.body == null) {
            exchange.sendResponseHeaders(response.status, -1);
        } else {
            exchange.sendResponseHeaders(response.status, response.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Response route(Request r) {
        if (MODEL_HOST.equals(r.host)) throw new ApiError(403, "model_download_denied");
        if (CRAFTING_HOST.equals(r.host)) return crafting(r);
        String p = r.path;
        // A licence server always refuses.
        if (p.equals("/api/v1/models") || p.startsWith("/api/v1/models/")) throw new ApiError(403, "model_license_denied");
        switch (r.method + " " + p) {
            case "POST /api/v1/auth/register": return register(r);
            case "POST /api/v1/auth/login": return login(r);
            case "POST /api/v1/auth/refresh": return refresh(r);
            case "POST /api/v1/auth/logout": return logout(r);
            case "POST /api/v1/auth/qq/start":
            case "POST /api/v1/auth/qq/exchange": throw new ApiError(503, "qq_login_unavailable");
            case "GET /api/v1/me": return me(r);
            case "PUT /api/v1/me/device-key": return deviceKey(r);
            case "POST /api/v1/me/password": return password(r);
            case "GET /api/v1/me/profile": return json(200, publicProfile(auth(r).user, true));
            case "PUT /api/v1/me/profile/presentation": return presentation(r);
            case "PUT /api/v1/me/profile/game-id": return gameId(r);
            case "GET /api/v1/me/season-progress": return seasonProgress(r);
            case "POST /api/v1/me/season-progress/operations": return progressOperations(r);
            case "POST /api/v1/season-chat/pulse": return pulse(r);
            case "POST /api/v1/season-chat/messages": return chatMessage(r);
            case "POST /api/v1/season-chat/mentions/read": return mentionRead(r);
            case "POST /api/v1/season-chat/disconnect": return disconnect(r);
            case "POST /api/v1/feedback": return feedback(r);
            case "GET /api/v1/client/announcements": return announcements(r);
            case "POST /api/v1/client/heartbeat": return heartbeat(r);
            case "POST /api/v1/client/usage-batches": return usageBatch(r);
            case "GET /api/v1/client/android/test/cdn/releases/latest":
                return json(200, Json.obj("schema_version", 1L, "platform", "android", "release", null));
            case "GET /api/v1/economy/catalog":
                auth(r);
                return new Response(200, economyCatalog, "application/json; charset=utf-8");
            case "GET /api/v1/economy/loadouts": return loadouts(r);
            case "GET /api/v1/channels/internal/prices/history": return history(r);
            case "GET /api/v1/channels/internal/prices/sync-v3": return sync(r);
            default: break;
        }
        if (r.method.equals("GET") && p.startsWith("/api/v1/season-tasks/catalogs/")) return seasonCatalog(r);
        if (r.method.equals("GET") && p.matches("/api/v1/prices/snapshots/[0-9a-f-]{36}/packages/v3/full")) return pricePackage(r);
        throw new ApiError(404, "not_found");
    }

    private static Response json(int status, Object body) {
        return new Response(status, Json.write(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Response error(int status, String code) {
        return json(status, Json.obj("error", code));
    }

    // ---------------------------------------------------------------- accounts

    private Response register(Request r) {
        Map<String, Object> body = r.body();
        String login = text(body, "login_name");
        String password = text(body, "password");
        if (!login.matches("1[3-9][0-9]{9}")) throw new ApiError(422, "login_name_invalid");
        if (password.length() < 6 || password.length() > 256) throw new ApiError(422, "password_invalid");
        if (!AGREEMENT.equals(body.get("agreement_version"))) throw new ApiError(422, "agreement_required");
        if (usersByLogin.containsKey(login)) throw new ApiError(409, "login_name_taken");
        User user = new User();
        user.id = UUID.randomUUID().toString();
        user.loginName = login;
        user.salt = new byte[16];
        random.nextBytes(user.salt);
        user.hash = hash(password, user.salt);
        user.profile = Json.obj("nickname", "玩家" + login.substring(7), "avatar_id", "scout",
                "identity_tags", new ArrayList<>(), "custom_identity_tags", new ArrayList<>(),
                "game_id", "", "show_game_id", true);
        usersByLogin.put(login, user);
        usersById.put(user.id, user);
        return json(201, Json.obj("status", "registered", "user_id", user.id));
    }

    private Response login(Request r) {
        Map<String, Object> body = r.body();
        String login = text(body, "login_name");
        String password = text(body, "password");
        String installation = text(body, "installation_id");
        String deviceName = text(body, "device_name");
        if (deviceName.length() > 120) throw new ApiError(422, "device_name_invalid");
        long now = now();
        Deque<Long> failures = loginFailures.computeIfAbsent(login, k -> new ArrayDeque<>());
        while (!failures.isEmpty() && failures.peekFirst() < now - 900_000L) failures.removeFirst();
        if (failures.size() >= 5) {
            throw new ApiError(429, "too_many_login_attempts", (int) ((failures.peekFirst() + 900_000L - now) / 1000) + 1);
        }
        User user = usersByLogin.get(login);
        if (user == null || !MessageDigest.isEqual(user.hash, hash(password, user.salt))) {
            failures.addLast(now);
            throw new ApiError(401, "invalid_credentials");
        }
        failures.clear();
        if (!"active".equals(user.status)) throw new ApiError(403, "user_inactive");
        Device device = null;
        for (Device known : devices.values())
            if (known.userId.equals(user.id) && known.installationId.equals(installation)) device = known;
        if (device == null) {
            device = new Device();
            device.id = UUID.randomUUID().toString();
            device.userId = user.id;
            device.installationId = installation;
            devices.put(device.id, device);
        }
        device.name = deviceName;
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.user = user;
        session.device = device;
        return json(200, issueTokens(session));
    }

    private Map<String, Object> issueTokens(Session session) {
        if (session.refresh != null) {
            sessionsByRefresh.remove(session.refresh);
            sessionsByOldRefresh.put(session.refresh, session);
        }
        session.refresh = token();
        sessionsByRefresh.put(session.refresh, session);
        String access = token();
        accessTokens.put(access, new Access(session, now() + ACCESS_SECONDS * 1000));
        return Json.obj("access_token", access, "refresh_token", session.refresh, "token_type", "bearer",
                "expires_in", ACCESS_SECONDS);
    }

    private Response refresh(Request r) {
        String refresh = text(r.body(), "refresh_token");
        Session session = sessionsByRefresh.get(refresh);
        if (session == null) {
            Session reused = sessionsByOldRefresh.get(refresh);
            if (reused != null) {
                // A refresh token used twice ends its session.
                revoke(reused);
                throw new ApiError(401, "refresh_token_reused");
            }
            throw new ApiError(401, "session_inactive");
        }
        if (!session.active) throw new ApiError(401, "session_inactive");
        if (!"active".equals(session.user.status)) throw new ApiError(401, "user_inactive");
        if (!"active".equals(session.device.status)) throw new ApiError(401, "device_revoked");
        return json(200, issueTokens(session));
    }

    private Response logout(Request r) {
        Session session = sessionsByRefresh.get(text(r.body(), "refresh_token"));
        if (session != null) revoke(session);
        return json(200, Json.obj("status", "logged_out"));
    }

    private void revoke(Session session) {
        session.active = false;
        sessionsByRefresh.remove(session.refresh);
        accessTokens.values().removeIf(access -> access.session == session);
    }

    private Session auth(Request r) {
        String header = r.header("Authorization");
        if (header == null || !header.startsWith("Bearer ")) throw new ApiError(401, "authentication_required");
        Access access = accessTokens.get(header.substring(7).trim());
        if (access == null) throw new ApiError(401, "invalid_token");
        if (access.expiresAt <= now()) throw new ApiError(401, "token_expired");
        Session session = access.session;
        if (!session.active) throw new ApiError(401, "session_inactive");
        if (!"active".equals(session.user.status)) throw new ApiError(401, "user_inactive");
        if (!"active".equals(session.device.status)) throw new ApiError(401, "device_revoked");
        return session;
    }

    private Response me(Request r) {
        Session session = auth(r);
        // No paid features exist here: the entitlement list is empty.
        return json(200, Json.obj(
                "user", Json.obj("id", session.user.id, "status", session.user.status, "login_name", session.user.loginName),
                "device", deviceJson(session.device),
                "entitlements", new ArrayList<>()));
    }

    private static Map<String, Object> deviceJson(Device device) {
        return Json.obj("id", device.id, "status", device.status, "name", device.name);
    }

    private Response deviceKey(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        if (!"RSA-3072-ANDROID-KEYSTORE".equals(body.get("algorithm"))) throw new ApiError(422, "unsupported_key_algorithm");
        byte[] spki;
        try {
            spki = Base64.getDecoder().decode(text(body, "public_key_spki_base64"));
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
            if (key.getModulus().bitLength() != 3072) throw new ApiError(422, "invalid_public_key");
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw new ApiError(422, "invalid_public_key");
        }
        session.device.publicKeySpki = spki;
        session.device.publicKeySha256 = hex(sha256(spki));
        return json(200, Json.obj("algorithm", "RSA-3072-ANDROID-KEYSTORE",
                "public_key_sha256", session.device.publicKeySha256, "device", deviceJson(session.device)));
    }

    private Response password(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        String current = text(body, "current_password");
        String next = text(body, "new_password");
        if (!MessageDigest.isEqual(session.user.hash, hash(current, session.user.salt)))
            throw new ApiError(403, "invalid_current_password");
        if (next.length() < 6 || next.length() > 256 || next.equals(current)) throw new ApiError(422, "password_invalid");
        session.user.salt = new byte[16];
        random.nextBytes(session.user.salt);
        session.user.hash = hash(next, session.user.salt);
        // Every session of the user ends; the app signs in again.
        for (Session other : new ArrayList<>(sessionsByRefresh.values()))
            if (other.user == session.user) revoke(other);
        return json(200, Json.obj("status", "password_changed"));
    }

    // ---------------------------------------------------------------- profile

    private Map<String, Object> publicProfile(User user, boolean own) {
        Map<String, Object> profile = new LinkedHashMap<>(user.profile);
        if (!own && !Boolean.TRUE.equals(profile.get("show_game_id"))) profile.put("game_id", "");
        profile.put("user_id", user.id);
        return profile;
    }

    private Response presentation(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        String nickname = text(body, "nickname");
        String avatar = text(body, "avatar_id");
        int length = nickname.codePointCount(0, nickname.length());
        if (length < 2 || length > 16 || !nickname.matches("[\\p{IsHan}A-Za-z0-9_]+")) throw new ApiError(422, "nickname_invalid");
        if (!AVATARS.contains(avatar)) throw new ApiError(422, "avatar_invalid");
        List<Object> tags = tags(body, "identity_tags", 8);
        List<Object> custom = tags(body, "custom_identity_tags", 24);
        Map<String, Object> profile = session.user.profile;
        profile.put("nickname", nickname);
        profile.put("avatar_id", avatar);
        profile.put("identity_tags", tags);
        profile.put("custom_identity_tags", custom);
        return json(200, publicProfile(session.user, true));
    }

    private static List<Object> tags(Map<String, Object> body, String key, int max) {
        Object value = body.get(key);
        if (!(value instanceof List) || ((List<?>) value).size() > max) throw new ApiError(422, "tags_invalid");
        List<Object> tags = new ArrayList<>();
        for (Object tag : (List<?>) value) {
            if (!(tag instanceof String) || ((String) tag).trim().isEmpty()
                    || ((String) tag).codePointCount(0, ((String) tag).length()) > 12 || tags.contains(tag))
                throw new ApiError(422, "tags_invalid");
            tags.add(tag);
        }
        return tags;
    }

    private Response gameId(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        String gameId = text(body, "game_id").trim();
        if (gameId.codePointCount(0, gameId.length()) > 64) throw new ApiError(422, "game_id_invalid");
        if (!(body.get("show_game_id") instanceof Boolean)) throw new ApiError(422, "show_game_id_invalid");
        session.user.profile.put("game_id", gameId);
        session.user.profile.put("show_game_id", body.get("show_game_id"));
        return json(200, publicProfile(session.user, true));
    }

    // ---------------------------------------------------------------- season tasks

    private Catalog catalog(String id) {
        if (catalog == null || !catalog.id.equals(id)) throw new ApiError(404, "catalog_not_found");
        return catalog;
    }

    private Response seasonCatalog(Request r) {
        auth(r);
        Catalog found = catalog(r.path.substring("/api/v1/season-tasks/catalogs/".length()));
        return new Response(200, found.bytes, "application/json; charset=utf-8");
    }

    private Map<String, long[]> progressOf(String userId) {
        Map<String, long[]> state = progress.computeIfAbsent(userId, k -> new HashMap<>());
        for (String key : catalog.goals.keySet()) state.putIfAbsent(key, new long[] {0, 0});
        return state;
    }

    private Map<String, Object> progressJson(String userId, Iterable<String> keys) {
        Map<String, long[]> state = progressOf(userId);
        List<Object> list = new ArrayList<>();
        for (String key : keys) {
            String[] goal = catalog.goals.get(key);
            long[] value = state.get(key);
            list.add(Json.obj("task_id", goal[0], "goal_id", goal[1], "completed", value[0] == 1, "revision", value[1]));
        }
        return Json.obj("user_id", userId, "catalog_id", catalog.id, "catalog_revision", catalog.revision, "items", list);
    }

    private Response seasonProgress(Request r) {
        Session session = auth(r);
        catalog(r.query.get("catalog_id"));
        return json(200, progressJson(session.user.id, catalog.goals.keySet()));
    }

    private Response progressOperations(Request r) {
        Session session = auth(r);
        if (r.raw.length > 32_768) throw new ApiError(413, "operation_too_large");
        Map<String, Object> body = r.body();
        catalog(text(body, "catalog_id"));
        if (!catalog.revision.equals(body.get("catalog_revision"))) throw new ApiError(409, "catalog_revision_mismatch");
        String operationId = uuid(body, "operation_id");
        String key = session.user.id + "|" + operationId;
        Object[] earlier = operations.get(key);
        String request = Json.canonical(body);
        if (earlier != null) {
            // A retried operation gets its first answer again.
            if (!earlier[0].equals(request)) throw new ApiError(409, "operation_id_reused");
            return json(200, earlier[1]);
        }
        Object changes = body.get("changes");
        if (!(changes instanceof List) || ((List<?>) changes).isEmpty() || ((List<?>) changes).size() > 64)
            throw new ApiError(422, "invalid_progress_operation");
        Map<String, long[]> state = progressOf(session.user.id);
        List<String> targets = new ArrayList<>();
        boolean conflict = false;
        for (Object change : (List<?>) changes) {
            if (!(change instanceof Map)) throw new ApiError(422, "invalid_progress_operation");
            @SuppressWarnings("unchecked") Map<String, Object> c = (Map<String, Object>) change;
            String goalKey = text(c, "task_id") + "\n" + text(c, "goal_id");
            if (!catalog.goals.containsKey(goalKey)) throw new ApiError(404, "goal_not_found");
            if (targets.contains(goalKey) || !(c.get("completed") instanceof Boolean) || !(c.get("expected_revision") instanceof Long))
                throw new ApiError(422, "invalid_progress_operation");
            targets.add(goalKey);
            if ((Long) c.get("expected_revision") != state.get(goalKey)[1]) conflict = true;
        }
        if (conflict) {
            Map<String, Object> current = progressJson(session.user.id, targets);
            current.put("error", "progress_conflict");
            current.put("operation_id", operationId);
            return json(409, current);
        }
        for (Object change : (List<?>) changes) {
            @SuppressWarnings("unchecked") Map<String, Object> c = (Map<String, Object>) change;
            long[] value = state.get(c.get("task_id") + "\n" + c.get("goal_id"));
            value[0] = Boolean.TRUE.equals(c.get("completed")) ? 1 : 0;
            value[1] = value[1] + 1;
        }
        Map<String, Object> answer = progressJson(session.user.id, targets);
        answer.put("operation_id", operationId);
        operations.put(key, new Object[] {request, answer});
        return json(200, answer);
    }

    // ---------------------------------------------------------------- season chat

    private Conn connection(Session session, Map<String, Object> body, boolean create) {
        String id = uuid(body, "connection_id");
        Conn conn = connections.get(id);
        if (conn != null && !conn.userId.equals(session.user.id)) throw new ApiError(403, "chat_connection_forbidden");
        if (conn == null) {
            if (!create) throw new ApiError(404, "chat_connection_not_found");
            long open = connections.values().stream()
                    .filter(c -> c.userId.equals(session.user.id) && c.alive()).count();
            if (open >= 3) throw new ApiError(429, "chat_connection_limit", 10);
            conn = new Conn();
            conn.id = id;
            conn.userId = session.user.id;
            connections.put(id, conn);
        }
        return conn;
    }

    /** A connection id of this user's, live or ended. */
    private String owned(Session session, Map<String, Object> body) {
        String id = uuid(body, "connection_id");
        Conn conn = connections.get(id);
        if (conn != null && !conn.userId.equals(session.user.id)) throw new ApiError(403, "chat_connection_forbidden");
        return id;
    }

    private String roomOf(Map<String, Object> body) {
        Object room = body.get("room_id");
        if (room == null) return null;
        if (!(room instanceof String) || catalog == null || !catalog.rooms.contains(room)) throw new ApiError(404, "chat_room_not_found");
        return (String) room;
    }

    private Response pulse(Request r) {
        Session session = auth(r);
        String platform = r.query.get("profile_platform");
        if (!"pc".equals(platform) && !"mobile".equals(platform)) throw new ApiError(422, "profile_platform_invalid");
        Map<String, Object> body = r.body();
        if (!body.containsKey("room_id")) throw new ApiError(422, "room_id_required");
        String room = roomOf(body);
        long sequence = number(body, "sequence");
        Conn conn = connection(session, body, true);
        if (sequence < conn.sequence) throw new ApiError(409, "stale_chat_sequence");
        conn.sequence = sequence;
        conn.roomId = room;
        conn.platform = platform;
        conn.lastSeen = now();
        connections.values().removeIf(c -> !c.alive());

        Map<String, User> known = new LinkedHashMap<>();
        List<Object> rooms = new ArrayList<>();
        Map<String, List<String>> members = new LinkedHashMap<>();
        for (Conn c : connections.values()) {
            if (c.roomId == null) continue;
            List<String> users = members.computeIfAbsent(c.roomId, k -> new ArrayList<>());
            if (!users.contains(c.userId)) users.add(c.userId);
        }
        List<Object> participants = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : members.entrySet()) {
            List<Object> list = new ArrayList<>();
            for (String userId : entry.getValue()) {
                User user = usersById.get(userId);
                known.put(userId, user);
                Map<String, Object> member = Json.obj("user_id", userId, "profile", publicProfile(user, userId.equals(session.user.id)));
                list.add(member);
                if (entry.getKey().equals(room)) participants.add(member);
            }
            rooms.add(Json.obj("room_id", entry.getKey(), "count", (long) list.size(), "members", list));
        }
        List<Object> messages = new ArrayList<>();
        if (room != null) {
            for (Map<String, Object> message : roomMessages.getOrDefault(room, new ArrayList<>())) {
                messages.add(message);
                known.put((String) message.get("author_id"), usersById.get(message.get("author_id")));
            }
        }
        List<Object> unread = new ArrayList<>();
        for (Map<String, Object> mention : mentions.getOrDefault(session.user.id, new LinkedHashMap<>()).values()) {
            unread.add(mention);
            known.put((String) mention.get("author_id"), usersById.get(mention.get("author_id")));
        }
        List<Object> profiles = new ArrayList<>();
        for (User user : known.values())
            profiles.add(Json.obj("user_id", user.id, "profile", publicProfile(user, user == session.user)));
        return json(200, Json.obj("connection_id", conn.id, "room_id", room, "sequence", sequence,
                "profiles", profiles, "rooms", rooms, "messages", messages, "mentions", unread,
                "participants", participants));
    }

    private Response chatMessage(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        String clientId = uuid(body, "client_message_id");
        Map<String, Object> earlier = sentMessages.get(session.user.id + "|" + clientId);
        if (earlier != null) return json(200, Json.obj("message", earlier));
        Conn conn = connection(session, body, false);
        String room = roomOf(body);
        if (room == null || !room.equals(conn.roomId) || !conn.alive()) throw new ApiError(409, "chat_room_not_joined");
        String text = text(body, "text");
        int length = text.codePointCount(0, text.length());
        if (text.trim().isEmpty() || length > 500) throw new ApiError(422, "invalid_chat_message");
        Object ids = body.get("mention_ids");
        if (!(ids instanceof List) || ((List<?>) ids).size() > 8) throw new ApiError(422, "invalid_chat_message");
        List<Object> mentioned = new ArrayList<>();
        for (Object id : (List<?>) ids) {
            if (!(id instanceof String) || !usersById.containsKey(id)) throw new ApiError(422, "invalid_mention");
            if (!mentioned.contains(id)) mentioned.add(id);
        }
        Map<String, Object> message = Json.obj("id", UUID.randomUUID().toString(), "room_id", room,
                "author_id", session.user.id, "text", text, "mention_ids", mentioned,
                "sent_at", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        List<Map<String, Object>> list = roomMessages.computeIfAbsent(room, k -> new ArrayList<>());
        list.add(message);
        if (list.size() > 100) list.remove(0);
        sentMessages.put(session.user.id + "|" + clientId, message);
        for (Object id : mentioned) {
            if (id.equals(session.user.id)) continue;
            mentions.computeIfAbsent((String) id, k -> new LinkedHashMap<>()).put((String) message.get("id"),
                    Json.obj("id", message.get("id"), "author_id", session.user.id,
                            "author_name", session.user.profile.get("nickname"),
                            "message", Json.obj("id", message.get("id"), "text", text, "room_id", room,
                                    "sent_at", message.get("sent_at"))));
        }
        return json(201, Json.obj("message", message));
    }

    private Response mentionRead(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        owned(session, body);
        Map<String, Map<String, Object>> mine = mentions.get(session.user.id);
        if (mine == null || mine.remove(uuid(body, "message_id")) == null) throw new ApiError(404, "mention_not_found");
        return json(200, Json.obj("status", "read"));
    }

    private Response disconnect(Request r) {
        Session session = auth(r);
        connections.remove(owned(session, r.body()));
        return json(200, Json.obj("status", "disconnected"));
    }

    // ---------------------------------------------------------------- feedback, news, telemetry

    private Response feedback(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        String submission = uuid(body, "submission_id");
        String message = text(body, "message").trim();
        int length = message.codePointCount(0, message.length());
        if (length < 5 || length > 2000) throw new ApiError(422, "invalid_feedback");
        if (!Arrays.asList("bug", "suggestion", "other").contains(body.get("category"))) throw new ApiError(422, "invalid_category");
        text(body, "client_version");
        Map<String, Object> earlier = feedback.get(session.user.id + "|" + submission);
        if (earlier == null) {
            earlier = Json.obj("id", UUID.randomUUID().toString(), "submission_id", submission, "status", "new",
                    "created_at", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            feedback.put(session.user.id + "|" + submission, earlier);
            System.out.println("feedback " + earlier.get("id") + " from " + session.user.loginName + ": " + message);
        }
        return json(201, earlier);
    }

    private Response announcements(Request r) {
        int limit = 100;
        try {
            if (r.query.containsKey("limit")) limit = Math.max(1, Math.min(100, Integer.parseInt(r.query.get("limit"))));
        } catch (NumberFormatException e) {
            throw new ApiError(422, "limit_invalid");
        }
        List<Map<String, Object>> sorted = new ArrayList<>(announcements);
        sorted.sort((a, b) -> Boolean.TRUE.equals(a.get("pinned")) != Boolean.TRUE.equals(b.get("pinned"))
                ? (Boolean.TRUE.equals(a.get("pinned")) ? -1 : 1)
                : ((String) b.get("published_at")).compareTo((String) a.get("published_at")));
        return json(200, Json.obj("schema_version", 1L, "items", new ArrayList<>(sorted.subList(0, Math.min(limit, sorted.size())))));
    }

    private Response heartbeat(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        long schema = number(body, "schema_version");
        if (schema != 1 && schema != 2) throw new ApiError(422, "unsupported_schema");
        String id = text(body, "heartbeat_id");
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        session.device.lastHeartbeat = now;
        if (body.get("usage_statistics") instanceof Map) {
            // Statistics are on by default (product_default); only an opt-out turns them off.
            session.device.usageConsent = !"user_opt_out".equals(((Map<?, ?>) body.get("usage_statistics")).get("source"));
        }
        return json(200, Json.obj("schema_version", schema, "heartbeat_id", id, "received_at", now.toString(),
                "next_heartbeat_seconds", 60L, "online_until", now.plusSeconds(120).toString()));
    }

    private Response usageBatch(Request r) {
        Session session = auth(r);
        Map<String, Object> body = r.body();
        if (number(body, "schema_version") != 1) throw new ApiError(422, "unsupported_schema");
        String batch = text(body, "batch_id");
        if (!(body.get("segments") instanceof List)) throw new ApiError(422, "segments_invalid");
        // A device that reported the statistics switch off sends no batches.
        if (Boolean.FALSE.equals(session.device.usageConsent)) throw new ApiError(403, "usage_statistics_consent_required");
        Instant received = usageBatches.computeIfAbsent(session.device.id + "|" + batch,
                k -> Instant.now().truncatedTo(ChronoUnit.SECONDS));
        return json(200, Json.obj("schema_version", 1L, "batch_id", batch, "received_at", received.toString(), "status", "accepted"));
    }

    // ---------------------------------------------------------------- market

    private void loadMarket(byte[] economy) {
        // id, name, reference price, slot, ammunition of a weapon, category, unit
        Object[][] builtIn = {
                {"df-tid-257", "资料：军事情报", 280000, null, null, "收集品", "件"},
                {"df-tid-316", "资料：商业文件", 150000, null, null, "收集品", "件"},
                {"df-tid-202", "资料：设计图纸", 200000, null, null, "收集品", "件"},
                {"df-tid-1631", "起舞的女郎挂饰", 120000, null, null, "收集品", "件"},
                {"df-tid-707", "灵眼3_7弹道计算狙击镜", 65000, null, null, "配件", "件"},
                {"df-tid-1028", "AK762弹匣30发（木色）", 12000, null, null, "配件", "件"},
                {"df-tid-9101", "AK-12突击步枪", 68000, "weapon", "df-tid-9131", "武器", "件"},
                {"df-tid-9102", "M1911手枪", 9000, "weapon", "df-tid-9132", "武器", "件"},
                {"df-tid-9111", "轻型战术头盔", 18000, "helmet", null, "头盔", "件"},
                {"df-tid-9112", "重型防护头盔", 52000, "helmet", null, "头盔", "件"},
                {"df-tid-9121", "轻型防弹衣", 24000, "armor", null, "护甲", "件"},
                {"df-tid-9122", "复合防弹衣", 88000, "armor", null, "护甲", "件"},
                {"df-tid-9131", "7.62x39mm PS", 420, "ammo", null, "弹药", "发"},
                {"df-tid-9132", "9x19mm AP6.3", 260, "ammo", null, "弹药", "发"},
                {"df-tid-9141", "CAT止血带", 3500, "medical", null, "药品", "件"},
                {"df-tid-9142", "战地医疗箱", 16000, "medical", null, "药品", "件"},
                // Known to the crafting reference site only, by its own object ids: the price feed lacks them.
                {"yunmaku-object:13110000057", "3_7可调倍率狙击镜", 38000, null, null, "配件", "件"},
                {"yunmaku-object:13110000070", "6_12神射手变倍狙击镜", 62000, null, null, "配件", "件"},
        };
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        if (economy != null) {
            // The economy catalogue's priced items (df-tid ids) trade here too.
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = (Map<String, Object>) Json.parse(new String(economy, StandardCharsets.UTF_8));
            for (Object value : (List<?>) parsed.get("items")) {
                Map<?, ?> entry = (Map<?, ?>) value;
                String id = (String) entry.get("id");
                long grade = entry.get("grade") instanceof Long ? (Long) entry.get("grade") : 1;
                if (id.matches("df-tid-[1-9][0-9]*") && ids.add(id) && names.add((String) entry.get("name")))
                    items.add(new Item(id, (String) entry.get("name"), 2000L * (grade + 1) * (grade + 1), null, null,
                            (String) entry.get("category"), (String) entry.get("unit")));
            }
        }
        for (Object[] row : builtIn) {
            if (ids.add((String) row[0]) && names.add((String) row[1]))
                items.add(new Item((String) row[0], (String) row[1], (Integer) row[2], (String) row[3], (String) row[4],
                        (String) row[5], (String) row[6]));
        }
        // Hourly snapshots of the last 30 days; later ones are taken as the hours pass.
        long start = Instant.now().truncatedTo(ChronoUnit.HOURS).toEpochMilli() - (HISTORY_DAYS * 24L - 1) * HOUR_MS;
        takeSnapshot(Instant.ofEpochMilli(start));
        catchUp();
    }

    private void takeSnapshot(Instant at) {
        Snapshot last = snapshots.isEmpty() ? null : snapshots.get(snapshots.size() - 1);
        Snapshot snapshot = new Snapshot();
        snapshot.id = UUID.randomUUID().toString();
        snapshot.revision = last == null ? 1000 : last.revision + 1;
        snapshot.at = at;
        snapshot.prices = new long[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            double previous = last == null ? item.reference : last.prices[i];
            // A random walk of about 1 % an hour that drifts back towards the reference price.
            double next = previous + (item.reference - previous) * 0.05 + previous * item.random.nextGaussian() * 0.01;
            next = Math.max(item.reference * 0.5, Math.min(item.reference * 2.0, next));
            snapshot.prices[i] = Math.max(1, Math.round(next));
        }
        snapshots.add(snapshot);
        while (snapshots.size() > HISTORY_DAYS * 24) snapshots.remove(0);
    }

    private void catchUp() {
        Instant hour = Instant.now().truncatedTo(ChronoUnit.HOURS);
        while (snapshots.get(snapshots.size() - 1).at.isBefore(hour))
            takeSnapshot(snapshots.get(snapshots.size() - 1).at.plus(1, ChronoUnit.HOURS));
    }

    private Item item(String id) {
        for (Item item : items) if (item.id.equals(id)) return item;
        return null;
    }

    private long price(Snapshot snapshot, Item item) {
        return snapshot.prices[items.indexOf(item)];
    }

    private byte[] generatedEconomyCatalog() {
        List<Object> list = new ArrayList<>();
        for (Item item : items)
            list.add(Json.obj("id", item.id, "name", item.name, "category", item.category, "unit", item.unit,
                    "grade", 3L, "external_id", null));
        return Json.write(Json.obj("schema_version", 1L, "rules_version", "replacement-1", "items", list,
                "recipes", new ArrayList<>())).getBytes(StandardCharsets.UTF_8);
    }

    private Response history(Request r) {
        auth(r);
        catchUp();
        String id = r.query.getOrDefault("stable_item_id", "");
        Item item = item(id);
        if (item == null) throw new ApiError(404, "item_not_found");
        Map<String, Duration> ranges = Map.of("24h", Duration.ofHours(24), "72h", Duration.ofHours(72),
                "7d", Duration.ofDays(7), "30d", Duration.ofDays(30));
        Duration range = ranges.get(r.query.getOrDefault("range", ""));
        if (range == null) throw new ApiError(422, "invalid_history_query");
        int limit;
        Instant to;
        try {
            limit = Integer.parseInt(r.query.getOrDefault("limit", "500"));
            to = r.query.containsKey("end_at") ? Instant.parse(r.query.get("end_at")) : Instant.now();
        } catch (RuntimeException e) {
            throw new ApiError(422, "invalid_history_query");
        }
        if (limit < 1 || limit > 1000) throw new ApiError(422, "invalid_history_query");
        to = to.truncatedTo(ChronoUnit.SECONDS);
        Instant from = to.minus(range);
        Snapshot anchor = null;
        for (Snapshot snapshot : snapshots) if (!snapshot.at.isAfter(to)) anchor = snapshot;
        int offset = 0;
        String cursor = r.query.get("cursor");
        if (cursor != null) {
            String[] parts = cursor.split("-");
            if (parts.length != 3 || anchor == null || !parts[1].equals(String.valueOf(anchor.revision))
                    || !parts[2].equals(String.valueOf(to.getEpochSecond())))
                throw new ApiError(422, "invalid_history_cursor");
            offset = Integer.parseInt(parts[0]);
        }
        List<Object> points = new ArrayList<>();
        Snapshot latest = snapshots.get(snapshots.size() - 1);
        int index = 0;
        boolean more = false;
        for (Snapshot snapshot : snapshots) {
            if (snapshot.at.isBefore(from) || !snapshot.at.isBefore(to) || snapshot.revision > anchor.revision) continue;
            if (index++ < offset) continue;
            if (points.size() == limit) {
                more = true;
                break;
            }
            points.add(Json.obj("stable_item_id", item.id, "usable_as_current_quote", false,
                    "observed_at", snapshot.at.toString(), "expires_at", snapshot.at.plusSeconds(86400).toString(),
                    "sale_price", price(snapshot, item), "revision", snapshot.revision,
                    "source_id", "internal-market-screen-v1", "source_kind", "first_party_collector",
                    "snapshot_id", snapshot.id, "snapshot_status", snapshot == latest ? "published" : "superseded"));
        }
        Instant earliest = snapshots.get(0).at;
        boolean truncated = earliest.isAfter(from);
        List<Object> gaps = new ArrayList<>();
        if (truncated && earliest.isBefore(to))
            gaps.add(Json.obj("from_at", from.toString(), "to_at", earliest.toString(), "reason", "retention"));
        return json(200, Json.obj("schema_version", 1L, "historical_only", true, "channel", "internal",
                "stable_item_id", item.id, "standard_name", item.name,
                "requested_from", from.toString(), "requested_to", to.toString(),
                "anchor_revision", anchor == null ? null : anchor.revision,
                "has_more", more, "next_cursor", more ? (offset + points.size()) + "-" + anchor.revision + "-" + to.getEpochSecond() : null,
                "retention_truncated", truncated, "snapshot_retention_days", (long) HISTORY_DAYS,
                "count", (long) points.size(), "points", points, "gaps", gaps));
    }

    private Response loadouts(Request r) {
        auth(r);
        catchUp();
        Map<String, Long> thresholds = Map.of("0", 110000L, "1", 180000L, "2", 550000L, "3", 600000L, "5", 780000L);
        String lv = r.query.getOrDefault("lv", "");
        Long threshold = thresholds.get(lv);
        if (threshold == null) throw new ApiError(422, "invalid_tier");
        Snapshot now = snapshots.get(snapshots.size() - 1);
        Snapshot before = snapshots.size() > 1 ? snapshots.get(snapshots.size() - 2) : now;
        List<Object> groups = new ArrayList<>();
        Item medical = null;
        for (Item item : items) if ("medical".equals(item.slot) && (medical == null || item.reference < medical.reference)) medical = item;
        for (Item weapon : items) {
            if (!"weapon".equals(weapon.slot) || item(weapon.ammo) == null) continue;
            Item ammo = item(weapon.ammo);
            List<Map<String, Object>> candidates = new ArrayList<>();
            for (Item helmet : items) {
                if (!"helmet".equals(helmet.slot)) continue;
                for (Item armor : items) {
                    if (!"armor".equals(armor.slot)) continue;
                    long base = weapon.reference + helmet.reference + armor.reference + (medical == null ? 0 : 2 * medical.reference);
                    long rounds = Math.max(60, (threshold - base + ammo.reference - 1) / ammo.reference);
                    List<Object> parts = new ArrayList<>();
                    long readiness = 0;
                    long cost = 0;
                    Object[][] chosen = {{weapon, 1L}, {helmet, 1L}, {armor, 1L}, {ammo, rounds}, {medical, 2L}};
                    for (Object[] pick : chosen) {
                        Item part = (Item) pick[0];
                        if (part == null) continue;
                        long quantity = (Long) pick[1];
                        long price = price(now, part);
                        readiness += part.reference * quantity;
                        cost += price * quantity;
                        parts.add(Json.obj("id", part.id, "name", part.name, "slot", part.slot, "quantity", quantity,
                                "price", price, "price_delta", price - price(before, part), "acquisition", "market"));
                    }
                    candidates.add(Json.obj("id", "plan-" + weapon.id + "-" + helmet.id + "-" + armor.id,
                            "name", helmet.name + " + " + armor.name, "total_readiness", readiness,
                            "total_cost", cost, "items", parts));
                }
            }
            candidates.sort((a, b) -> Long.compare((Long) a.get("total_cost"), (Long) b.get("total_cost")));
            groups.add(Json.obj("name", weapon.name, "candidates", candidates));
        }
        Instant fetched = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return json(200, Json.obj("schema_version", 1L, "lv", Long.parseLong(lv), "batch_id", now.id,
                "cache_state", "fresh", "fetched_at", fetched.toString(), "upstream_at", now.at.toString(),
                "expires_at", now.at.plus(1, ChronoUnit.HOURS).toString(), "groups", groups));
    }

    private Feed feed() throws Exception {
        catchUp();
        Snapshot snapshot = snapshots.get(snapshots.size() - 1);
        if (feed != null && feed.revision == snapshot.revision) return feed;
        List<Object> list = new ArrayList<>();
        String observed = snapshot.at.toString();
        String expires = snapshot.at.plusSeconds(86400).toString();
        for (Item item : items)
            if (item.id.startsWith("df-tid-")) list.add(Json.obj("stable_item_id", item.id, "standard_name", item.name, "sale_price", price(snapshot, item),
                    "observed_at", observed, "expires_at", expires,
                    "source_id", "internal-market-screen-v1", "source_kind", "first_party_collector"));
        byte[] json = Json.write(Json.obj("schema_version", 3L, "package_type", "full", "channel", "internal",
                "revision", snapshot.revision, "generated_at", observed, "items", list)).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(json);
        }
        Feed next = new Feed();
        next.revision = snapshot.revision;
        next.versionId = snapshot.id;
        next.gzip = gz.toByteArray();
        Map<String, Object> manifest = Json.obj("schema_version", 3L, "artifact_type", "price_delivery",
                "version_id", snapshot.id, "channel", "internal", "revision", snapshot.revision,
                "generated_at", observed, "earliest_expires_at", expires, "latest_expires_at", expires,
                "item_count", (long) list.size(),
                "full", Json.obj("package_type", "full",
                        "download_url", "/api/v1/prices/snapshots/" + snapshot.id + "/packages/v3/full",
                        "content_type", "application/gzip", "compression", "gzip",
                        "size_bytes", (long) next.gzip.length, "sha256", hex(sha256(next.gzip))),
                "delta", null);
        byte[] canonical = Json.canonical(manifest).getBytes(StandardCharsets.UTF_8);
        // Signed with this server's own key: the app trusts only the maker's key and rejects it.
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(feedKey.getPrivate());
        signer.update(canonical);
        next.etag = "\"" + hex(sha256(canonical)) + "\"";
        next.body = Json.write(Json.obj("state", "fresh", "notice", "", "manifest", manifest,
                "signature", Json.obj("algorithm", "Ed25519", "key_id", FEED_KEY_ID,
                        "signature_base64", Base64.getEncoder().encodeToString(signer.sign()))))
                .getBytes(StandardCharsets.UTF_8);
        feed = next;
        return feed;
    }

    private Response sync(Request r) {
        Feed current;
        try {
            current = feed();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Response response;
        if (current.etag.equals(r.header("If-None-Match"))) {
            response = new Response(304, null, "application/json");
        } else {
            response = new Response(200, current.body, "application/json");
        }
        response.headers.put("ETag", current.etag);
        return response;
    }

    private Response pricePackage(Request r) {
        try {
            feed();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (!r.path.equals("/api/v1/prices/snapshots/" + feed.versionId + "/packages/v3/full")) throw new ApiError(404, "snapshot_not_found");
        return new Response(200, feed.gzip, "application/gzip");
    }

    // ---------------------------------------------------------------- crafting reference site

    private Response crafting(Request r) {
        if (!r.method.equals("GET") || !r.path.equals("/crafting")) return html(404, "<p>未找到页面</p>");
        catchUp();
        String name = r.query.getOrDefault("q", "").trim();
        Item found = null;
        for (Item item : items) if (item.name.equals(name)) found = item;
        if (found == null) return html(404, "<p class=\"empty\">没有找到“" + escape(name) + "”的制造参考。</p>");
        Snapshot snapshot = snapshots.get(snapshots.size() - 1);
        long price = price(snapshot, found);
        String objectId = found.id.replaceAll(".*[-:]", "");
        return html(200, "<article class=\"crafting-reference\" data-object-id=\"" + objectId + "\" data-name=\"" + escape(found.name) + "\">\n"
                + "<h1>" + escape(found.name) + "</h1>\n"
                + "<p class=\"price\" data-amount=\"" + price + "\" data-unit=\"" + escape(found.unit) + "\" data-currency=\"哈夫币\">参考价 "
                + price + " 哈夫币/" + escape(found.unit) + "</p>\n"
                + "<p class=\"window\">有效期 <time class=\"valid-from\" datetime=\"" + snapshot.at + "\">" + snapshot.at + "</time> 至 "
                + "<time class=\"valid-until\" datetime=\"" + snapshot.at.plus(1, ChronoUnit.HOURS) + "\">"
                + snapshot.at.plus(1, ChronoUnit.HOURS) + "</time></p>\n</article>");
    }

    private static Response html(int status, String body) {
        String page = "<!doctype html>\n<html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><title>制造参考</title></head><body>\n"
                + body + "\n</body></html>\n";
        return new Response(status, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Wall time read through java.time: under Robolectric, System.currentTimeMillis() in loaded
     * classes is the test's paused clock.
     */
    private static long now() {
        return Instant.now().toEpochMilli();
    }

    private String token() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 20000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    private static String text(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (!(value instanceof String)) throw new ApiError(422, key + "_invalid");
        return (String) value;
    }

    private static long number(Map<String, Object> body, String key) {
        Object value = body.get(key);
        if (!(value instanceof Long)) throw new ApiError(422, key + "_invalid");
        return (Long) value;
    }

    private static String uuid(Map<String, Object> body, String key) {
        String value = text(body, key);
        try {
            if (UUID.fromString(value).toString().equals(value)) return value;
        } catch (IllegalArgumentException ignored) {
            // reported below
        }
        throw new ApiError(422, key + "_invalid");
    }

    /** The app's asset: on the classpath (as assets/… or …), else under -Dserver.assets or src/main/assets. */
    private static byte[] asset(String name) throws IOException {
        for (String path : new String[] {"assets/" + name, name}) {
            try (InputStream in = ReplacementServer.class.getClassLoader().getResourceAsStream(path)) {
                if (in != null) return in.readAllBytes();
            }
        }
        File file = new File(System.getProperty("server.assets", "src/main/assets"), name);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    // ---------------------------------------------------------------- state types

    private static final class User {
        String id;
        String loginName;
        byte[] salt;
        byte[] hash;
        String status = "active";
        Map<String, Object> profile;
    }

    private static final class Device {
        String id;
        String userId;
        String installationId;
        String name;
        String status = "active";
        byte[] publicKeySpki;
        String publicKeySha256;
        Instant lastHeartbeat;
        Boolean usageConsent;
    }

    private static final class Session {
        String id;
        User user;
        Device device;
        String refresh;
        boolean active = true;
    }

    private static final class Access {
        final Session session;
        final long expiresAt;

        Access(Session session, long expiresAt) {
            this.session = session;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Conn {
        String id;
        String userId;
        String roomId;
        String platform;
        long sequence;
        long lastSeen;

        boolean alive() {
            return now() - lastSeen < 15_000L;
        }
    }

    private static final class Item {
        final String id;
        final String name;
        final long reference;
        final String slot;
        final String ammo;
        final String category;
        final String unit;
        final Random random;

        Item(String id, String name, long reference, String slot, String ammo, String category, String unit) {
            this.id = id;
            this.name = name;
            this.reference = reference;
            this.slot = slot;
            this.ammo = ammo;
            this.category = category;
            this.unit = unit;
            this.random = new Random(id.hashCode());
        }
    }

    private static final class Snapshot {
        String id;
        long revision;
        Instant at;
        long[] prices;
    }

    private static final class Feed {
        long revision;
        String versionId;
        String etag;
        byte[] body;
        byte[] gzip;
    }

    /** The season catalogue: the app's asset, its goals (task_id + "\n" + goal_id) and rooms. */
    private static final class Catalog {
        final byte[] bytes;
        final String id;
        final Object revision;
        final Map<String, String[]> goals = new LinkedHashMap<>();
        final Set<String> rooms = new HashSet<>();

        Catalog(byte[] bytes) {
            this.bytes = bytes;
            Map<?, ?> root = (Map<?, ?>) Json.parse(new String(bytes, StandardCharsets.UTF_8));
            id = (String) root.get("catalog_id");
            revision = root.get("catalog_revision");
            for (Object task : (List<?>) root.get("tasks")) {
                Map<?, ?> t = (Map<?, ?>) task;
                for (Object goal : (List<?>) t.get("goals")) {
                    String goalId = (String) ((Map<?, ?>) goal).get("goal_id");
                    goals.put(t.get("task_id") + "\n" + goalId, new String[] {(String) t.get("task_id"), goalId});
                }
                if (t.get("rooms") instanceof Map)
                    for (Object room : ((Map<?, ?>) t.get("rooms")).values()) rooms.add((String) room);
            }
        }
    }

    private static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] raw;
        private final HttpExchange exchange;
        private Map<String, Object> body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? API_HOST : hostHeader.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (out.size() + read > 262_144) throw new ApiError(413, "payload_too_large");
                    out.write(buffer, 0, read);
                }
            }
            raw = out.toByteArray();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> body() {
            if (body == null) {
                Object parsed;
                try {
                    parsed = Json.parse(new String(raw, StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    throw new ApiError(400, "invalid_json");
                }
                if (!(parsed instanceof Map)) throw new ApiError(400, "invalid_json");
                body = (Map<String, Object>) parsed;
            }
            return body;
        }
    }

    private static final class Response {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        final int retryAfter;

        ApiError(int status, String code) {
            this(status, code, 0);
        }

        ApiError(int status, String code, int retryAfter) {
            super(code, null, false, false);
            this.status = status;
            this.code = code;
            this.retryAfter = retryAfter;
        }
    }
}
