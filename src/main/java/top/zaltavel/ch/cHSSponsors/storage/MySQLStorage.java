/*
 * Keeps sponsorship totals and an audit history in MySQL over a single JDBC connection opened by
 * initialize. One table holds the current balance per player name; a companion table with the
 * _history suffix stores each ADD or REMOVE with its operator and time. The two write methods run
 * their balance update and history insert as one transaction and throw IllegalStateException after
 * rolling back, while the read methods print the error and return 0 or whatever list they had
 * built. Totals over all time come from the balance table, totals over a time span from the
 * history table.
 */
package top.zaltavel.ch.cHSSponsors.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;
import top.zaltavel.ch.cHSSponsors.model.SponsorshipRecord;

/**
 * MySQL 数据存储实现类
 * 使用 MySQL 数据库存储赞助数据，适用于需要持久化存储的场景
 */
public class MySQLStorage implements StorageInterface {
    // 插件主类实例的引用
    private final CHSSponsors plugin;
    
    // MySQL数据库连接对象
    private Connection connection;
    
    // 数据库连接配置信息
    private final String host;      // 数据库主机地址
    private final int port;         // 数据库端口
    private final String database;  // 数据库名称
    private final String username;  // 数据库用户名
    private final String password;  // 数据库密码
    /**
     * Also the prefix of the history table, whose name is this value plus _history.
     */
    private final String table;     // 存储赞助数据的表名

    /**
     * 构造函数，从配置文件读取MySQL连接信息
     * @param plugin 插件主类实例，用于访问配置文件
     */
    public MySQLStorage(CHSSponsors plugin) {
        this.plugin = plugin;
        // 从配置文件中读取MySQL连接信息，如果配置项不存在则使用默认值
        this.host = plugin.getConfig().getString("mysql.host", "localhost");
        this.port = plugin.getConfig().getInt("mysql.port", 3306);
        this.database = plugin.getConfig().getString("mysql.database", "chs-sponsors");
        this.username = plugin.getConfig().getString("mysql.username", "root");
        this.password = plugin.getConfig().getString("mysql.password", "");
        this.table = plugin.getConfig().getString("mysql.table", "sponsors_data");
    }

    /**
     * 初始化存储系统
     * 建立数据库连接并确保必要的表结构存在
     */
    @Override
    public void initialize() {
        // connect must run first, since createTable uses the connection it opens.
        connect();
        createTable();
    }

    /**
     * 建立MySQL数据库连接
     * 使用配置中的连接信息创建数据库连接
     */
    private void connect() {
        try {
            // 检查现有连接是否可用
            if (connection != null && !connection.isClosed()) {
                return;
            }

            // 构建MySQL连接URL
            String url = String.format("jdbc:mysql://%s:%d/%s", host, port, database);
            connection = DriverManager.getConnection(url, username, password);
        } catch (SQLException e) {
            // 连接失败时直接报错，插件不会带着空连接继续启用
            throw new IllegalStateException("无法连接到 MySQL 数据库: " + e.getMessage(), e);
        }
    }

    /**
     * 创建必要的数据库表
     * 包括赞助数据表和历史记录表
     */
    private void createTable() {
        // Both statements are built by concatenating the configured table name, so that name must
        // be a valid identifier.
        try (Statement statement = connection.createStatement()) {
            // 创建主数据表的SQL语句
            // 包含玩家名称和赞助金额字段
            String sponsorsTable = "CREATE TABLE IF NOT EXISTS " + table + " (" +
                    "player_name VARCHAR(36) PRIMARY KEY," +      // 玩家名称作为主键
                    "amount DECIMAL(10,2) NOT NULL DEFAULT 0.00" + // 赞助金额，默认为0
                    ")";
            statement.executeUpdate(sponsorsTable);

            // 创建历史记录表的SQL语句
            // 用于存储赞助操作的历史记录
            String historyTable = "CREATE TABLE IF NOT EXISTS " + table + "_history (" +
                    "id INT AUTO_INCREMENT PRIMARY KEY," +         // 记录ID，自动递增
                    "player_name VARCHAR(36) NOT NULL," +         // 玩家名称
                    "amount DECIMAL(10,2) NOT NULL," +           // 操作金额
                    "operation_type ENUM('ADD', 'REMOVE') NOT NULL," + // 操作类型：增加或减少
                    "operator VARCHAR(36)," +                    // 操作者名称
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP," + // 操作时间，自动记录
                    "FOREIGN KEY (player_name) REFERENCES " + table + "(player_name)" + // 外键关联
                    ")";
            statement.executeUpdate(historyTable);
        } catch (SQLException e) {
            // Failures are only printed; initialize still returns normally.
            e.printStackTrace();
        }
    }

