/*
 * Keeps each player's sponsorship balance and an operation log in a sponsors.yml file in the
 * plugin data folder, using Bukkit's YAML configuration. initialize must run before anything else:
 * it copies the bundled default file if none exists and loads it into memory. All other methods
 * read or write that in-memory config, and each mutator writes the whole file back at once.
 * Balances are doubles under "sponsors.<player>", and the log is a list of maps under "history".
 * The overloads taking an operator change the balance and append a log entry, while the
 * two-argument ones change only the balance.
 */
package top.zaltavel.ch.cHSSponsors.storage;

import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;
import top.zaltavel.ch.cHSSponsors.model.SponsorshipRecord;

/**
 * YAML文件存储实现类
 * 使用YAML文件实现赞助数据的存储
 */
public class YamlStorage implements StorageInterface {

    private final CHSSponsors plugin;
    private File sponsorsFile;
    /**
     * Stays null until initialize runs, so any read or write before that fails.
     */
    private FileConfiguration sponsorsConfig;

    public YamlStorage(CHSSponsors plugin) {
        this.plugin = plugin;
    }

    @Override
    public void initialize() {
        // 创建sponsors.yml文件
        sponsorsFile = new File(plugin.getDataFolder(), "sponsors.yml");
        if (!sponsorsFile.exists()) {
            // The false flag keeps an existing file from being overwritten; the copy comes from
            // the plugin's bundled resources.
            plugin.saveResource("sponsors.yml", false);
        }
        
        // 加载配置文件
        sponsorsConfig = YamlConfiguration.loadConfiguration(sponsorsFile);
    }

