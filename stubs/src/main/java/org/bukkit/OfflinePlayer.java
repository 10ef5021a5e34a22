// 替身（stand-in）：Bukkit 的 OfflinePlayer
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
