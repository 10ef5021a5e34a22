// 替身（stand-in）：Bukkit API 的静态入口，只含 CHSSponsors 调用的成员，状态都在 standin.Server
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

import standin.Server;

public final class Bukkit {
    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return Server.current.pluginManager;
    }

    public static ServicesManager getServicesManager() {
        return Server.current.servicesManager;
    }

    public static Collection<Player> getOnlinePlayers() {
        return Server.current.players.values();
    }

    // 与真实服务器一样不区分大小写
    public static Player getPlayerExact(String name) {
        return Server.current.players.get(name.toLowerCase());
    }

    // 发给所有在线玩家和控制台
    public static void broadcastMessage(String message) {
        // Every player gets the message and nothing is returned. Bukkit limits it to holders of
        // bukkit.broadcast.user and returns the recipient count.
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
        getConsoleSender().sendMessage(message);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return Server.current.dispatch(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return Server.current.console;
    }
}
