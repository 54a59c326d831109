package io.github.jalrovia.manas_cosmetics.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-wide settings read from {@code settings.json} in the config root: the player-data
 * backend, MySQL connection details, network sync, pet settings and the webstore link.
 *
 * <p>The file is generated with defaults on first run and never overwritten, so server
 * owners can edit it by hand.
 */
public final class ManasCosmeticsConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("manas_cosmetics");

    /** Store player data as NBT files. */
    public static final String BACKEND_NBT = "nbt";
    /** Share unlocks/settings across servers via a MySQL/MariaDB database. */
    public static final String BACKEND_MYSQL = "mysql";

    /** Default prefix for the MySQL tables, so they can share a database with other mods/plugins. */
    public static final String DEFAULT_MYSQL_TABLE_PREFIX = "manas_cosmetics_";

    private final String playerDataBackend;
    private final MysqlConfig mysql;
    private final NetworkSyncConfig networkSync;
    private final PetConfig pets;
    private final String storeUrl;

    private ManasCosmeticsConfig(String playerDataBackend, MysqlConfig mysql, NetworkSyncConfig networkSync,
                                 PetConfig pets, String storeUrl) {
        this.playerDataBackend = playerDataBackend;
        this.mysql = mysql;
        this.networkSync = networkSync;
        this.pets = pets;
        this.storeUrl = storeUrl;
    }

    /** Webstore URL, or empty when unset. */
    public String storeUrl() {
        // Never null: a missing, blank or rejected store_url all give "".
        return storeUrl;
    }

    /** The resolved player-data backend id ({@link #BACKEND_NBT}, {@link #BACKEND_MYSQL}). */
    public String playerDataBackend() {
        return playerDataBackend;
    }

    /** MySQL/MariaDB connection settings (only used when the backend is {@link #BACKEND_MYSQL}). */
    public MysqlConfig mysql() {
        return mysql;
    }

    /** Cross-server change-notification settings (meaningful only on {@link #BACKEND_MYSQL}). */
    public NetworkSyncConfig networkSync() {
        return networkSync;
    }

    /** Cosmetic-pet settings (see {@link PetConfig}). */
    public PetConfig pets() {
        return pets;
    }

    /**
     * MySQL/MariaDB connection details. Only consulted when {@code player_data_backend} is
     * {@code "mysql"}.
     */
    public record MysqlConfig(String host, int port, String database, String username, String password,
                              String tablePrefix, int poolSize, String properties) {
        public MysqlConfig {
            if (host == null || host.isBlank()) host = "127.0.0.1";
            // Out-of-range ports, e.g. 0 or 70000, become 3306.
            if (port <= 0 || port > 65535) port = 3306;
            if (database == null || database.isBlank()) database = "minecraft";
            // Null username and password are replaced, but an empty string is kept as given.
            // Likewise an empty tablePrefix stays empty, which gives unprefixed table names.
            if (username == null) username = "root";
            if (password == null) password = "";
            if (tablePrefix == null) tablePrefix = DEFAULT_MYSQL_TABLE_PREFIX;
            // A zero or negative pool size becomes 10.
            if (poolSize <= 0) poolSize = 10;
            // A null properties becomes "", not the options in defaults(), so an explicit null
            // drops them.
            if (properties == null) properties = "";
        }

        static MysqlConfig defaults() {
            return new MysqlConfig("127.0.0.1", 3306, "minecraft", "root", "",
                    DEFAULT_MYSQL_TABLE_PREFIX, 10, "useUnicode=true&characterEncoding=utf8");
        }
    }

    /**
     * Cross-server sync over MySQL. When enabled (and the backend is {@code mysql}), each
     * server polls the shared database for changes made by other servers and re-syncs the
     * affected player live.
     *
     * @param enabled             turn on cross-server change notification
     * @param pollIntervalSeconds how often each server checks for remote changes (seconds)
     * @param serverId            this server's id on the network ({@code "auto"} = a fresh random id per boot)
     */
    public record NetworkSyncConfig(boolean enabled, int pollIntervalSeconds, String serverId) {
        public NetworkSyncConfig {
            // A zero or negative interval becomes 5 seconds, and a null or blank id becomes
            // "auto".
            if (pollIntervalSeconds <= 0) pollIntervalSeconds = 5;
            if (serverId == null || serverId.isBlank()) serverId = "auto";
        }

        static NetworkSyncConfig defaults() {
            return new NetworkSyncConfig(false, 5, "auto");
        }
    }

    /**
     * Server-wide settings for the cosmetic pet.
     *
     * @param disabledSpawnDimensions dimension ids (e.g. {@code "minecraft:the_nether"}) where the pet
     *                                will not spawn or follow; it despawns on entry and resumes on exit
     */
    public record PetConfig(List<String> disabledSpawnDimensions) {
        public PetConfig {
            // List.copyOf takes an unmodifiable copy, so later changes to the caller's list do not
            // reach the record. It throws NullPointerException on a null element.
            disabledSpawnDimensions = disabledSpawnDimensions == null ? Collections.emptyList()
                    : List.copyOf(disabledSpawnDimensions);
        }

        static PetConfig defaults() {
            return new PetConfig(Collections.emptyList());
        }
    }

    /**
     * Load {@code settings.json} from {@code configRoot}, writing default values if the file
     * doesn't exist. Unknown keys are ignored; missing keys fall back to defaults.
     */
    public static ManasCosmeticsConfig loadOrCreate(Path configRoot) {
        Path file = configRoot.resolve("settings.json");
        // On first run the defaults are returned even if writing them fails. The file is then
        // still missing, so the write is retried on the next load.
        if (!Files.exists(file)) {
            ManasCosmeticsConfig defaults = new ManasCosmeticsConfig(BACKEND_NBT, MysqlConfig.defaults(),
                    NetworkSyncConfig.defaults(), PetConfig.defaults(), "");
            try {
                // The config root may not exist yet on first run; createDirectories does nothing
                // if it already does.
                Files.createDirectories(configRoot);
                Files.writeString(file, defaults.toJson(), StandardCharsets.UTF_8);
                LOGGER.info("[manas_cosmetics] Wrote default settings.json");
            } catch (IOException e) {
                LOGGER.error("[manas_cosmetics] Failed to write default settings.json", e);
            }
            return defaults;
        }

        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // JsonParser.parseString reads leniently, which is what lets the // comment lines in
            // the generated file through. A root that is not an object throws and lands in the
            // catch below.
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // Lowercased with Locale.ROOT so "MySQL" matches in every locale. A non-primitive
            // value such as an object throws and sends the whole file to defaults.
            String backend = obj.has("player_data_backend") ? obj.get("player_data_backend").getAsString().toLowerCase(Locale.ROOT) : BACKEND_NBT;
            // The sqlite backend was removed; migrate existing configs to the nbt backend
            // with a warning.
            if (backend.equals("sqlite")) {
                LOGGER.warn("[manas_cosmetics] The 'sqlite' player-data backend has been removed; using '{}'. "
                        + "Set player_data_backend to 'nbt' or 'mysql' to silence this.", BACKEND_NBT);
                backend = BACKEND_NBT;
            } else if (!backend.equals(BACKEND_NBT) && !backend.equals(BACKEND_MYSQL)) {
                LOGGER.warn("[manas_cosmetics] Unknown player_data_backend '{}', using '{}'", backend, BACKEND_NBT);
                backend = BACKEND_NBT;
            }
            return new ManasCosmeticsConfig(backend, parseMysql(obj), parseNetworkSync(obj), parsePets(obj), parseStoreUrl(obj));
        } catch (Exception e) {
            LOGGER.error("[manas_cosmetics] Failed to read settings.json, using defaults", e);
            return new ManasCosmeticsConfig(BACKEND_NBT, MysqlConfig.defaults(), NetworkSyncConfig.defaults(), PetConfig.defaults(), "");
        }
    }

    /** Read the optional {@code "store_url"} webstore link. Invalid or missing values yield empty. */
    private static String parseStoreUrl(JsonObject root) {
        // A non-primitive store_url, such as an object, is ignored without a warning; only strings
        // are checked and warned about.
        if (root.has("store_url") && root.get("store_url").isJsonPrimitive()) {
            String url = root.get("store_url").getAsString().trim();
            if (url.isEmpty()) {
                return "";
            }
            // A rejected link is dropped with a warning instead of failing the whole file.
            if (!StoreUrl.isValid(url)) {
                LOGGER.warn("[manas_cosmetics] Ignoring store_url '{}': it must be an https:// link with no spaces.", url);
                return "";
            }
            return url;
        }
        return "";
    }

    /** Read the optional {@code "mysql": {...}} block, falling back to defaults for any missing key. */
    private static MysqlConfig parseMysql(JsonObject root) {
        MysqlConfig def = MysqlConfig.defaults();
        // A "mysql" value that isn't an object falls back to defaults without a warning. Keys that
        // are present pass through the record's constructor, so "port": 0 still ends up 3306. A
        // given "properties" replaces the default options entirely.
        if (root.has("mysql") && root.get("mysql").isJsonObject()) {
            JsonObject o = root.getAsJsonObject("mysql");
            return new MysqlConfig(
                    o.has("host") ? o.get("host").getAsString() : def.host(),
                    o.has("port") ? o.get("port").getAsInt() : def.port(),
                    o.has("database") ? o.get("database").getAsString() : def.database(),
                    o.has("username") ? o.get("username").getAsString() : def.username(),
                    o.has("password") ? o.get("password").getAsString() : def.password(),
                    o.has("table_prefix") ? o.get("table_prefix").getAsString() : def.tablePrefix(),
                    o.has("pool_size") ? o.get("pool_size").getAsInt() : def.poolSize(),
                    o.has("properties") ? o.get("properties").getAsString() : def.properties());
        }
        return def;
    }

    /** Read the optional {@code "pets"} block, falling back to defaults if absent. */
    private static PetConfig parsePets(JsonObject root) {
        PetConfig def = PetConfig.defaults();
        if (!root.has("pets") || !root.get("pets").isJsonObject()) {
            return def;
        }
        JsonObject o = root.getAsJsonObject("pets");
        // A missing or non-array disabled_dimensions gives an empty list. Only primitives are
        // kept, so nested arrays, objects and JSON null entries are skipped. A number is kept in
        // its string form, e.g. 7 becomes "7".
        if (o.has("disabled_dimensions") && o.get("disabled_dimensions").isJsonArray()) {
            JsonArray arr = o.getAsJsonArray("disabled_dimensions");
            List<String> disabled = new ArrayList<>();
            for (JsonElement element : arr) {
                if (element.isJsonPrimitive()) {
                    disabled.add(element.getAsString());
                }
            }
            return new PetConfig(disabled);
        }
        return def;
    }

    /** Read the optional {@code "network_sync": {...}} block, falling back to defaults. */
    private static NetworkSyncConfig parseNetworkSync(JsonObject root) {
        NetworkSyncConfig def = NetworkSyncConfig.defaults();
        if (root.has("network_sync") && root.get("network_sync").isJsonObject()) {
            JsonObject o = root.getAsJsonObject("network_sync");
            // Values go through the record's constructor, so "poll_interval_seconds": 0 becomes 5.
            return new NetworkSyncConfig(
                    o.has("enabled") ? o.get("enabled").getAsBoolean() : def.enabled(),
                    o.has("poll_interval_seconds") ? o.get("poll_interval_seconds").getAsInt() : def.pollIntervalSeconds(),
                    o.has("server_id") ? o.get("server_id").getAsString() : def.serverId());
        }
        return def;
    }

    /**
     * Built by hand rather than through Gson so the output can carry // comment lines, which only
     * a lenient parser accepts. Called only for the first-run defaults.
     */
    private String toJson() {
        MysqlConfig my = mysql;
        NetworkSyncConfig ns = networkSync;
        PetConfig pt = pets;
        return "// ==========================================================================\n"
                + "//  Manas Cosmetics - server settings\n"
                + "// --------------------------------------------------------------------------\n"
                + "//  Generated with defaults on first run and never overwritten, so your edits\n"
                + "//  stick across restarts. Edit it with the server stopped, then start up to\n"
                + "//  apply changes.\n"
                + "//\n"
                + "//  Lines starting with // are comments - keep, edit or delete them freely;\n"
                + "//  the mod ignores them. Everything else is normal JSON, so keep the quotes,\n"
                + "//  colons and commas intact. If the file ever fails to parse, the mod logs a\n"
                + "//  warning and falls back to these defaults.\n"
                + "// ==========================================================================\n"
                + "{\n"
                + "\n"
                + "  // Where player cosmetic data is stored.\n"
                + "  //   \"nbt\"   - (default) one file per player in this folder. Best for a\n"
                + "  //             single server; cannot be shared across a network.\n"
                + "  //   \"mysql\" - shared remote database; use when several servers must share\n"
                + "  //             one set of unlocks; see the \"mysql\" block below.\n"
                + "  //             Required for \"network_sync\".\n"
                + "  \"player_data_backend\": \"" + playerDataBackend + "\",\n"
                + "\n"
                + "  // Connection details for the shared MySQL/MariaDB backend.\n"
                + "  // ONLY used when \"player_data_backend\" is \"mysql\"; ignored otherwise.\n"
                + "  \"mysql\": {\n"
                + "    // Database host/IP and port (MySQL/MariaDB default port is 3306).\n"
                + "    \"host\": \"" + jsonEscape(my.host()) + "\",\n"
                + "    \"port\": " + my.port() + ",\n"
                + "    // Schema name - must already exist; the mod creates its own tables in it.\n"
                + "    \"database\": \"" + jsonEscape(my.database()) + "\",\n"
                + "    // Login for the database user.\n"
                + "    \"username\": \"" + jsonEscape(my.username()) + "\",\n"
                + "    \"password\": \"" + jsonEscape(my.password()) + "\",\n"
                + "    // Table-name prefix so this DB can be shared with other plugins/mods.\n"
                + "    \"table_prefix\": \"" + jsonEscape(my.tablePrefix()) + "\",\n"
                + "    // Max pooled DB connections (HikariCP). Raise only for very busy servers.\n"
                + "    \"pool_size\": " + my.poolSize() + ",\n"
                + "    // Extra JDBC URL options, appended as-is. Leave as default unless needed.\n"
                + "    \"properties\": \"" + jsonEscape(my.properties()) + "\"\n"
                + "  },\n"
                + "\n"
                + "  // Cross-server sync: each server polls the shared DB for changes made\n"
                + "  // elsewhere (an unlock, a kit grant, ...) and re-syncs the affected\n"
                + "  // player live. NO effect unless \"player_data_backend\" is \"mysql\".\n"
                + "  \"network_sync\": {\n"
                + "    // Turn cross-server sync on. Leave false on a single server.\n"
                + "    \"enabled\": " + ns.enabled() + ",\n"
                + "    // How often (seconds) to poll other servers for changes.\n"
                + "    \"poll_interval_seconds\": " + ns.pollIntervalSeconds() + ",\n"
                + "    // This server's id on the network. \"auto\" = fresh random id each boot\n"
                + "    // (recommended). A fixed id must be unique per server, or servers will\n"
                + "    // ignore each other's changes.\n"
                + "    \"server_id\": \"" + jsonEscape(ns.serverId()) + "\"\n"
                + "  },\n"
                + "\n"
                + "  // Cosmetic-pet settings.\n"
                + "  \"pets\": {\n"
                + "    // Dimensions the cosmetic pet will not spawn or follow its owner into,\n"
                + "    // e.g. [\"minecraft:the_nether\", \"minecraft:the_end\"]. A player who\n"
                + "    // enters one of these with a pet equipped has it despawned until they\n"
                + "    // leave; it resummons automatically. Leave empty to allow every dimension.\n"
                + "    \"disabled_dimensions\": [" + jsonStringArray(pt.disabledSpawnDimensions()) + "]\n"
                + "  },\n"
                + "\n"
                + "  // Webstore link (Tebex or similar). When set, the wardrobe shows a Store button\n"
                + "  // that opens it. Leave empty to hide the button. Must start with https://.\n"
                + "  \"store_url\": \"" + jsonEscape(storeUrl) + "\"\n"
                + "}\n";
    }

    /** Render a JSON array of strings inline, e.g. {@code "a", "b"}. Empty string for an empty list. */
    private static String jsonStringArray(List<String> values) {
        // The caller adds the brackets, so an empty list renders as [].
        if (values.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append('"').append(jsonEscape(values.get(i))).append('"');
        }
        return sb.toString();
    }

    /** Escape a value for embedding in a JSON string literal (quotes and backslashes). */
    private static String jsonEscape(String s) {
        // A null renders as an empty string literal. Only backslashes and quotes are escaped.
        if (s == null) return "";
        // Backslashes must be doubled before quotes are escaped. In the other order the backslash
        // added for a quote would be doubled again, so " would become \\" instead of \".
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
