/*
 * Boots the sponsorship plugin: on enable it writes the default config, builds the language and
 * notification helpers, picks MySQL or YAML storage from the enable-mysql flag, then builds the
 * export, backup, permission and reward helpers around that single storage object and wires up the
 * /sponsors command and an optional PlaceholderAPI expansion. Other classes reach the language,
 * reward and permission helpers through the getters below, and onDisable closes the storage.
 */
package top.zaltavel.ch.cHSSponsors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

import top.zaltavel.ch.cHSSponsors.backup.BackupManager;
import top.zaltavel.ch.cHSSponsors.commands.SponsorsCommand;
import top.zaltavel.ch.cHSSponsors.commands.SponsorsTabCompleter;
import top.zaltavel.ch.cHSSponsors.export.ExportManager;
import top.zaltavel.ch.cHSSponsors.language.LanguageManager;
import top.zaltavel.ch.cHSSponsors.notifications.NotificationManager;
import top.zaltavel.ch.cHSSponsors.permissions.PermissionManager;
import top.zaltavel.ch.cHSSponsors.placeholders.SponsorsExpansion;
import top.zaltavel.ch.cHSSponsors.rewards.RewardManager;
import top.zaltavel.ch.cHSSponsors.storage.MySQLStorage;
import top.zaltavel.ch.cHSSponsors.storage.StorageInterface;
import top.zaltavel.ch.cHSSponsors.storage.YamlStorage;

public final class CHSSponsors extends JavaPlugin {
    /**
     * Set once in onEnable to either MySQLStorage or YamlStorage and handed to the command,
     * export, backup and placeholder objects, so they all read and write the same data.
     */
    private StorageInterface storage;
    private NotificationManager notificationManager;
    private ExportManager exportManager;
    private BackupManager backupManager;
    private PermissionManager permissionManager;

    private LanguageManager languageManager;
    private RewardManager rewardManager;

    private void printLogo(boolean isEnabled) {
        // The § prefix is a Minecraft colour code, and it is repeated at the start of every logo
        // line below.
        String color = isEnabled ? "§a" : "§c"; // 启用时用绿色，禁用时用红色
        getLogger().info("\n" + color +
            "   _____                                        \n" +
            color + "  / ___/____  ____  ____  _____  ____  _____\n" +
            color + "  \\__ \\/ __ \\/ __ \\/ __ \\/ ___/ / __ \\/ ___/\n" +
            color + " ___/ / /_/ / /_/ / / / (__  ) / /_/ / /    \n" +
            color + "/____/ .___/\\____/_/ /_/____/  \\____/_/     \n" +
            color + "     /_/                                        \n" +
            (isEnabled ? "§e赞助者插件已启用！" : "§e赞助者插件已禁用！"));
    }

    @Override
    public void onEnable() {
        // 保存默认配置
        saveDefaultConfig();
        
        // 初始化管理器
        languageManager = new LanguageManager(this);
        // Both helpers are built before the command executor, which is given the same instances.
        notificationManager = new NotificationManager(this);
        
        // 初始化存储
        boolean enableMysql = getConfig().getBoolean("enable-mysql", false);
        // A missing enable-mysql key reads as false, so YAML storage is the default;
        // saveDefaultConfig above runs first so a fresh install reads the shipped defaults.
        if (enableMysql) {
            storage = new MySQLStorage(this);
            getLogger().info("使用MySQL数据库存储");
        } else {
            storage = new YamlStorage(this);
            getLogger().info("使用YAML文件存储");
        }
        
        // 初始化存储系统
        storage.initialize();
        
        // 初始化其他管理器
        exportManager = new ExportManager(this, storage);
        // BackupManager starts its timer from its constructor when backups are enabled, so
        // storage.initialize must already have run by this point.
        backupManager = new BackupManager(this, storage);
        permissionManager = new PermissionManager(this);
        rewardManager = new RewardManager(this);
        
        // 注册命令
        getCommand("sponsors").setExecutor(new SponsorsCommand(this, storage, notificationManager, exportManager, languageManager));
        getCommand("sponsors").setTabCompleter(new SponsorsTabCompleter());
        
        // 注册 PlaceholderAPI 扩展
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // Registered only when the PlaceholderAPI plugin is present on the server.
            new SponsorsExpansion(this, storage).register();
            getLogger().info("PlaceholderAPI 扩展已注册");
        }

        // 打印启用 Logo
        printLogo(true);
    }

    @Override
    public void onDisable() {
        // storage is still null if onEnable stopped before a backend was chosen.
        if (storage != null) {
            storage.close();
        }
        printLogo(false);
    }
    
    /**
     * Rereads config.yml from disk, then lets the backup manager compare the new values and
     * restart its timer; only the backup manager is told about the reload here.
     */
    public void reloadPluginConfig() {
        // 重新加载配置文件
        reloadConfig();
        
        // 重新加载备份管理器配置
        if (backupManager != null) {
            backupManager.reloadConfig();
        }
    }

    /**
     * 获取语言管理器
     * @return LanguageManager 实例
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * 获取奖励管理器
     * @return RewardManager 实例
     */
    public RewardManager getRewardManager() {
        return rewardManager;
    }

    /**
     * 获取权限管理器
     * @return PermissionManager 实例
     */
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }
}
