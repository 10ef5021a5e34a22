/*
 * Writes sponsor totals and sponsorship history from storage into UTF-8 CSV files under the
 * plugin's "exports" folder, and packs the config files plus fresh CSV snapshots into zip backups
 * in the same folder. exportToCSV and createBackup are the entry points, and both report the
 * outcome to the command sender. Both go through exportSponsors and exportHistory, which write
 * into a PrintWriter they are given, so each CSV layout is defined in one place. Output names
 * carry a timestamp from the shared dateFormat.
 */
package top.zaltavel.ch.cHSSponsors.export;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;
import top.zaltavel.ch.cHSSponsors.model.SponsorshipRecord;
import top.zaltavel.ch.cHSSponsors.storage.StorageInterface;

public class ExportManager {
    private final CHSSponsors plugin;
    private final StorageInterface storage;
    /**
     * Every CSV and zip produced here is written to this folder, which the constructor creates if
     * it is absent.
     */
    private final File exportDir;
    private final SimpleDateFormat dateFormat;
    
    public ExportManager(CHSSponsors plugin, StorageInterface storage) {
        this.plugin = plugin;
        this.storage = storage;
        // The pattern has no spaces or colons, so its output can go straight into a file name. Two
        // exports of the same type within one second get the same name, and the later one
        // truncates the earlier file.
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        this.exportDir = new File(plugin.getDataFolder(), "exports");
        
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
    }
    
    /**
     * The type is matched case-insensitively, but the file name keeps the type as given, so
     * "Sponsors" produces "Sponsors_<timestamp>.csv" with the sponsors layout.
     */
    public void exportToCSV(CommandSender sender, String type) {
        String timestamp = dateFormat.format(new Date());
        String lowerType = type.toLowerCase();
        // 校验类型后再创建文件，避免产生空文件或写到导出目录之外
        if (!"sponsors".equals(lowerType) && !"history".equals(lowerType)) {
            sender.sendMessage(ChatColor.RED + "无效的导出类型！");
            return;
        }
        File file = new File(exportDir, type + "_" + timestamp + ".csv");
        
        // Explicit UTF-8 keeps the Chinese headers and player names independent of the platform
        // charset. PrintWriter never throws on write, so write errors are read with checkError.
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            switch (lowerType) {
                case "sponsors":
                    exportSponsors(writer);
                    break;
                case "history":
                    exportHistory(writer);
                    break;
            }
            if (writer.checkError()) {
                throw new IOException("写入文件出错");
            }
            
            sender.sendMessage(ChatColor.GREEN + "数据已导出到: " + file.getName());
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "导出失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the header and then one row per sponsor, in the order storage returns them.
     * Integer.MAX_VALUE is passed as the limit so that the whole list is requested.
     */
    private void exportSponsors(PrintWriter writer) {
        // 写入表头
        writer.println("玩家名称,赞助总额");
        
        // 获取所有赞助者数据并写入
        List<Map.Entry<String, Double>> sponsors = storage.getTopSponsors(Integer.MAX_VALUE);
        for (Map.Entry<String, Double> sponsor : sponsors) {
            // Amounts are written with two decimals and a point, e.g. 12.5 becomes "12.50".
            writer.printf(Locale.ROOT, "%s,%.2f%n", sponsor.getKey(), sponsor.getValue());
        }
    }
    
    /**
     * Requests records from epoch 0 up to the current moment, with null as the first argument, and
     * writes one row per record: time, player, operation type, amount with two decimals, and
     * operator.
     */
    private void exportHistory(PrintWriter writer) {
        // 写入表头
        writer.println("时间,玩家名称,操作类型,金额,操作者");
        
        // 获取所有历史记录并写入
        long endTime = System.currentTimeMillis();
        long startTime = 0; // 获取所有历史记录
        List<SponsorshipRecord> history = storage.getHistory(null, startTime, endTime);
        
        // A new formatter is made on each call and uses the JVM's default time zone to turn the
        // millisecond timestamp into local time.
        SimpleDateFormat recordDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (SponsorshipRecord record : history) {
            writer.printf(Locale.ROOT, "%s,%s,%s,%.2f,%s%n",
                recordDateFormat.format(new Date(record.getTimestamp())),
                record.getPlayerName(),
                record.getOperationType(),
                record.getAmount(),
                record.getOperator());
        }
    }
    
    /**
     * The zip holds config.yml and sponsors.yml at its root when those files exist, plus
     * data/sponsors.csv and data/history.csv rebuilt from storage at backup time.
     */
    public void createBackup(CommandSender sender) {
        String timestamp = dateFormat.format(new Date());
        File backupFile = new File(exportDir, "backup_" + timestamp + ".zip");
        
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(backupFile))) {
            // 添加配置文件
            addFileToZip(zos, new File(plugin.getDataFolder(), "config.yml"), "config.yml");
            addFileToZip(zos, new File(plugin.getDataFolder(), "sponsors.yml"), "sponsors.yml");
            
            // 导出CSV数据
            File sponsorsCSV = exportToTempCSV("sponsors");
            File historyCSV = exportToTempCSV("history");
            
            addFileToZip(zos, sponsorsCSV, "data/sponsors.csv");
            addFileToZip(zos, historyCSV, "data/history.csv");
            
            // 清理临时文件
            sponsorsCSV.delete();
            historyCSV.delete();
            
            sender.sendMessage(ChatColor.GREEN + "备份已创建: " + backupFile.getName());
        } catch (IOException e) {
            sender.sendMessage(ChatColor.RED + "备份创建失败: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a file in the system temp directory whose name starts with type plus "_temp". Any
     * type other than "sponsors" gets the history layout. The caller owns the returned file and
     * deletes it.
     */
    private File exportToTempCSV(String type) throws IOException {
        File tempFile = File.createTempFile(type + "_temp", ".csv");
        try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"))) {
            if ("sponsors".equals(type)) {
                exportSponsors(writer);
            } else {
                exportHistory(writer);
            }
            if (writer.checkError()) {
                throw new IOException("写入临时文件出错");
            }
        }
        return tempFile;
    }
    
    /**
     * A missing source file is skipped without error, so a backup still succeeds without
     * sponsors.yml. Otherwise the file is copied in 1 KB chunks until read returns -1 at the end
     * of the file.
     */
    private void addFileToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
        if (!file.exists()) {
            return;
        }
        
        byte[] buffer = new byte[1024];
        try (FileInputStream fis = new FileInputStream(file)) {
            zos.putNextEntry(new ZipEntry(entryName));
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        }
    }
}
