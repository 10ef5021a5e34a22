/*
 * Broadcasts a server-wide chat message when a player's sponsorship is added or reduced, unless
 * notifications.broadcast-enabled is false. Settings are read once in the constructor, so config
 * changes apply only to a new instance. The message text comes from LanguageManager under the keys
 * add.broadcast and remove.broadcast, filled with player and amount placeholders. The constructor
 * takes plugin.getLanguageManager(), so the language manager must exist before this is built.
 */
package top.zaltavel.ch.cHSSponsors.notifications;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;
import top.zaltavel.ch.cHSSponsors.language.LanguageManager;

public class NotificationManager {
    private final CHSSponsors plugin;
    private final LanguageManager languageManager;
    private final boolean broadcastEnabled;
    /**
     * The built-in defaults apply only when the config lacks these keys. They use & colour codes.
     */
    private final String addFormat;
    private final String removeFormat;
    private final List<SpecialAmount> specialAmounts;
    
    /**
     * Pairs a threshold amount with the message configured for it.
     */
    private static class SpecialAmount {
        final double amount;
        final String message;
        
        SpecialAmount(double amount, String message) {
            this.amount = amount;
            this.message = message;
        }
    }
    
    public NotificationManager(CHSSponsors plugin) {
        this.plugin = plugin;
        this.languageManager = plugin.getLanguageManager();
        
        // 加载通知配置
        broadcastEnabled = plugin.getConfig().getBoolean("notifications.broadcast-enabled", true);
        addFormat = plugin.getConfig().getString("notifications.formats.add", 
            "&a玩家 &b%player% &a赞助了 &6%amount%&a，感谢支持！");
        removeFormat = plugin.getConfig().getString("notifications.formats.remove",
            "&c管理员减少了玩家 &b%player% &c的赞助金额 &6%amount%");
        
        // 加载特殊金额阈值
        specialAmounts = loadSpecialAmounts();
    }
    
    /**
     * Each child section under the thresholds path becomes one entry, and plain values there are
     * skipped. A threshold without an amount reads as 0.0 and one without a message holds null.
     * The list is sorted in descending order, so thresholds 100, 500 and 50 end up as 500, 100,
     * 50.
     */
    private List<SpecialAmount> loadSpecialAmounts() {
        List<SpecialAmount> amounts = new ArrayList<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("notifications.special-amounts.thresholds");
        
        if (section != null) {
            for (Map.Entry<String, Object> entry : section.getValues(false).entrySet()) {
                ConfigurationSection threshold = section.getConfigurationSection(entry.getKey());
                if (threshold != null) {
                    amounts.add(new SpecialAmount(
                        threshold.getDouble("amount"),
                        threshold.getString("message")
                    ));
                }
            }
        }
        
        // 按金额降序排序
        amounts.sort((a, b) -> Double.compare(b.amount, a.amount));
        return amounts;
    }
    
    public void notifySponsorship(String playerName, double amount, boolean isAdd) {
        if (!broadcastEnabled) {
            return;
        }
        
        // 准备占位符
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", playerName);
        // String.valueOf renders 50 as "50.0", and an amount of ten million or more in scientific
        // notation, such as "1.0E7".
        placeholders.put("amount", String.valueOf(amount));
        
        // 发送基本通知
        String message;
        if (isAdd) {
            message = languageManager.formatMessage("add.broadcast", placeholders);
        } else {
            message = languageManager.formatMessage("remove.broadcast", placeholders);
        }
        
        // The fully formatted message is sent through Bukkit's broadcast in a single call.
        Bukkit.broadcastMessage(message);
    }
}