    /**
     * 添加赞助记录，并记录操作者信息
     * 使用事务确保数据一致性
     *
     * @param playerName 赞助者名称
     * @param amount 赞助金额
     * @param operator 操作者名称
     */
    @Override
    public void addSponsorship(String playerName, double amount, String operator) {
        // Auto-commit is switched off so both inserts commit or roll back together, and the
        // finally block switches it back on for the reads that share this connection.
        try {
            // 开启事务
            connection.setAutoCommit(false);

            // 更新赞助总额
            String sql = "INSERT INTO " + table + " (player_name, amount) VALUES (?, ?) " +
                        "ON DUPLICATE KEY UPDATE amount = amount + ?";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, playerName);
                statement.setDouble(2, amount);
                statement.setDouble(3, amount);
                statement.executeUpdate();
            }

            // 记录历史记录
            sql = "INSERT INTO " + table + "_history (player_name, amount, operation_type, operator) " +
                  "VALUES (?, ?, 'ADD', ?)";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, playerName);
                statement.setDouble(2, amount);
                statement.setString(3, operator);
                statement.executeUpdate();
            }

            // 提交事务
            connection.commit();
        } catch (SQLException e) {
            // 发生错误时回滚事务
            try {
                // Rollback undoes the balance change when the history insert fails, keeping the
                // balance and the history in step for this call.
                connection.rollback();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            // 让调用者知道赞助记录没有保存
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // 恢复自动提交
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 减少赞助记录，并记录操作者信息
     * 使用事务确保数据一致性
     *
     * @param playerName 赞助者名称
     * @param amount 减少的金额
     * @param operator 操作者名称
     */
    @Override
    public void removeSponsorship(String playerName, double amount, String operator) {
        try {
            // 开启事务
            connection.setAutoCommit(false);

            // 更新赞助总额
            String sql = "UPDATE " + table + " SET amount = GREATEST(0, amount - ?) WHERE player_name = ?";
            // 余额最多减到 0，历史记录只记实际减少的金额
            double removed = Math.min(amount, getSponsorship(playerName));
            // removed was read before this UPDATE: with a balance of 30 and a request of 50,
            // GREATEST leaves 0 and the history row records 30, not 50.
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setDouble(1, amount);
                statement.setString(2, playerName);
                statement.executeUpdate();
            }

            // 记录历史记录
            sql = "INSERT INTO " + table + "_history (player_name, amount, operation_type, operator) " +
                  "VALUES (?, ?, 'REMOVE', ?)";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, playerName);
                statement.setDouble(2, removed);
                statement.setString(3, operator);
                statement.executeUpdate();
            }

            // 提交事务
            connection.commit();
        } catch (SQLException e) {
            // 发生错误时回滚事务
            try {
                connection.rollback();
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            // 让调用者知道赞助记录没有保存
            throw new IllegalStateException(e.getMessage(), e);
        } finally {
            // 恢复自动提交
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加赞助记录（系统操作）
     * 使用 CONSOLE 作为默认操作者
     *
     * @param playerName 赞助者名称
     * @param amount 赞助金额
     */
    @Override
    public void addSponsorship(String playerName, double amount) {
        // Records CONSOLE as the operator in the history row.
        addSponsorship(playerName, amount, "CONSOLE");
    }

    /**
     * 减少赞助记录（系统操作）
     * 使用 CONSOLE 作为默认操作者
     *
     * @param playerName 赞助者名称
     * @param amount 要减少的金额
     */
    @Override
    public void removeSponsorship(String playerName, double amount) {
        removeSponsorship(playerName, amount, "CONSOLE");
    }

    /**
     * 获取玩家的当前赞助金额
     * @param playerName 玩家名称
     * @return 玩家的赞助金额，如果玩家不存在则返回0
     */
    @Override
    public double getSponsorship(String playerName) {
        // SQL查询语句，查询玩家的赞助金额
        String sql = "SELECT amount FROM " + table + " WHERE player_name = ?";
        // 使用PreparedStatement防止SQL注入；关闭语句时同时关闭结果集
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, playerName);
            ResultSet result = statement.executeQuery();
            // 如果找到记录返回金额，否则返回0
            return result.next() ? result.getDouble("amount") : 0.0;
        } catch (SQLException e) {
            e.printStackTrace();
            // A query failure reads the same as a player with no row: 0.0.
            return 0.0;
        }
    }

    /**
     * 获取指定时间段内的赞助历史记录
     * 
     * @param playerName 玩家名称
     * @param startTime 开始时间戳（毫秒）
     * @param endTime 结束时间戳（毫秒）
     * @return 符合条件的赞助记录列表
     */
    @Override
    public List<SponsorshipRecord> getHistory(String playerName, long startTime, long endTime) {
        List<SponsorshipRecord> history = new ArrayList<>();
        // SQL查询语句，获取指定时间段内的历史记录
        String sql = "SELECT * FROM " + table + "_history " +
                    "WHERE player_name = ? AND timestamp BETWEEN FROM_UNIXTIME(?) AND FROM_UNIXTIME(?) " +
                    "ORDER BY timestamp DESC";
        // 未指定玩家（null）时查询所有玩家的记录
        if (playerName == null) {
            sql = "SELECT * FROM " + table + "_history " +
                  "WHERE timestamp BETWEEN FROM_UNIXTIME(?) AND FROM_UNIXTIME(?) ORDER BY timestamp DESC";
        }
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            int index = 1;
            if (playerName != null) {
                // index shifts the two time bounds to positions 1 and 2 when the player filter is
                // left out of the SQL.
                statement.setString(index++, playerName);
            }
            // Integer division truncates to whole seconds, so 1999 ms becomes 1 s, and BETWEEN
            // includes both ends.
            statement.setLong(index++, startTime / 1000); // 将毫秒转换为秒
            statement.setLong(index, endTime / 1000);
            ResultSet rs = statement.executeQuery();
            // Rows arrive newest first, and each stored timestamp is turned back into milliseconds
            // for the record.
            while (rs.next()) {
                // 构建赞助记录对象
                history.add(new SponsorshipRecord(
                    rs.getString("player_name"),
                    rs.getDouble("amount"),
                    rs.getString("operation_type"),
                    rs.getString("operator"),
                    rs.getTimestamp("timestamp").getTime()
                ));
            }
        } catch (SQLException e) {
            // On failure the rows collected so far are returned.
            e.printStackTrace();
        }
        return history;
    }

    /**
     * 计算指定时间段内的赞助总额
     * 考虑添加和减少操作的金额变化
     *
     * @param startTime 开始时间戳（毫秒）
     * @param endTime 结束时间戳（毫秒）
     * @return 时间段内的净赞助金额
     */
    @Override
    public double getTotalBetween(long startTime, long endTime) {
        // SQL查询语句，计算指定时间段内的赞助总额
        // 根据操作类型（ADD/REMOVE）计算净额
        String sql = "SELECT SUM(CASE WHEN operation_type = 'ADD' THEN amount ELSE -amount END) " +
                    "FROM " + table + "_history " +
                    "WHERE timestamp BETWEEN FROM_UNIXTIME(?) AND FROM_UNIXTIME(?)";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Bounds are converted from milliseconds to seconds the same way as in getHistory.
            statement.setLong(1, startTime / 1000);
            statement.setLong(2, endTime / 1000);
            ResultSet rs = statement.executeQuery();
            // ADD rows count up and REMOVE rows count down, so ADD 100 and REMOVE 30 in the span
            // give 70; with no rows SUM is NULL, which getDouble reads as 0.
            return rs.next() ? rs.getDouble(1) : 0.0;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * 获取赞助排行榜
     * 
     * @param limit 排行榜显示的玩家数量限制
     * @return 按赞助金额降序排列的玩家列表
     */
    @Override
    public List<Map.Entry<String, Double>> getTopSponsors(int limit) {
        List<Map.Entry<String, Double>> topList = new ArrayList<>();
        // SQL查询语句，按赞助金额降序获取前N名
        String sql = "SELECT player_name, amount FROM " + table + " ORDER BY amount DESC LIMIT ?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // Ties in amount come back in whatever order MySQL returns them, and the placeholder
            // ranking follows this order.
            statement.setInt(1, limit);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                topList.add(new AbstractMap.SimpleEntry<>(
                    rs.getString("player_name"),
                    rs.getDouble("amount")
                ));
            }
        } catch (SQLException e) {
            // A failed query returns the entries read before the error, possibly none.
            e.printStackTrace();
        }
        return topList;
    }

    /**
     * 获取所有有赞助记录的玩家名单
     * 只返回赞助金额大于0的玩家
     *
     * @return 赞助者名单列表
     */
    @Override
    public List<String> getAllSponsors() {
        List<String> sponsors = new ArrayList<>();
        // SQL查询语句，获取所有有赞助记录的玩家
        String sql = "SELECT player_name FROM " + table + " WHERE amount > 0";
        // Players brought down to 0 by removals keep their row but are left out here.
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            while (rs.next()) {
                sponsors.add(rs.getString("player_name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sponsors;
    }

    /**
     * 获取总赞助金额
     * 计算所有玩家赞助金额的总和
     *
     * @return 总赞助金额
     */
    @Override
    public double getTotalSponsorship() {
        // SQL查询语句，计算所有赞助金额的总和
        String sql = "SELECT SUM(amount) FROM " + table;
        try (Statement statement = connection.createStatement()) {
            ResultSet rs = statement.executeQuery(sql);
            // Sums current balances rather than history, so it matches the sum of getSponsorship
            // over all rows; an empty table gives NULL, read as 0.
            return rs.next() ? rs.getDouble(1) : 0.0;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0.0;
        }
    }

    /**
     * 关闭数据库连接
     */
    @Override
    public void close() {
        // Closing only an open connection makes a second close call do nothing.
        try {
            // 检查数据库连接对象并关闭
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
