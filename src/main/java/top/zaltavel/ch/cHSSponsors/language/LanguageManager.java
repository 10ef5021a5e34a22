/*
 * Loads every .yml file in the plugin's lang folder into memory, keyed by file name, and returns
 * message strings from the selected language with & colour codes turned into § codes. The starting
 * language is read from language.default in the config, with zh_CN as the default.
 * setServerLanguage switches only to a language that has been loaded and saves the choice back to
 * the config. Files are read once in the constructor, so edits to them take effect only in a new
 * instance.
 */
package top.zaltavel.ch.cHSSponsors.language;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

import top.zaltavel.ch.cHSSponsors.CHSSponsors;

public class LanguageManager {
    private final CHSSponsors plugin;
    /**
     * Keys are file names without the extension; for example, en_US.yml is stored as "en_US".
     */
    private final Map<String, FileConfiguration> languages;
    private String currentLanguage;
    
    public LanguageManager(CHSSponsors plugin) {
        this.plugin = plugin;
        this.languages = new HashMap<>();
        this.currentLanguage = plugin.getConfig().getString("language.default", "zh_CN");
        
        loadLanguages();
    }
    
    private void loadLanguages() {
        File langDir = new File(plugin.getDataFolder(), "lang");
        // The bundled files are extracted only when the lang folder does not exist. With false,
        // saveResource does not overwrite, and bundled files missing from an existing folder are
        // not restored.
        if (!langDir.exists()) {
            langDir.mkdirs();
            // 保存默认语言文件
            plugin.saveResource("lang/zh_CN.yml", false);
            plugin.saveResource("lang/en_US.yml", false);
            plugin.saveResource("lang/zh_TW.yml", false);
            plugin.saveResource("lang/ja_JP.yml", false);
            plugin.saveResource("lang/ko_KR.yml", false);
            plugin.saveResource("lang/ru_RU.yml", false);
            plugin.saveResource("lang/fr_FR.yml", false);
        }
        
        // 加载所有语言文件
        for (File file : langDir.listFiles()) {
            if (file.getName().endsWith(".yml")) {
                // replace strips every occurrence of ".yml", so a file named "a.yml.yml" is stored
                // under the key "a".
                String langCode = file.getName().replace(".yml", "");
                languages.put(langCode, YamlConfiguration.loadConfiguration(file));
            }
        }
    }
    
    /**
     * Looks up messages.<key> in the current language and falls back to zh_CN when that language
     * is not loaded. A missing key yields "Message not found: <key>". For example, "&aThanks"
     * becomes "§aThanks".
     */
    public String getMessage(String key) {
        FileConfiguration lang = languages.get(currentLanguage);
        if (lang == null) {
            plugin.getLogger().warning("找不到语言文件: " + currentLanguage + "，使用默认语言");
            lang = languages.get("zh_CN");
        }
        
        String message = lang.getString("messages." + key, "Message not found: " + key);
        return message.replace('&', '§');
    }
    
    /**
     * Each %name% token is replaced after the colour conversion. For example, with {player=Steve},
     * "%player% joined" becomes "Steve joined". The final replace also converts any & inside the
     * substituted values.
     */
    public String formatMessage(String key, Map<String, String> placeholders) {
        String message = getMessage(key);
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message.replace('&', '§');
    }
    
    /**
     * An unknown code returns false and leaves both the state and the config unchanged. The match
     * is case-sensitive, so "en_us" does not select en_US.
     */
    public boolean setServerLanguage(String langCode) {
        if (!languages.containsKey(langCode)) {
            return false;
        }
        this.currentLanguage = langCode;
        plugin.getConfig().set("language.default", langCode);
        plugin.saveConfig();
        return true;
    }
    
    public String getCurrentLanguage() {
        return currentLanguage;
    }
    
    public String[] getAvailableLanguages() {
        return languages.keySet().toArray(new String[0]);
    }
}
