// 替身（stand-in）：PlaceholderAPI 的扩展基类
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.Server;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Always returns true here. In PlaceholderAPI, registration can fail and return false.
     */
    public boolean register() {
        Server.current.expansions.put(getIdentifier().toLowerCase(), this);
        Server.print("[PlaceholderAPI] 已注册扩展: " + getIdentifier() + " [" + getVersion() + "] 作者 " + getAuthor());
        return true;
    }
}
