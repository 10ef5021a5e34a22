/*
 * Reads reward definitions from rewards.yml in the plugin data folder, copying the bundled default
 * there on first use, and hands out three kinds of reward: per-package, cumulative-total
 * thresholds and a first-donation bonus. Each kind runs its configured commands from the console
 * with %player% replaced by the player's name, then sends its messages with & turned into § colour
 * codes. Nothing here records that a reward was given, so callers decide when each method runs.
 * The remaining methods read package name, price, description and enabled state from the same
 * loaded config, which reloadConfig replaces wholesale.
 */
package top.zaltavel.ch.cHSSponsors.rewards;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;

/**
 * 奖励管理器
 * 处理赞助套餐的奖励发放
 */
public class RewardManager {
    private final CHSSponsors plugin;
    /**
     * Replaced on each load, so every reader sees the file as it was at the last load or reload.
     */
    private FileConfiguration config;
    private final File configFile;

    public RewardManager(CHSSponsors plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "rewards.yml");
        loadConfig();
    }

    /**
     * 加载奖励配置
     */
    private void loadConfig() {
        if (!configFile.exists()) {
            // Passing false means an existing file is never overwritten; the copy happens only
            // when the file is absent.
            plugin.saveResource("rewards.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        loadConfig();
    }

    /**
     * 发放套餐奖励
     *
     * @param player 玩家
     * @param packageId 套餐ID
     */
    public void givePackage(Player player, String packageId) {
        String path = "packages." + packageId;
        // A package must exist and have enabled set to true; an absent enabled key counts as
        // disabled, so nothing runs.
        if (!config.contains(path) || !config.getBoolean(path + ".enabled", false)) {
            return;
        }

        // 执行命令奖励
        List<String> commands = config.getStringList(path + ".rewards.commands");
        for (String command : commands) {
            command = command.replace("%player%", player.getName());
            // Dispatched as the console sender, so the commands run regardless of the player's own
            // permissions.
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }

        // 发送消息
        List<String> messages = config.getStringList(path + ".rewards.messages");
        for (String message : messages) {
            // Every & becomes §, so &a in the file shows as a colour code; this method has no way
            // to send a literal ampersand.
            player.sendMessage(message.replace('&', '§'));
        }
    }

    /**
     * 检查累计赞助奖励
     *
     * @param player 玩家
     * @param totalAmount 累计赞助金额
     */
    public void checkTotalRewards(Player player, double totalAmount) {
        if (!config.contains("total_rewards") || !config.getBoolean("total_rewards.enabled", false)) {
            return;
        }

        ConfigurationSection rewards = config.getConfigurationSection("total_rewards.rewards");
        // Each key is a threshold parsed as a number, and every enabled threshold at or below the
        // total fires on every call: with keys 100 and 500 and a total of 300, only the 100
        // rewards run, and calling again runs them again.
        for (String amount : rewards.getKeys(false)) {
            String path = "total_rewards.rewards." + amount;
            if (!config.getBoolean(path + ".enabled", false)) {
                continue;
            }

            double requirement = Double.parseDouble(amount);
            if (totalAmount >= requirement) {
                // 执行命令奖励
                List<String> commands = config.getStringList(path + ".commands");
                for (String command : commands) {
                    command = command.replace("%player%", player.getName());
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                }

                // 发送消息
                List<String> messages = config.getStringList(path + ".messages");
                for (String message : messages) {
                    player.sendMessage(message.replace('&', '§'));
                }
            }
        }
    }

    /**
     * 发放首次赞助奖励
     *
     * @param player 玩家
     */
    public void giveFirstDonationReward(Player player) {
        // Only the first_donation.enabled flag is checked; whether this really is the player's
        // first donation is left to the caller.
        if (!config.getBoolean("first_donation.enabled", false)) {
            return;
        }

        // 执行命令奖励
        List<String> commands = config.getStringList("first_donation.rewards.commands");
        for (String command : commands) {
            command = command.replace("%player%", player.getName());
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }

        // 发送消息
        List<String> messages = config.getStringList("first_donation.rewards.messages");
        for (String message : messages) {
            player.sendMessage(message.replace('&', '§'));
        }
    }

    /**
     * 获取套餐价格
     *
     * @param packageId 套餐ID
     * @return 套餐价格
     */
    public double getPackagePrice(String packageId) {
        return config.getDouble("packages." + packageId + ".price", 0.0);
    }

    /**
     * 获取套餐描述
     *
     * @param packageId 套餐ID
     * @return 套餐描述列表
     */
    public List<String> getPackageDescription(String packageId) {
        return config.getStringList("packages." + packageId + ".description");
    }

    /**
     * 获取套餐名称
     *
     * @param packageId 套餐ID
     * @return 套餐名称
     */
    public String getPackageName(String packageId) {
        // Falls back to the id itself when no name is configured.
        return config.getString("packages." + packageId + ".name", packageId);
    }

    /**
     * 检查套餐是否启用
     *
     * @param packageId 套餐ID
     * @return 是否启用
     */
    public boolean isPackageEnabled(String packageId) {
        String path = "packages." + packageId;
        return config.contains(path) && config.getBoolean(path + ".enabled", false);
    }

    /**
     * 获取所有已启用的套餐ID
     *
     * @return 套餐ID列表
     */
    public List<String> getEnabledPackages() {
        List<String> enabledPackages = new ArrayList<>();
        if (config.contains("packages")) {
            // Ids come back in the order the section keys are listed, filtered through
            // isPackageEnabled.
            for (String packageId : config.getConfigurationSection("packages").getKeys(false)) {
                if (isPackageEnabled(packageId)) {
                    enabledPackages.add(packageId);
                }
            }
        }
        return enabledPackages;
    }
}
