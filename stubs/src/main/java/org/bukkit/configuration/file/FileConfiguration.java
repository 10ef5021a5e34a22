// 替身（stand-in）：Bukkit 的文件配置，以 YAML 读写文件；没有的键可取默认配置中的值
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration extends ConfigurationSection {
    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    @Override
    public Object get(String path) {
        Object value = get(path, null);
        return value != null || defaults == null ? value : defaults.get(path);
    }

    /**
     * Bukkit declares IOException and InvalidConfigurationException here; this stub declares none,
     * so YAML parse errors arrive as unchecked SnakeYAML exceptions.
     */
    public void load(Reader reader) {
        Map<?, ?> values = new Yaml().load(reader);
        if (values != null) {
            load(values);
        }
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap()), StandardCharsets.UTF_8);
    }
}
