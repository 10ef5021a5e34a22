// 替身（stand-in）：从插件 jar 的 plugin.yml 读出的描述
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> values;

    /**
     * Bukkit validates name, version and main and throws InvalidDescriptionException; this stub
     * checks nothing, so missing keys go unreported.
     */
    public PluginDescriptionFile(InputStream stream) {
        this.values = new Yaml().load(stream);
    }

    public String getName() {
        return (String) values.get("name");
    }

    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    public String getMain() {
        return (String) values.get("main");
    }

    // author 在前，其后是 authors 列表
    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (values.get("author") != null) {
            authors.add(String.valueOf(values.get("author")));
        }
        if (values.get("authors") != null) {
            authors.addAll((List<String>) values.get("authors"));
        }
        return authors;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) values.getOrDefault("commands", Map.of());
    }
}
