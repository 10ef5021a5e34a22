/*
 * Drives the /sponsors subcommands with YAML storage, from the console or from joined players, and
 * checks the exact replies. It also checks balances read back from sponsors.yml and the content of
 * exported CSVs and backup zips. Each test enables a fresh plugin, sometimes after seeding a data
 * file, so balances and history start from what the test sets up.
 */
package top.zaltavel.ch.cHSSponsors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * /sponsors 各子命令（YAML 存储）
 */
class SponsorsCommandTest extends ServerTestBase {
    /**
     * One day in milliseconds, used to backdate a history timestamp.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    void enablesWithBundledFilesAndAnswersHelp() throws Exception {
        enable();
        // Enabling is expected to create the default config, data and rewards files and seven
        // language files.
        for (String file : new String[] {"config.yml", "sponsors.yml", "rewards.yml", "lang/zh_CN.yml", "lang/en_US.yml",
                "lang/zh_TW.yml", "lang/ja_JP.yml", "lang/ko_KR.yml", "lang/ru_RU.yml", "lang/fr_FR.yml"}) {
            assertTrue(dataFile(file).exists(), file);
        }
        List<String> help = console("sponsors");
        assertEquals("===== 赞助者帮助 =====", help.get(0));
        // The console sees 12 help lines, and an unknown subcommand gets the same help.
        assertEquals(12, help.size());
        assertEquals(help, console("sponsors nothing"));
    }

    @Test
    void permissionsAreChecked() throws Exception {
        enable();
        assertEquals(List.of("你没有权限使用此命令！"), run(server.join("Bob"), "sponsors top"));
        // Amy holds only sponsors.use and sponsors.top. Each admin subcommand gets its own refusal
        // and no export file appears. Her help shows only the top line, and her balance stays 0.
        Player user = server.join("Amy", "sponsors.use", "sponsors.top");
        assertEquals(List.of("你没有权限添加赞助！"), run(user, "sponsors add Amy 10"));
        assertEquals(List.of("你没有权限执行此操作！"), run(user, "sponsors language"));
        assertEquals(List.of("你没有权限导出数据！"), run(user, "sponsors export sponsors"));
        assertEquals(List.of("你没有权限创建备份！"), run(user, "sponsors backup"));
        assertEquals(0, dataFile("exports").list().length);
        assertEquals(List.of("===== 赞助者帮助 =====", "/sponsors top - 赞助排行榜"), run(user, "sponsors"));
        assertEquals(0.0, sponsorship("Amy"));
    }

    @Test
    void addThenCheck() throws Exception {
        enable();
        assertEquals(List.of("玩家 Steve 赞助了 100.0，感谢支持！", "已为 Steve 增加 100.0，当前总额 100.0"),
            console("sponsors add Steve 100"));
        console("sponsors add Steve 50.5");
        assertEquals(List.of("玩家 Steve 的赞助总额为: 150.5"), console("sponsors check Steve"));
        assertEquals(List.of("用法: /sponsors check <玩家名称>"), console("sponsors check"));
    }

    @Test
    void badAmountOrMissingArgumentsChangeNothing() throws Exception {
        enable();
        // Non-numbers, zero and negatives are each rejected with the same message.
        for (String amount : new String[] {"abc", "0", "-5"}) {
            assertEquals(List.of("金额必须是大于 0 的数字！"), console("sponsors add Steve " + amount));
        }
        // A missing amount is a usage error. None of these attempts leave a balance or a history
        // row.
        assertEquals(List.of("用法错误！输入 /sponsors 查看帮助"), console("sponsors removemoney Steve"));
        assertEquals(0.0, sponsorship("Steve"));
        assertTrue(console("sponsors history Steve 30").contains("暂无记录"));
    }

    @Test
    void removeMoneyNeverGoesBelowZero() throws Exception {
        enable();
        console("sponsors add Steve 30");
        // Removing 50 from 30 reports the requested 50, but the balance is clamped to 0.0.
        assertEquals(List.of("管理员减少了玩家 Steve 的赞助金额 50.0", "已为 Steve 减少 50.0，当前总额 0.0"),
            console("sponsors removemoney Steve 50"));
        assertEquals(0.0, sponsorship("Steve"));
    }

    @Test
    void topOrdersHighestFirstAndLeavesOutZero() throws Exception {
        enable();
        assertEquals(List.of("===== 赞助排行榜 =====", "暂无赞助记录", "===================="), console("sponsors top"));
        console("sponsors add Alex 10");
        console("sponsors add Steve 30");
        console("sponsors add Zed 20");
        console("sponsors add Gone 5");
        // Gone drops to 0 and is left off the board. The others sort by amount, highest first,
        // whatever the order they were added in.
        console("sponsors removemoney Gone 5");
        assertEquals(List.of("===== 赞助排行榜 =====", "#1 Steve - 30.0", "#2 Zed - 20.0", "#3 Alex - 10.0",
            "===================="), console("sponsors top"));
    }

    @Test
    void listShowsPositiveBalancesAndTotalSumsThem() throws Exception {
        enable();
        assertTrue(console("sponsors list").contains("暂无赞助者"));
        console("sponsors add Steve 100");
        console("sponsors add Alex 20.5");
        console("sponsors add Gone 5");
        console("sponsors removemoney Gone 5");
        // Gone, at zero, is omitted, and the total is 100 + 20.5 = 120.5.
        assertEquals(List.of("===== 赞助者列表 =====", "Steve - 100.0", "Alex - 20.5", "===================="),
            console("sponsors list"));
        assertEquals(List.of("赞助总额：120.5"), console("sponsors total"));
    }

    @Test
    void historyAndStatsKeepToTheirWindow() throws Exception {
        // Seeds Steve at 40 with an ADD entry 10 days old, which is outside the 7-day window and
        // inside 30 days.
        write("sponsors.yml", "sponsors: {Steve: 40.0}\nhistory:\n- {player_name: Steve, amount: 40.0, operation_type: ADD,"
            + " operator: Admin, timestamp: " + (System.currentTimeMillis() - 10 * DAY) + "}\n");
        enable();
        console("sponsors add Steve 100");
        console("sponsors add Alex 50");
        console("sponsors removemoney Steve 30");
        List<String> history = console("sponsors history Steve");
        assertEquals("===== Steve 最近 7 天的赞助记录 =====", history.get(0));
        // The 7-day view is a header, Steve's ADD 100 and REMOVE 30, and a footer. Alex's row
        // belongs to another player and the seeded row is too old. With 30 days the seeded row is
        // included, making five lines.
        assertEquals(4, history.size());
        assertTrue(history.get(1).matches(".* 增加 100\\.0 操作者：CONSOLE"), history.get(1));
        assertTrue(history.get(2).matches(".* 减少 30\\.0 操作者：CONSOLE"), history.get(2));
        assertEquals(5, console("sponsors history Steve 30").size());
        assertEquals(List.of("用法错误！输入 /sponsors 查看帮助"), console("sponsors history"));

        // Stats are net over the window. 30 days counts 40 + 100 + 50 - 30 = 160; 7 days drops the
        // seeded 40, giving 120.
        assertEquals(List.of("===== 最近 30 天的赞助统计 =====", "最近 30 天净赞助：160.0", "===================="),
            console("sponsors stats"));
        assertEquals("最近 7 天净赞助：120.0", console("sponsors stats 7").get(1));
    }

    @Test
    void exportWritesCsvOfEachType() throws Exception {
        // 小数点为逗号的地区也写出 100.50
        Locale locale = Locale.getDefault();
        // The default Locale is changed for the whole run and restored in finally, so later tests
        // see the original.
        Locale.setDefault(Locale.GERMANY);
        try {
            exportCsvOfEachType();
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void exportCsvOfEachType() throws Exception {
        enable();
        console("sponsors add Steve 100.5");
        console("sponsors removemoney Steve 0.5");
        // 100.5 - 0.5 leaves 100, which is written with two decimals as 100.00.
        assertTrue(console("sponsors export sponsors").get(0).startsWith("数据已导出到: sponsors_"));
        assertEquals(List.of("玩家名称,赞助总额", "Steve,100.00"),
            Files.readAllLines(files("exports", "sponsors_")[0].toPath()));
        // The type is matched ignoring case, so HISTORY works. The unknown type "config" is
        // refused and writes nothing, which leaves two files.
        console("sponsors export HISTORY");
        List<String> history = Files.readAllLines(files("exports", "history_")[0].toPath());
        assertEquals("时间,玩家名称,操作类型,金额,操作者", history.get(0));
        assertTrue(history.get(1).endsWith(",Steve,ADD,100.50,CONSOLE"));
        assertTrue(history.get(2).endsWith(",Steve,REMOVE,0.50,CONSOLE"));
        assertEquals(List.of("导出类型必须是 sponsors 或 history！"), console("sponsors export config"));
        assertEquals(2, dataFile("exports").list().length);
    }

    @Test
    void backupZipsConfigDataAndCsv() throws Exception {
        enable();
        console("sponsors add Steve 100");
        assertTrue(console("sponsors backup").get(0).startsWith("备份已创建: backup_"));
        // The manual backup is expected in exports, holding config.yml, sponsors.yml and both CSVs
        // under data/, in that order.
        try (ZipFile zip = new ZipFile(files("exports", "backup_")[0])) {
            List<String> names = new ArrayList<>();
            zip.stream().map(ZipEntry::getName).forEach(names::add);
            assertEquals(List.of("config.yml", "sponsors.yml", "data/sponsors.csv", "data/history.csv"), names);
            String sponsors = new String(zip.getInputStream(zip.getEntry("data/sponsors.csv")).readAllBytes(), "UTF-8");
            assertTrue(sponsors.contains("Steve,100.00"));
        }
    }

    @Test
    void languageShowsSwitchesAndRefusesUnknown() throws Exception {
        enable();
        Player steve = server.join("Steve");
        List<String> shown = console("sponsors language");
        assertEquals("当前语言：zh_CN", shown.get(0));
        assertTrue(shown.get(1).contains("en_US") && shown.get(1).contains("fr_FR"));
        assertEquals(List.of("找不到语言 xx_XX"), console("sponsors language xx_XX"));
        // Switching returns nothing to the console. It is expected to announce in the new language
        // to the online player, save language.default, and change later replies.
        assertEquals(List.of(), console("sponsors language en_US"));
        assertEquals(List.of("§aLanguage changed to §een_US"), steve.messages);
        assertEquals("en_US", YamlConfiguration.loadConfiguration(dataFile("config.yml")).getString("language.default"));
        assertEquals(List.of("Total sponsorship: 0.0"), console("sponsors total"));
    }

    @Test
    void tabCompletesSubcommandsPlayersAndExportTypes() throws Exception {
        enable();
        server.join("Steve");
        // An empty second token offers all 11 subcommands.
        assertEquals(11, server.complete(server.console, "sponsors ").size());
        assertEquals(List.of("removemoney"), server.complete(server.console, "sponsors re"));
        // Matching ignores case, so "s" finds Steve.
        assertEquals(List.of("Steve"), server.complete(server.console, "sponsors history s"));
        assertEquals(List.of("history"), server.complete(server.console, "sponsors export h"));
        // top takes no second argument, so nothing is offered.
        assertEquals(List.of(), server.complete(server.console, "sponsors top "));
    }

    private double sponsorship(String player) {
        // Reads the balance directly from sponsors.yml on disk, giving 0.0 when the player is
        // absent.
        return YamlConfiguration.loadConfiguration(dataFile("sponsors.yml")).getDouble("sponsors." + player, 0.0);
    }
}
