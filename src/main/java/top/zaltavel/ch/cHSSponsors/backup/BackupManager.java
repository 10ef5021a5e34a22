/*
 * Writes timestamped zip snapshots of the sponsorship data into the plugin's backups folder, each
 * holding a sponsors.csv of totals and a history.csv of every record, and deletes old snapshots
 * after each successful write. A Bukkit timer, started from the constructor when backup.enabled is
 * true, calls createBackup once per interval. reloadConfig cancels and restarts that timer when
 * the enabled flag or interval changes. backupEnabled, backupInterval and backupTask are the state
 * shared between the constructor, startBackupTask, stopBackupTask and reloadConfig.
 */
package top.zaltavel.ch.cHSSponsors.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.scheduler.BukkitRunnable;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;
import top.zaltavel.ch.cHSSponsors.model.SponsorshipRecord;
import top.zaltavel.ch.cHSSponsors.storage.StorageInterface;

public class BackupManager {
    private final CHSSponsors plugin;
    private final StorageInterface storage;
    private final File backupDir;
    private final SimpleDateFormat dateFormat;
    private boolean backupEnabled;
    /**
     * Interval in server ticks at 20 per second; the default 24 hours gives 24*3600*20 =
     * 1,728,000.
     */
    private long backupInterval;
    /**
     * Final and read only in the constructor, so reloadConfig leaves the retention period
     * unchanged until a new BackupManager is built.
     */
    private final int keepDays;
    /**
     * The scheduled timer, or null when none is running.
     */
    private BukkitRunnable backupTask;

    public BackupManager(CHSSponsors plugin, StorageInterface storage) {
        this.plugin = plugin;
        this.storage = storage;
        // Used only for file names; the fixed-width pattern makes names sort in time order and
        // keeps colons out of them.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        
        // 创建备份目录
        this.backupDir = new File(plugin.getDataFolder(), "backups");
        if (!backupDir.exists()) {
            backupDir.mkdirs();
        }

        // 读取配置
        this.backupEnabled = plugin.getConfig().getBoolean("backup.enabled", true);
        int intervalHours = plugin.getConfig().getInt("backup.interval", 24);
        // Evaluated left to right, so hours*60*60 is computed as an int before the 20L widens the
        // result to long.
        this.backupInterval = intervalHours * 60 * 60 * 20L; // 转换为tick
        this.keepDays = plugin.getConfig().getInt("backup.keep-days", 7);

        // 启动自动备份
        if (backupEnabled) {
            startBackupTask();
        }
    }

    private void startBackupTask() {
        // Any earlier timer is cancelled first, so at most one timer from this manager runs at a
        // time.
        if (backupTask != null) {
            backupTask.cancel();
        }

        backupTask = new BukkitRunnable() {
            @Override
            public void run() {
                createBackup();
            }
        };

        // Both the first delay and the period equal the interval, so the first backup comes one
        // full interval after start rather than at once. runTaskTimer runs on the main server
        // thread, so each backup's storage reads and zip writes happen there.
        backupTask.runTaskTimer(plugin, backupInterval, backupInterval);
        // Converts ticks back to hours with integer division: 1,728,000/20/60/60 = 24.
        plugin.getLogger().info("自动备份已启用，间隔: " + (backupInterval / 20 / 60 / 60) + "小时");
    }

    public void stopBackupTask() {
        if (backupTask != null) {
            backupTask.cancel();
            backupTask = null;
        }
    }

