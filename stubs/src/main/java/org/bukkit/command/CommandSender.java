// 替身（stand-in）：Bukkit 的命令发送者
package org.bukkit.command;

/**
 * Declares only three methods, where Bukkit's CommandSender also inherits Permissible's methods.
 */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
