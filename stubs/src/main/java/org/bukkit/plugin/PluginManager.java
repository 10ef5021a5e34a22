// 替身（stand-in）：Bukkit 的插件管理器，按名称找已加载的插件
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginManager {
    private final Map<String, Plugin> plugins = new HashMap<>();

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Bukkit's PluginManager has no such method.
     */
    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }
}
