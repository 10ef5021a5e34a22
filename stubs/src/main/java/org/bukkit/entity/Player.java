// 替身（stand-in）：Bukkit 的在线玩家；消息显示在控制台并记录下来，权限来自加入时给的权限和 LuckPerms 替身
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

import standin.Sender;

/**
 * In Bukkit, Player is an interface, not a class.
 */
public class Player extends Sender implements OfflinePlayer {
    public Player(String name, String... permissions) {
        super(name, new HashSet<>(Arrays.asList(permissions)));
    }

    // 离线模式服务器的 UUID 算法
    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + getName()).getBytes(StandardCharsets.UTF_8));
    }
}
