/*
 * Connects to LuckPerms when that plugin is present and uses it to grant a VIP node to large
 * sponsors, while plain permission checks go through Bukkit. The constructor runs the lookup once,
 * and the resulting flag gates every later LuckPerms call. All LuckPerms types are reached by
 * reflection through Class.forName, so this class loads and runs without LuckPerms on the
 * classpath; any reflective failure during a grant is logged and swallowed.
 */
package top.zaltavel.ch.cHSSponsors.permissions;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;

/**
 * 权限管理器
 * 处理与权限插件（如 LuckPerms）的集成
 */
public class PermissionManager {
    private final CHSSponsors plugin;
    /**
     * Set only after the LuckPerms service is found; while false, addSponsorPermissions returns at
     * once.
     */
    private boolean luckPermsEnabled = false;
    /**
     * Held as Object so the field type names no LuckPerms class; methods on it are called
     * reflectively.
     */
    private Object luckPerms = null;

    public PermissionManager(CHSSponsors plugin) {
        this.plugin = plugin;
        setupLuckPerms();
    }

    /**
     * 设置 LuckPerms 集成
     */
    private void setupLuckPerms() {
        // A missing plugin and a missing API class both log the same warning, while a loaded
        // plugin with no registered service provider leaves integration off without any message.
        if (Bukkit.getPluginManager().getPlugin("LuckPerms") != null) {
            try {
                // 尝试获取 LuckPerms API
                RegisteredServiceProvider<?> provider =
                    Bukkit.getServicesManager().getRegistration(Class.forName("net.luckperms.api.LuckPerms"));
                if (provider != null) {
                    this.luckPerms = provider.getProvider();
                    this.luckPermsEnabled = true;
                    plugin.getLogger().info("LuckPerms 支持已启用");
                }
            } catch (ClassNotFoundException e) {
                plugin.getLogger().warning("未找到 LuckPerms，权限增强功能将被禁用");
            }
        } else {
            plugin.getLogger().warning("未找到 LuckPerms，权限增强功能将被禁用");
        }
    }

    /**
     * 给予赞助者权限
     *
     * @param player 玩家
     * @param totalAmount 赞助金额
     */
    public void addSponsorPermissions(Player player, double totalAmount) {
        if (!luckPermsEnabled) {
            return;
        }

        try {
            Class<?> lpUserClass = Class.forName("net.luckperms.api.model.user.User");
            Class<?> lpClass = Class.forName("net.luckperms.api.LuckPerms");
            
            // 获取 LuckPerms 用户对象
            Object userManager = lpClass.getMethod("getUserManager").invoke(luckPerms);
            Object user = userManager.getClass()
                .getMethod("getUser", UUID.class).invoke(userManager, player.getUniqueId());
            
            if (user != null) {
                // Only totals of at least 1000 get the node: 999.99 adds nothing, 1000 adds
                // sponsors.vip. A lower total never removes a node granted earlier.
                if (totalAmount >= 1000) {
                    // 设置 VIP 赞助者权限节点
                    Class<?> nodeClass = Class.forName("net.luckperms.api.node.Node");
                    Object builder = nodeClass.getMethod("builder", String.class)
                        .invoke(null, "sponsors.vip");
                    Object node = builder.getClass().getMethod("build")
                        .invoke(builder);
                    
                    // The node goes onto the user's data before saveUser is called with that same
                    // user object.
                    Object data = lpUserClass.getMethod("data").invoke(user);
                    data.getClass().getMethod("add", nodeClass).invoke(data, node);
                    
                    // 保存用户数据
                    userManager.getClass().getMethod("saveUser", lpUserClass)
                        .invoke(userManager, user);
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("设置 LuckPerms 权限时出错: " + e.getMessage());
        }
    }

    /**
     * 检查玩家是否拥有特定权限
     *
     * @param player 玩家
     * @param permission 权限节点
     * @return 是否拥有权限
     */
    public boolean hasPermission(Player player, String permission) {
        return player.hasPermission(permission);
    }
}