    /**
     * On an IOException the error is logged and cleanOldBackups is skipped, because cleanup runs
     * only after both entries are written.
     */
    public void createBackup() {
        String timestamp = dateFormat.format(new Date());
        File backupFile = new File(backupDir, "backup_" + timestamp + ".zip");

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupFile))) {
            // 备份赞助数据
            backupSponsorsData(zos);
            // 备份历史记录
            backupHistoryData(zos);
            
            plugin.getLogger().info("自动备份已完成: " + backupFile.getName());
            
            // 清理旧备份
            cleanOldBackups();
        } catch (IOException e) {
            plugin.getLogger().severe("自动备份失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void backupSponsorsData(ZipOutputStream zos) throws IOException {
        ZipEntry entry = new ZipEntry("sponsors.csv");
        zos.putNextEntry(entry);
        
        // The writer wraps the zip stream and is only flushed, not closed, because closing it
        // would also close zos before the next entry is added.
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(zos, "UTF-8"));
        writer.println("玩家名称,赞助总额");

        // Integer.MAX_VALUE as the limit asks storage for every sponsor rather than a top slice.
        List<Map.Entry<String, Double>> sponsors = storage.getTopSponsors(Integer.MAX_VALUE);
        for (Map.Entry<String, Double> sponsor : sponsors) {
            // Each row is the name followed by the total with two decimals, so 12.5 is written as
            // 12.50.
            writer.printf("%s,%.2f%n",
                sponsor.getKey(),
                sponsor.getValue()
            );
        }
        writer.flush();
        zos.closeEntry();
    }

    private void backupHistoryData(ZipOutputStream zos) throws IOException {
        ZipEntry entry = new ZipEntry("history.csv");
        zos.putNextEntry(entry);
        
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(zos, "UTF-8"));
        writer.println("时间,玩家名称,操作类型,金额,操作者");

        long endTime = System.currentTimeMillis();
        // A start of 0 ms (the epoch) with the end set to now makes the window cover every
        // timestamp up to the moment of the backup.
        long startTime = 0; // 从最早的记录开始

        List<SponsorshipRecord> history = storage.getHistory(null, startTime, endTime);
        // Readable record times use a separate pattern from the file-name formatter.
        SimpleDateFormat recordDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (SponsorshipRecord record : history) {
            writer.printf("%s,%s,%s,%.2f,%s%n",
                recordDateFormat.format(new Date(record.getTimestamp())),
                record.getPlayerName(),
                record.getOperationType(),
                record.getAmount(),
                record.getOperator()
            );
        }
        writer.flush();
        zos.closeEntry();
    }

    private void cleanOldBackups() {
        // A keep-days value of zero or less turns cleanup off, so every backup is kept.
        if (keepDays <= 0) return;

        // Only files named backup_*.zip are considered, so other files in the folder are never
        // deleted.
        File[] backups = backupDir.listFiles((dir, name) -> name.startsWith("backup_") && name.endsWith(".zip"));
        // listFiles returns null when the folder is missing or cannot be read.
        if (backups == null) return;

        long now = System.currentTimeMillis();
        // keepDays*24*60*60 is computed as an int and then widened by 1000L; 7 days gives
        // 604,800,000 ms.
        long keepTime = keepDays * 24 * 60 * 60 * 1000L;

        for (File backup : backups) {
            // Age is judged from the file's last-modified time, not from the timestamp in its
            // name.
            if (now - backup.lastModified() > keepTime) {
                if (!backup.delete()) {
                    plugin.getLogger().warning("无法删除旧备份文件: " + backup.getName());
                } else {
                    plugin.getLogger().info("已删除过期备份: " + backup.getName());
                }
            }
        }
    }
    
    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        // 保存当前备份状态
        boolean wasEnabled = this.backupEnabled;
        long oldInterval = this.backupInterval;
        
        // 重新读取配置
        boolean newBackupEnabled = plugin.getConfig().getBoolean("backup.enabled", true);
        int newIntervalHours = plugin.getConfig().getInt("backup.interval", 24);
        long newBackupInterval = newIntervalHours * 60 * 60 * 20L; // 转换为tick
        
        // 如果备份状态或间隔发生变化，重启备份任务
        if (newBackupEnabled != wasEnabled || newBackupInterval != oldInterval) {
            this.backupEnabled = newBackupEnabled;
            this.backupInterval = newBackupInterval;
            // The timer is restarted only when something changed, so a reload with the same values
            // keeps the current schedule and its countdown.
            stopBackupTask();
            if (newBackupEnabled) {
                // When backups are now disabled, stopBackupTask above leaves no timer running.
                startBackupTask();
            }
        }
    }
}