    @Override
    public void close() {
        // 保存配置文件
        try {
            // Mutators already save after each change, so this final save mostly persists anything
            // set on the config by other means.
            sponsorsConfig.save(sponsorsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存sponsors.yml文件！");
            e.printStackTrace();
        }
    }

    @Override
    public void addSponsorship(String playerName, double amount) {
        // An unknown player reads as 0, so the first add creates the key; for example, a balance
        // of 5 plus 3 stores 8.
        double currentAmount = getSponsorship(playerName);
        sponsorsConfig.set("sponsors." + playerName, currentAmount + amount);
        saveConfig();
    }

    @Override
    public void removeSponsorship(String playerName, double amount) {
        double currentAmount = getSponsorship(playerName);
        // Clamps at zero: a balance of 5 minus 8 stores 0, not -3.
        double newAmount = Math.max(0, currentAmount - amount);
        sponsorsConfig.set("sponsors." + playerName, newAmount);
        saveConfig();
    }

    @Override
    public double getSponsorship(String playerName) {
        return sponsorsConfig.getDouble("sponsors." + playerName, 0.0);
    }

    @Override
    public List<SponsorshipRecord> getHistory(String playerName, long startTime, long endTime) {
        List<SponsorshipRecord> history = new ArrayList<>();
        
        if (!sponsorsConfig.contains("history")) {
            return history;
        }
        
        List<Map<?, ?>> historyList = sponsorsConfig.getMapList("history");
        for (Map<?, ?> record : historyList) {
            // A null playerName skips the filter below and returns entries for every player.
            String recordPlayerName = (String) record.get("player_name");
            
            // 如果指定了玩家名称，只返回该玩家的记录
            if (playerName != null && !playerName.equals(recordPlayerName)) {
                continue;
            }
            
            long timestamp = ((Number) record.get("timestamp")).longValue();
            // Both bounds are inclusive and in epoch milliseconds, matching the timestamps written
            // by the logging overloads.
            if (timestamp >= startTime && timestamp <= endTime) {
                history.add(new SponsorshipRecord(
                        recordPlayerName,
                        ((Number) record.get("amount")).doubleValue(),
                        (String) record.get("operation_type"),
                        (String) record.get("operator"),
                        timestamp
                ));
            }
        }
        
        return history;
    }

    @Override
    public double getTotalBetween(long startTime, long endTime) {
        double total = 0.0;
        
        if (!sponsorsConfig.contains("history")) {
            return total;
        }
        
        List<Map<?, ?>> historyList = sponsorsConfig.getMapList("history");
        for (Map<?, ?> record : historyList) {
            long timestamp = ((Number) record.get("timestamp")).longValue();
            if (timestamp >= startTime && timestamp <= endTime) {
                String operationType = (String) record.get("operation_type");
                double amount = ((Number) record.get("amount")).doubleValue();
                
                // Yields a net figure: ADD 10 and REMOVE 4 inside the window give 6. Entries with
                // any other operation_type add nothing.
                if ("ADD".equals(operationType)) {
                    total += amount;
                } else if ("REMOVE".equals(operationType)) {
                    total -= amount;
                }
            }
        }
        
        return total;
    }

    // 实现addSponsorship方法，包含操作人信息
    @Override
    public void addSponsorship(String playerName, double amount, String operator) {
        // Updates and saves the balance first, then appends the log entry and saves again, so one
        // call writes the file twice.
        addSponsorship(playerName, amount);
        // 记录操作历史
        List<Map<String, Object>> history = new ArrayList<>();
        if (sponsorsConfig.contains("history")) {
            // Appends to the list already stored rather than a copy; the cast is unchecked because
            // YAML lists carry no element types.
            history = (List<Map<String, Object>>) sponsorsConfig.getList("history");
        }
        
        Map<String, Object> record = new HashMap<>();
        record.put("player_name", playerName);
        record.put("amount", amount);
        record.put("operation_type", "ADD");
        record.put("operator", operator);
        // Wall-clock milliseconds, which getHistory and getTotalBetween compare against their
        // range bounds.
        record.put("timestamp", System.currentTimeMillis());
        
        history.add(record);
        sponsorsConfig.set("history", history);
        saveConfig();
    }
    
    // 实现removeSponsorship方法，包含操作人信息
    @Override
    public void removeSponsorship(String playerName, double amount, String operator) {
        // The REMOVE entry stores the amount actually taken after clamping at zero, so
        // getTotalBetween subtracts only what was removed.
        double removed = Math.min(amount, getSponsorship(playerName));
        // Passes the requested amount, and the delegate clamps again; the logged value is still
        // the clamped one computed above.
        removeSponsorship(playerName, amount);
        // 记录操作历史
        List<Map<String, Object>> history = new ArrayList<>();
        if (sponsorsConfig.contains("history")) {
            history = (List<Map<String, Object>>) sponsorsConfig.getList("history");
        }
        
        Map<String, Object> record = new HashMap<>();
        record.put("player_name", playerName);
        record.put("amount", removed);
        record.put("operation_type", "REMOVE");
        record.put("operator", operator);
        record.put("timestamp", System.currentTimeMillis());
        
        history.add(record);
        sponsorsConfig.set("history", history);
        saveConfig();
    }
    
    // 实现getTotalSponsorship方法
    @Override
    public double getTotalSponsorship() {
        double total = 0.0;
        if (!sponsorsConfig.contains("sponsors")) {
            return total;
        }
        
        // getKeys(false) returns only the direct children, one per player, so each balance is
        // counted once.
        for (String playerName : sponsorsConfig.getConfigurationSection("sponsors").getKeys(false)) {
            total += sponsorsConfig.getDouble("sponsors." + playerName, 0.0);
        }
        
        return total;
    }
    
    // 实现getTopSponsors方法
    @Override
    public List<Map.Entry<String, Double>> getTopSponsors(int limit) {
        List<Map.Entry<String, Double>> topList = new ArrayList<>();
        
        if (!sponsorsConfig.contains("sponsors")) {
            return topList;
        }
        
        // 收集所有赞助者并排序
        for (String playerName : sponsorsConfig.getConfigurationSection("sponsors").getKeys(false)) {
            double amount = sponsorsConfig.getDouble("sponsors." + playerName, 0.0);
            // Zero balances, such as those left after a full removal, are left out of the ranking.
            if (amount > 0) {
                topList.add(new AbstractMap.SimpleEntry<>(playerName, amount));
            }
        }
        
        // 按金额降序排序
        topList.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        
        // 限制返回数量
        if (limit > 0 && limit < topList.size()) {
            // Returns a subList view of the sorted list: five sponsors with limit 3 give the top
            // three. A limit of 0 or less, or one at or above the size, returns everything.
            return topList.subList(0, limit);
        }
        
        return topList;
    }
    
    // 实现getAllSponsors方法
    @Override
    public List<String> getAllSponsors() {
        List<String> sponsors = new ArrayList<>();
        
        if (!sponsorsConfig.contains("sponsors")) {
            return sponsors;
        }
        
        for (String playerName : sponsorsConfig.getConfigurationSection("sponsors").getKeys(false)) {
            // Uses the same positive-balance filter as getTopSponsors, so players brought down to
            // 0 are not listed.
            if (sponsorsConfig.getDouble("sponsors." + playerName, 0.0) > 0) {
                sponsors.add(playerName);
            }
        }
        
        return sponsors;
    }

    /**
     * Shared by every mutator; on an IOException the error is logged and the change remains only
     * in memory until a later save succeeds.
     */
    private void saveConfig() {
        try {
            sponsorsConfig.save(sponsorsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("无法保存sponsors.yml文件！");
            e.printStackTrace();
        }
    }
}
