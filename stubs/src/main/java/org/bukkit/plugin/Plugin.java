// 替身（stand-in）：Bukkit 的插件
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
