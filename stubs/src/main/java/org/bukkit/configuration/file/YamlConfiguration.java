// 替身（stand-in）：Bukkit 的 YAML 配置
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;

public class YamlConfiguration extends FileConfiguration {
    // 文件不存在或无法读取时返回空配置
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath())) {
                config.load(reader);
            } catch (IOException | RuntimeException e) {
                // Bukkit logs this at SEVERE; this stub prints it to standard output.
                System.out.println("无法读取 " + file + ": " + e.getMessage());
            }
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        config.load(reader);
        return config;
    }
}
