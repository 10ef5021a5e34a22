/*
 * Handles /sponsors: it checks the base sponsors.use permission, lowercases the first argument and
 * sends each subcommand to its own handler, several of which require an extra permission first.
 * Handlers read and change totals through the shared storage object and build replies from
 * language keys filled with placeholder maps. add and removemoney also notify through
 * NotificationManager, and after an add for an online target they hand out rewards and sponsor
 * permissions through the plugin's reward and permission managers. Export and manual backup
 * requests are passed to ExportManager.
 */
package top.zaltavel.ch.cHSSponsors.commands;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;
import top.zaltavel.ch.cHSSponsors.export.ExportManager;
import top.zaltavel.ch.cHSSponsors.language.LanguageManager;
import top.zaltavel.ch.cHSSponsors.model.SponsorshipRecord;
import top.zaltavel.ch.cHSSponsors.notifications.NotificationManager;
import top.zaltavel.ch.cHSSponsors.storage.StorageInterface;

public class SponsorsCommand implements CommandExecutor {
    private final CHSSponsors plugin;
    private final StorageInterface storage;
    private final NotificationManager notificationManager;
    private final ExportManager exportManager;
    private final LanguageManager languageManager;

    public SponsorsCommand(CHSSponsors plugin, StorageInterface storage, NotificationManager notificationManager, ExportManager exportManager, LanguageManager languageManager) {
        this.plugin = plugin;
        this.storage = storage;
        this.notificationManager = notificationManager;
        this.exportManager = exportManager;
        this.languageManager = languageManager;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This is checked before any argument is read, so a sender without sponsors.use sees only
        // this message, even when asking for help.
        if (!sender.hasPermission("sponsors.use")) {
            sender.sendMessage(ChatColor.RED + "你没有权限使用此命令！");
            return true;
        }

        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Lowercased so ADD and Add reach the same case; the later arguments keep their original
        // case.
        String action = args[0].toLowerCase();
        switch (action) {
            case "add":
                if (!sender.hasPermission("sponsors.add")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限添加赞助！");
                    return true;
                }
                // add and removemoney share one handler, which tells them apart by reading args[0]
                // again.
                handleMoneyOperation(sender, args);
                break;

            case "removemoney":
                if (!sender.hasPermission("sponsors.removemoney")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限减少赞助！");
                    return true;
                }
                handleMoneyOperation(sender, args);
                break;

            case "check":
                if (!sender.hasPermission("sponsors.check")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限查看赞助信息！");
                    return true;
                }
                handleCheck(sender, args);
                break;

            case "top":
                if (!sender.hasPermission("sponsors.top")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限查看排行榜！");
                    return true;
                }
                handleTop(sender);
                break;

            // list, total, history and stats run with only the sponsors.use check from the top of
            // the method.
            case "list":
                handleList(sender);
                break;

            case "total":
                handleTotal(sender);
                break;

            case "history":
                handleHistory(sender, args);
                break;

            case "stats":
                handleStats(sender, args);
                break;

            case "export":
                if (!sender.hasPermission("sponsors.export")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限导出数据！");
                    return true;
                }
                handleExport(sender, args);
                break;

            case "backup":
                if (!sender.hasPermission("sponsors.backup")) {
                    sender.sendMessage(ChatColor.RED + "你没有权限创建备份！");
                    return true;
                }
                handleBackup(sender);
                break;

            case "language":
                // Changing the language needs sponsors.admin, and this denial text comes from the
                // language file, unlike the fixed text in the other cases.
                if (!sender.hasPermission("sponsors.admin")) {
                    sender.sendMessage(languageManager.getMessage("no-permission"));
                    return true;
                }
                
                // With no further argument, one placeholder map fills both the current-language
                // and available-languages messages.
                if (args.length == 1) {
                    String currentLang = languageManager.getCurrentLanguage();
                    String availableLangs = String.join(", ", languageManager.getAvailableLanguages());
                    Map<String, String> placeholders = new HashMap<>();
                    placeholders.put("language", currentLang);
                    placeholders.put("languages", availableLangs);
                    sender.sendMessage(languageManager.formatMessage("language.current", placeholders));
                    sender.sendMessage(languageManager.formatMessage("language.available", placeholders));
                    return true;
                }
                
                if (args.length == 2) {
                    String newLang = args[1];
                    // When the switch succeeds, the message is formatted after it and sent to
                    // every online player, so a console sender does not receive it; when
                    // setServerLanguage returns false, only the sender gets not-found.
                    if (languageManager.setServerLanguage(newLang)) {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("language", newLang);
                        String message = languageManager.formatMessage("language.changed", placeholders);
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            player.sendMessage(message);
                        }
                    } else {
                        Map<String, String> placeholders = new HashMap<>();
                        placeholders.put("language", newLang);
                        sender.sendMessage(languageManager.formatMessage("language.not-found", placeholders));
                    }
                    return true;
                }
                
                // More than two arguments returns false, which makes Bukkit show the command's
                // usage text.
                return false;

            default:
                // Any unknown subcommand falls back to the help list.
                sendHelpMessage(sender);
                break;
        }
        return true;
    }

    private void handleCheck(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "用法: /sponsors check <玩家名称>");
            return;
        }

        String playerName = args[1];
        // The total is printed with Java's default double formatting, so 50 shows as 50.0, and the
        // text is fixed here rather than taken from the language file.
        double amount = storage.getSponsorship(playerName);
        // 使用简单的消息格式
        sender.sendMessage(ChatColor.YELLOW + "玩家 " + playerName + " 的赞助总额为: " + amount);
    }

    private void handleTop(CommandSender sender) {
        // Storage returns at most ten entries; ranks are numbered from 1 in the order storage
        // returns them.
        List<Map.Entry<String, Double>> topSponsors = storage.getTopSponsors(10);
        sender.sendMessage(languageManager.getMessage("top.header"));
        
        // The header and footer are sent even when there are no entries.
        if (topSponsors.isEmpty()) {
            sender.sendMessage(languageManager.getMessage("top.empty"));
        } else {
            int rank = 1;
            for (Map.Entry<String, Double> entry : topSponsors) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("rank", String.valueOf(rank));
                placeholders.put("player", entry.getKey());
                placeholders.put("amount", String.valueOf(entry.getValue()));
                sender.sendMessage(languageManager.formatMessage("top.format", placeholders));
                rank++;
            }
        }
        
        sender.sendMessage(languageManager.getMessage("top.footer"));
    }

    private void handleList(CommandSender sender) {
        List<String> sponsors = storage.getAllSponsors();
        sender.sendMessage(languageManager.getMessage("list.header"));
        
        if (sponsors.isEmpty()) {
            sender.sendMessage(languageManager.getMessage("list.empty"));
        } else {
            for (String sponsor : sponsors) {
                Map<String, String> placeholders = new HashMap<>();
                placeholders.put("player", sponsor);
                // This does one extra storage lookup for each listed name, on top of
                // getAllSponsors.
                placeholders.put("amount", String.valueOf(storage.getSponsorship(sponsor)));
                sender.sendMessage(languageManager.formatMessage("list.format", placeholders));
            }
        }
        
        sender.sendMessage(languageManager.getMessage("list.footer"));
    }

    private void handleTotal(CommandSender sender) {
        double total = storage.getTotalSponsorship();
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("amount", String.valueOf(total));
        sender.sendMessage(languageManager.formatMessage("total.message", placeholders));
    }

    private void handleHistory(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(languageManager.getMessage("invalid-usage"));
            return;
        }

        String playerName = args[1];
        int days;
        try {
            // days defaults to 7 when omitted; a non-numeric value ends the command with
            // invalid-usage.
            days = args.length > 2 ? Integer.parseInt(args[2]) : 7;
        } catch (NumberFormatException e) {
            sender.sendMessage(languageManager.getMessage("invalid-usage"));
            return;
        }
        
        long endTime = System.currentTimeMillis();
        // days*24*60*60 is computed as an int and then widened by 1000L; 7 days puts the start
        // 604,800,000 ms before now.
        long startTime = endTime - (days * 24 * 60 * 60 * 1000L);

        List<SponsorshipRecord> history = storage.getHistory(playerName, startTime, endTime);
        
        Map<String, String> headerPlaceholders = new HashMap<>();
        headerPlaceholders.put("player", playerName);
        headerPlaceholders.put("days", String.valueOf(days));
        sender.sendMessage(languageManager.formatMessage("history.header", headerPlaceholders));
        
        if (history.isEmpty()) {
            sender.sendMessage(languageManager.getMessage("history.empty"));
        } else {
            for (SponsorshipRecord record : history) {
                Map<String, String> placeholders = new HashMap<>();
                // Date.toString uses the JVM's default format and time zone.
                placeholders.put("date", new Date(record.getTimestamp()).toString());
                
                // Any operation type other than exactly "ADD" is shown as a removal.
                String operationType = record.getOperationType().equals("ADD") ? 
                    languageManager.getMessage("operation.add") : 
                    languageManager.getMessage("operation.remove");
                    
                placeholders.put("type", operationType);
                placeholders.put("amount", String.valueOf(record.getAmount()));
                placeholders.put("operator", record.getOperator());
                sender.sendMessage(languageManager.formatMessage("history.format", placeholders));
            }
        }
        
        sender.sendMessage(languageManager.getMessage("history.footer"));
    }

    private void handleStats(CommandSender sender, String[] args) {
        int days;
        try {
            // Here the day count is args[1] because stats takes no player name; it defaults to 30,
            // which is 2,592,000,000 ms back.
            days = args.length > 1 ? Integer.parseInt(args[1]) : 30;
        } catch (NumberFormatException e) {
            sender.sendMessage(languageManager.getMessage("invalid-usage"));
            return;
        }
        
        long endTime = System.currentTimeMillis();
        long startTime = endTime - (days * 24 * 60 * 60 * 1000L);

        double total = storage.getTotalBetween(startTime, endTime);
        
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("days", String.valueOf(days));
        placeholders.put("amount", String.valueOf(total));
        
        // The header and total lines get the same placeholder map; the footer is sent without
        // placeholders.
        sender.sendMessage(languageManager.formatMessage("stats.header", placeholders));
        sender.sendMessage(languageManager.formatMessage("stats.total", placeholders));
        sender.sendMessage(languageManager.getMessage("stats.footer"));
    }

    private void handleMoneyOperation(CommandSender sender, String[] args) {
        // Needs the action, the player and the amount; args[0] is add or removemoney.
        if (args.length < 3) {
            sender.sendMessage(languageManager.getMessage("invalid-usage"));
            return;
        }

        String playerName = args[1];
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
            // Zero and negative amounts are rejected, so the direction comes only from the
            // subcommand, never from the sign of the amount.
            if (amount <= 0) {
                sender.sendMessage(languageManager.getMessage("invalid-amount"));
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(languageManager.getMessage("invalid-amount"));
            return;
        }

        // Anything other than add counts as a removal; only add and removemoney reach this method.
        boolean isAdd = args[0].equalsIgnoreCase("add");
        // Read before the change so that an earlier total of exactly 0 can be treated as a first
        // donation below. For example, 0 followed by an add of 50 gives the first-donation reward
        // and then checkTotalRewards with 50.
        double previousAmount = storage.getSponsorship(playerName);
        try {
            if (isAdd) {
                storage.addSponsorship(playerName, amount, sender.getName());
            } else {
                storage.removeSponsorship(playerName, amount, sender.getName());
            }
        } catch (IllegalStateException e) {
            // 数据未能保存：不发送通知和奖励
            sender.sendMessage(ChatColor.RED + "操作失败: " + e.getMessage());
            return;
        }

        // 发送通知
        notificationManager.notifySponsorship(playerName, amount, isAdd);

        // 发送消息给命令执行者
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("player", playerName);
        placeholders.put("amount", String.valueOf(amount));
        // Read again after the change, so the reply and the reward checks use the stored total
        // rather than previous + amount.
        double currentAmount = storage.getSponsorship(playerName);
        placeholders.put("total", String.valueOf(currentAmount));
        
        if (isAdd) {
            sender.sendMessage(languageManager.formatMessage("add.success", placeholders));
            // 在线玩家：首次赞助奖励、累计赞助奖励和 VIP 权限
            Player player = Bukkit.getPlayerExact(playerName);
            if (player != null) {
                if (previousAmount == 0) {
                    plugin.getRewardManager().giveFirstDonationReward(player);
                }
                plugin.getRewardManager().checkTotalRewards(player, currentAmount);
                plugin.getPermissionManager().addSponsorPermissions(player, currentAmount);
            }
        } else {
            // A removal sends only this reply; rewards and permissions are not changed here.
            sender.sendMessage(languageManager.formatMessage("remove.success", placeholders));
        }
    }
    
    private void handleExport(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "用法: /sponsors export <sponsors|history>");
            return;
        }
        
        // The type is lowercased and limited to the two names that ExportManager is given.
        String type = args[1].toLowerCase();
        if (!type.equals("sponsors") && !type.equals("history")) {
            sender.sendMessage(ChatColor.RED + "导出类型必须是 sponsors 或 history！");
            return;
        }
        
        exportManager.exportToCSV(sender, type);
    }
    
    private void handleBackup(CommandSender sender) {
        // A manual backup goes through ExportManager, not the timer-driven BackupManager.
        exportManager.createBackup(sender);
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(languageManager.getMessage("help.header"));

        // Each help line is shown only when the sender holds the permission node named beside it.
        if (sender.hasPermission("sponsors.add")) {
            sender.sendMessage(languageManager.getMessage("help.commands.add"));
        }
        if (sender.hasPermission("sponsors.removemoney")) {
            sender.sendMessage(languageManager.getMessage("help.commands.removemoney"));
        }
        if (sender.hasPermission("sponsors.check")) {
            sender.sendMessage(languageManager.getMessage("help.commands.check"));
        }
        if (sender.hasPermission("sponsors.top")) {
            sender.sendMessage(languageManager.getMessage("help.commands.top"));
        }
        if (sender.hasPermission("sponsors.list")) {
            sender.sendMessage(languageManager.getMessage("help.commands.list"));
        }
        if (sender.hasPermission("sponsors.total")) {
            sender.sendMessage(languageManager.getMessage("help.commands.total"));
        }
        if (sender.hasPermission("sponsors.history")) {
            sender.sendMessage(languageManager.getMessage("help.commands.history"));
        }
        if (sender.hasPermission("sponsors.stats")) {
            sender.sendMessage(languageManager.getMessage("help.commands.stats"));
        }
        if (sender.hasPermission("sponsors.export")) {
            sender.sendMessage(languageManager.getMessage("help.commands.export"));
        }
        if (sender.hasPermission("sponsors.backup")) {
            sender.sendMessage(languageManager.getMessage("help.commands.backup"));
        }
        if (sender.hasPermission("sponsors.language")) {
            sender.sendMessage(languageManager.getMessage("help.commands.language"));
        }
    }
}
