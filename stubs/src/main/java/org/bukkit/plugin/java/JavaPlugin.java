// 替身（stand-in）：Bukkit 的 JavaPlugin，数据目录为 plugins/<插件名>/，资源取自插件 jar
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.Server;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private URLClassLoader jar;
    private File dataFolder;
    private FileConfiguration config;
    private Logger logger;

    /**
     * 替身服务器在 onEnable 之前调用
     */
    public final void init(PluginDescriptionFile description, URLClassLoader jar, File dataFolder) {
        this.description = description;
        this.jar = jar;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return description.getName();
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        // Bukkit lowercases the name and ignores commands owned by other plugins; this stub looks
        // the name up exactly as given.
        return Server.current.commands.get(name);
    }

    public Logger getLogger() {
        if (logger == null) {
            logger = Logger.getAnonymousLogger();
            logger.setUseParentHandlers(false);
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    Server.print("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
        return logger;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    // 数据目录的 config.yml，以 jar 中的 config.yml 为默认值
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        URL defaults = jar.findResource("config.yml");
        if (defaults != null) {
            try (InputStream in = defaults.openStream()) {
                config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (IOException e) {
                getLogger().severe("无法读取默认配置: " + e.getMessage());
            }
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            getLogger().severe("无法保存 config.yml: " + e.getMessage());
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    // 把 jar 中的资源复制到数据目录；jar 中没有该资源时抛出 IllegalArgumentException
    public void saveResource(String resourcePath, boolean replace) {
        URL resource = jar.findResource(resourcePath);
        if (resource == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File target = new File(dataFolder, resourcePath);
        // Bukkit logs a warning when it skips an existing file; this stub returns silently.
        if (target.exists() && !replace) {
            return;
        }
        target.getParentFile().mkdirs();
        try (InputStream in = resource.openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("无法保存 " + resourcePath + ": " + e.getMessage());
        }
    }
}
