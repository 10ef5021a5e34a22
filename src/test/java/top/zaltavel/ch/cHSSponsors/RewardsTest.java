/*
 * Tests rewards against the default rewards.yml. A first donation and cumulative tiers trigger
 * console commands, a total of 1000 grants sponsors.vip through the LuckPerms API, and packages
 * can be given or switched off by reloading the file. Reward commands show up as "[命令] " console
 * lines, which dispatched reads and then clears.
 */
package top.zaltavel.ch.cHSSponsors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import top.zaltavel.ch.cHSSponsors.rewards.RewardManager;

/**
 * 赞助后的奖励与 LuckPerms VIP 权限（rewards.yml 为随插件发布的默认文件）
 */
class RewardsTest extends ServerTestBase {

    @Test
    void addGivesFirstDonationOnceAndTiersAtTheirThreshold() throws Exception {
        enable();
        Player steve = server.join("Steve");
        server.dispatch(server.console, "sponsors add Steve 100");
        server.dispatch(server.console, "sponsors add Steve 400");
        server.dispatch(server.console, "sponsors add Alex 600");
        // Only Steve is online. His 100 triggers the first-donation diamond and reaching 500
        // triggers the 5-diamond tier. Alex's 600 produces no command.
        assertEquals(List.of("[命令] give Steve diamond 1", "[命令] give Steve diamond 5"), dispatched());
        assertEquals(List.of("§a感谢你的首次赞助！", "§a累计赞助达到 500，获得钻石 x5！"), rewardMessages(steve));

        server.dispatch(server.console, "sponsors add Steve 500");
        // Bringing Steve to 1000 yields exactly these two commands and no repeat of the
        // first-donation reward.
        assertEquals(List.of("[命令] give Steve diamond 5", "[命令] give Steve netherite_ingot 1"), dispatched());
    }

    @Test
    void vipGrantedFromATotalOfOneThousand() throws Exception {
        enable();
        Player steve = server.join("Steve");
        // 999 is one short of the 1000 needed, and the extra 1 crosses it.
        server.dispatch(server.console, "sponsors add Steve 999");
        assertFalse(steve.hasPermission("sponsors.vip"));
        server.dispatch(server.console, "sponsors add Steve 1");
        assertTrue(steve.hasPermission("sponsors.vip"));
    }

    @Test
    void givePackageOnlyForEnabledPackages() throws Exception {
        enable();
        Player steve = server.join("Steve");
        RewardManager rewards = plugin.getRewardManager();
        assertEquals(List.of("vip"), rewards.getEnabledPackages());
        assertEquals("&6VIP 套餐", rewards.getPackageName("vip"));
        assertEquals(30.0, rewards.getPackagePrice("vip"));
        assertEquals(List.of("&7获得 VIP 称号"), rewards.getPackageDescription("vip"));
        rewards.givePackage(steve, "vip");
        assertEquals(List.of("[命令] lp user Steve parent add vip"), dispatched());
        assertEquals(List.of("§a感谢购买 VIP 套餐！"), steve.messages);

        // An unknown package gives nothing. After vip is disabled in the file and reloadConfig
        // runs, vip gives nothing either, so Steve keeps only the one earlier message and no
        // package stays enabled.
        rewards.givePackage(steve, "gold");
        YamlConfiguration file = YamlConfiguration.loadConfiguration(dataFile("rewards.yml"));
        file.set("packages.vip.enabled", false);
        file.save(dataFile("rewards.yml"));
        rewards.reloadConfig();
        rewards.givePackage(steve, "vip");
        assertEquals(List.of(), dispatched());
        assertEquals(1, steve.messages.size());
        assertEquals(List.of(), rewards.getEnabledPackages());
    }

    // 控制台上显示过的奖励命令，读后清空
    private List<String> dispatched() {
        // The commands are collected before the console is cleared, so each call sees only
        // commands sent since the previous call.
        List<String> commands = server.console.messages.stream().filter(line -> line.startsWith("[命令] ")).toList();
        server.console.messages.clear();
        return commands;
    }

    private List<String> rewardMessages(Player player) {
        // Keeps only the first-donation and cumulative-tier messages, filtered by 首次 or 累计.
        return player.messages.stream().filter(line -> line.contains("首次") || line.contains("累计")).toList();
    }
}
