/*
 * Runs the sponsors commands against a real MySQL database. Each test writes its own table name
 * into config.yml, enables the plugin and records add Steve 100, add Alex 50 and removemoney Steve
 * 30. That leaves Steve at 70, a total of 120 and three history rows. The tests then check reads,
 * failed writes, that no statement is left open, the history and stats windows, and CSV export.
 */
package top.zaltavel.ch.cHSSponsors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.mysql.cj.jdbc.JdbcConnection;

import top.zaltavel.ch.cHSSponsors.storage.MySQLStorage;

/**
 * MySQL 存储：连接设置来自环境变量（见 .ci/run），写入 config.yml 后启用插件；每个测试用一张新表
 */
class MySQLStorageTest extends ServerTestBase {
    /**
     * The connection settings come from environment variables and fall back to local defaults when
     * a variable is unset.
     */
    private static final String HOST = env("MYSQL_HOST", "127.0.0.1");
    private static final String PORT = env("MYSQL_PORT", "3306");
    private static final String DATABASE = env("MYSQL_DATABASE", "chs_sponsors_test");
    private static final String USER = env("MYSQL_USER", "chs");
    private static final String PASSWORD = env("MYSQL_PASSWORD", "chs_test_pw");
    /**
     * This is an instance field, and JUnit creates a new instance for each test method, so each
     * test gets its own nanoTime-based table name.
     */
    private final String table = "sponsors_" + System.nanoTime();

    @BeforeEach
    void enableWithMySQL() throws Exception {
        // The password is single-quoted so that YAML keeps it as a string instead of reading it as
        // a number or boolean.
        write("config.yml", "enable-mysql: true\nmysql:\n  host: " + HOST + "\n  port: " + PORT + "\n  database: " + DATABASE
            + "\n  username: " + USER + "\n  password: '" + PASSWORD + "'\n  table: " + table + "\n");
        enable();
        console("sponsors add Steve 100");
        console("sponsors add Alex 50");
        console("sponsors removemoney Steve 30");
    }

    @Test
    void addRemoveCheckAndTotal() {
        assertEquals(List.of("玩家 Steve 的赞助总额为: 70.0"), console("sponsors check Steve"));
        assertEquals(List.of("赞助总额：120.0"), console("sponsors total"));
        // Removing from a player with no row, and adding 1e11, are both expected to fail with an
        // "操作失败: " prefix. The later check and total show that neither changed anything.
        assertTrue(console("sponsors removemoney Nobody 10").get(0).startsWith("操作失败: "));
        assertTrue(console("sponsors add Steve 100000000000").get(0).startsWith("操作失败: "));
        assertEquals(List.of("玩家 Nobody 的赞助总额为: 0.0"), console("sponsors check Nobody"));
        assertTrue(console("sponsors history Nobody").contains("暂无记录"));
        assertEquals(List.of("赞助总额：120.0"), console("sponsors total"));
    }

    @Test
    void wrongPasswordFailsTheStartWithTheDatabaseError() throws Exception {
        // The running server is stopped first. A second start with a wrong password must throw
        // IllegalStateException carrying the connection error.
        server.stop();
        write("config.yml", "enable-mysql: true\nmysql:\n  host: " + HOST + "\n  username: " + USER + "\n  password: wrong\n");
        assertTrue(assertThrows(IllegalStateException.class, this::enable).getMessage().startsWith("无法连接到 MySQL 数据库: "));
    }

    @Test
    void everyStatementIsClosed() throws Exception {
        // Runs each read command once, so any statement left open would be counted below.
        for (String line : new String[] {"check Steve", "top", "list", "total", "history Steve", "stats"}) {
            console("sponsors " + line);
        }
        // Reflection reaches the plugin's private storage field and its JDBC connection. The
        // connection is then unwrapped to the MySQL driver's type to read how many statements
        // remain active, which must be 0.
        Field storage = CHSSponsors.class.getDeclaredField("storage");
        storage.setAccessible(true);
        Field connection = MySQLStorage.class.getDeclaredField("connection");
        connection.setAccessible(true);
        assertEquals(0, ((Connection) connection.get(storage.get(plugin))).unwrap(JdbcConnection.class).getActiveStatementCount());
    }

    @Test
    void topAndList() {
        assertEquals(List.of("===== 赞助排行榜 =====", "#1 Steve - 70.0", "#2 Alex - 50.0", "===================="),
            console("sponsors top"));
        List<String> list = console("sponsors list");
        assertEquals(4, list.size());
        // Four lines are a header, two rows and a footer; only membership is checked, not the
        // order.
        assertTrue(list.containsAll(List.of("Steve - 70.0", "Alex - 50.0")));
    }

    @Test
    void historyAndStatsKeepToTheirWindow() throws Exception {
        // Inserts a 10-day-old ADD of 40 directly into the table named table + "_history". The row
        // is outside the 7-day window but inside 30 days.
        try (Connection connection = DriverManager.getConnection(
                "jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
             PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + "_history "
                 + "(player_name, amount, operation_type, operator, timestamp) VALUES ('Steve', 40, 'ADD', 'Admin', ?)")) {
            insert.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 10 * 24 * 60 * 60 * 1000L));
            insert.executeUpdate();
        }
        List<String> history = console("sponsors history Steve");
        // With the default 7 days, the lines are a header, Steve's ADD 100 and REMOVE 30, and a
        // footer. Widening to 30 days adds the inserted row, making five lines.
        assertEquals(4, history.size());
        assertTrue(history.stream().anyMatch(line -> line.matches(".* 增加 100\\.0 操作者：CONSOLE")));
        assertTrue(history.stream().anyMatch(line -> line.matches(".* 减少 30\\.0 操作者：CONSOLE")));
        assertEquals(5, console("sponsors history Steve 30").size());
        // The 7-day net is 100 + 50 - 30 = 120. The default 30 days also counts the inserted 40,
        // giving 160.
        assertEquals("最近 7 天净赞助：120.0", console("sponsors stats 7").get(1));
        assertEquals("最近 30 天净赞助：160.0", console("sponsors stats").get(1));
    }

    @Test
    void exportHistoryHoldsEveryPlayer() throws Exception {
        console("sponsors export history");
        // The export covers every player: one header plus the three rows from setup.
        List<String> rows = Files.readAllLines(files("exports", "history_")[0].toPath());
        assertEquals(4, rows.size());
        assertTrue(rows.stream().anyMatch(row -> row.endsWith(",Alex,ADD,50.00,CONSOLE")));
        assertTrue(rows.stream().anyMatch(row -> row.endsWith(",Steve,REMOVE,30.00,CONSOLE")));
    }

    private static String env(String name, String def) {
        return System.getenv().getOrDefault(name, def);
    }
}
