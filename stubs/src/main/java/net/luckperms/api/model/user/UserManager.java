// 替身（stand-in）：LuckPerms 的用户管理器；与真实 LuckPerms 一样，只有在线玩家的用户已加载
package net.luckperms.api.model.user;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class UserManager {
    /**
     * Builds a new User on each call, where LuckPerms returns its loaded user.
     */
    public User getUser(UUID uuid) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getUniqueId().equals(uuid)) {
                return new User(player);
            }
        }
        return null;
    }

    // 替身中节点加入时已生效，无需另行保存
    public void saveUser(User user) {
    }
}
