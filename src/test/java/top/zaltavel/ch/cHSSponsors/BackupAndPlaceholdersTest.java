/*
 * Tests the timed backup task and its restart by reloadPluginConfig, the sponsors PlaceholderAPI
 * expansion, and starting up without PlaceholderAPI. Timer steps are counted in server ticks
 * through server.advance, while backup age is measured in file modification milliseconds, which is
 * why the file defines two unit constants.
 */
package top.zaltavel.ch.cHSSponsors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.zip.ZipFile;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * 自动备份、reloadPluginConfig 与 PlaceholderAPI 占位符
 */
class BackupAndPlaceholdersTest extends ServerTestBase {
    /**
     * One hour in ticks at 20 per second: 60 * 60 * 20 = 72000.
     */
    private static final long HOUR = 60 * 60 * 20L;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    void automaticBackupEachIntervalDeletesOnlyExpiredOnes() throws Exception {
        write("config.yml", "backup:\n  enabled: true\n  interval: 1\n  keep-days: 7\n");
        enable();
        console("sponsors add Steve 100");
        File expired = oldBackup("backup_expired.zip", 8);
        File recent = oldBackup("backup_recent.zip", 6);
        // One tick short of interval 1 (an hour), nothing has run yet, so only the two planted
        // files match.
        server.advance(HOUR - 1);
        assertEquals(2, files("backups", "backup_").length);
        // The last tick is expected to write a new backup and delete files older than keep-days 7.
        // The 8-day file goes and the 6-day file stays.
        server.advance(1);
        assertFalse(expired.exists());
        assertTrue(recent.exists());
        // The planted names lack the "backup_20" prefix, so only the generated backup is counted.
        File[] backups = files("backups", "backup_20");
        assertEquals(1, backups.length);
        try (ZipFile zip = new ZipFile(backups[0])) {
            assertTrue(new String(zip.getInputStream(zip.getEntry("sponsors.csv")).readAllBytes(), "UTF-8").contains("Steve,100.00"));
            assertTrue(new String(zip.getInputStream(zip.getEntry("history.csv")).readAllBytes(), "UTF-8").contains(",Steve,ADD,100.00,CONSOLE"));
        }
    }

    @Test
    void reloadPluginConfigStopsAndRestartsTheTimer() throws Exception {
        write("config.yml", "backup:\n  enabled: true\n  interval: 1\n");
        enable();
        plugin.getConfig().set("backup.enabled", false);
        plugin.saveConfig();
        plugin.reloadPluginConfig();
        server.advance(HOUR);
        assertEquals(0, files("backups", "backup_").length);

        plugin.getConfig().set("backup.enabled", true);
        plugin.getConfig().set("backup.interval", 2);
        plugin.saveConfig();
        plugin.reloadPluginConfig();
        // After interval 2 takes effect, the first hour writes nothing and the second hour writes
        // one backup, which shows the timer restarted with the new interval.
        server.advance(HOUR);
        assertEquals(0, files("backups", "backup_").length);
        server.advance(HOUR);
        assertEquals(1, files("backups", "backup_").length);
    }

    @Test
    void placeholders() throws Exception {
        enable();
        console("sponsors add Steve 100");
        console("sponsors add Alex 250.5");
        Player steve = server.join("Steve");
        // The total is 350.50 and Steve ranks 2nd behind Alex. An empty rank 3 gives 无,
        // top_amount_x gives 0.00 and top_name_0 gives 无. The unknown key is left unreplaced.
        assertEquals("350.50 100.00 2 Alex 250.50 无 0.00 无 %sponsors_unknown%", PlaceholderAPI.setPlaceholders(steve,
            "%sponsors_total% %sponsors_amount% %sponsors_rank% %sponsors_top_name_1% %sponsors_top_amount_1%"
                + " %sponsors_top_name_3% %sponsors_top_amount_x% %sponsors_top_name_0% %sponsors_unknown%"));
        // A player with no record is expected to read as unranked with 0.00.
        assertEquals("未排名 0.00", PlaceholderAPI.setPlaceholders(new Player("Nobody"), "%sponsors_rank% %sponsors_amount%"));
    }

    @Test
    void enablesWithoutPlaceholderAPI() throws Exception {
        enable(false);
        assertTrue(server.expansions.isEmpty());
        assertEquals("赞助总额：0.0", console("sponsors total").get(0));
    }

    /**
     * Creates an empty file under backups and sets its modification time the given number of days
     * before now. For example, 8 days is now minus 8 * DAY.
     */
    private File oldBackup(String name, int days) throws Exception {
        write("backups/" + name, "");
        dataFile("backups/" + name).setLastModified(System.currentTimeMillis() - days * DAY);
        return dataFile("backups/" + name);
    }
}
