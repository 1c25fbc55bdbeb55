package xyz.obvodex.marketplace;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.Console;
import xyz.obvodex.marketplace.database.DatabaseManager;

/**
 * Starts the stand-in server with the plugin in a folder of its own and drives it with console
 * lines, as a user of the README's start command does. Each test class runs in a JVM of its own.
 */
abstract class ServerTest {
    static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/?useSSL=false&allowPublicKeyRetrieval=true&allowMultiQueries=true";
    static Path dir;
    static Console console;
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private static int read;

    static void start(String config, String... plugins) throws Exception {
        start(config, null, plugins.length == 0 ? List.of("Vault", "PlaceholderAPI") : List.of(plugins));
    }

    static void start(String config, BigDecimal maxMoney, List<String> plugins) throws Exception {
        if (dir == null) dir = Files.createTempDirectory("market");
        Files.createDirectories(data(""));
        if (config != null) Files.writeString(data("config.yml"), config);
        console = new Console(dir.toFile(), plugins, maxMoney, new PrintStream(out, true, UTF_8));
    }

    /** Runs console lines and returns all that was printed since the last call. */
    static String run(String... lines) {
        for (String line : lines) console.run(line);
        String all = out.toString(UTF_8);
        String printed = all.substring(read);
        read = all.length();
        return printed;
    }

    /** The menu slot that a `view` printed for the first item of this material. */
    static int slot(String view, String material) {
        Matcher m = Pattern.compile("(?m)^\\s+(\\d+): " + material + "\\b").matcher(view);
        if (!m.find()) throw new AssertionError(material + " not in " + view);
        return Integer.parseInt(m.group(1));
    }

    static Path data(String file) {
        return dir.resolve("plugins/MarketPlace/" + file);
    }

    /** Changes config.yml and reloads it through /market reload. */
    static void config(String key, Object value) throws Exception {
        File file = data("config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(key, value);
        config.save(file);
        run("cmd console market reload");
    }

    /** The config keys that make the plugin use this machine's MariaDB, in a fresh database. */
    static String mysql(String database) throws Exception {
        try (Connection c = DriverManager.getConnection(MYSQL_URL, "root", "")) {
            c.createStatement().execute("drop database if exists " + database);
            c.createStatement().execute("create database " + database);
        }
        return "database:\n  type: mysql\n  mysql:\n    hostname: 127.0.0.1\n    port: '3306'\n    username: root\n"
                + "    password: ''\n    database: " + database + "\n    suffix: ?useSSL=false&allowPublicKeyRetrieval=true\n";
    }

    /** Rows of a query on the plugin's own connection. */
    static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement st = DatabaseManager.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
        }
        return rows;
    }

    static void update(String sql, Object... params) throws Exception {
        try (PreparedStatement st = DatabaseManager.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
            st.executeUpdate();
        }
    }
}
