/*
 * Offers tab completion for /sponsors. The first argument gets the fixed subcommand list. The
 * second argument gets online player names after add, removemoney, check or history, and the two
 * export types after export; every other position gets nothing. The gathered options are then
 * narrowed, ignoring case, to those that start with the argument being typed.
 */
package top.zaltavel.ch.cHSSponsors.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /sponsors 的 Tab 补全
 * 第一个参数补全子命令，第二个参数补全在线玩家名或导出类型
 */
public class SponsorsTabCompleter implements TabCompleter {
    private static final List<String> SUBCOMMANDS = Arrays.asList(
        "add", "removemoney", "check", "top", "list", "total", "history", "stats", "export", "backup", "language");
    // 第二个参数为玩家名的子命令
    private static final List<String> PLAYER_SUBCOMMANDS = Arrays.asList("add", "removemoney", "check", "history");

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && PLAYER_SUBCOMMANDS.contains(args[0].toLowerCase())) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                options.add(player.getName());
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("export")) {
            options.addAll(Arrays.asList("sponsors", "history"));
        }

        // 只保留以已输入内容开头的选项
        String typed = args[args.length - 1].toLowerCase();
        // This reads the last argument, so args must hold at least one element. An empty last
        // argument, as after "sponsors ", passes every option through, because every string starts
        // with "".
        options.removeIf(option -> !option.toLowerCase().startsWith(typed));
        return options;
    }
}
