// 替身（stand-in）：一台最小的 Minecraft 服务器。先启用 LuckPerms 与 PlaceholderAPI 替身，再加载插件 jar，
// 然后从标准输入读控制台命令；命令与定时任务都在主线程执行，每秒 20 tick。测试直接调用同样的公开方法。
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.luckperms.api.LuckPerms;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class Server {
    private static final String CODES = "0123456789abcdeflr";
    private static final String[] ANSI = {"30", "34", "32", "36", "31", "35", "33", "37", "90", "94", "92", "96", "91", "95", "93", "97", "1", "0"};

    public static Server current;

    public final File folder;
    public final Sender console = new Sender("CONSOLE", null);
    // 键为小写玩家名
    public final Map<String, Player> players = new LinkedHashMap<>();
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final Map<String, PlaceholderExpansion> expansions = new HashMap<>();
    public final List<BukkitRunnable> tasks = new ArrayList<>();
    public final PluginManager pluginManager = new PluginManager();
    public final ServicesManager servicesManager = new ServicesManager();
    public long currentTick;
    private JavaPlugin plugin;

    public Server(File folder, boolean withPlaceholderAPI) {
        this.folder = folder;
        current = this;
        pluginManager.addPlugin(() -> "LuckPerms");
        servicesManager.register(LuckPerms.class, new LuckPerms());
        if (withPlaceholderAPI) {
            pluginManager.addPlugin(() -> "PlaceholderAPI");
        }
    }

    /**
     * 按 plugin.yml 加载插件（jar 或类目录），注册其命令并启用
     */
    public JavaPlugin load(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        description.getCommands().forEach((name, values) ->
            commands.put(name, new PluginCommand(name, String.valueOf(values.getOrDefault("usage", "")))));
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, loader, new File(folder, "plugins/" + description.getName()));
        pluginManager.addPlugin(plugin);
        print("[INFO] 正在启用 " + description.getName() + " v" + description.getVersion());
        plugin.onEnable();
        return plugin;
    }

    public Player join(String name, String... permissions) {
        Player player = new Player(name, permissions);
        // A real server fires a join event here; this stub only records the player.
        players.put(name.toLowerCase(), player);
        return player;
    }

    /**
     * 以 sender 身份执行一行命令；未注册的命令只在控制台显示出来
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split(" +");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // Bukkit instead tells the sender the command is unknown.
        if (command == null) {
            console.sendMessage("[命令] " + line);
            return false;
        }
        // Bukkit checks the command's permission before running the executor and sends a
        // multi-line usage one line at a time; here the executor runs without that check and the
        // usage goes as one message.
        if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))
                && !command.getUsage().isEmpty()) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
        return true;
    }

    /**
     * 在聊天栏输入 line 后按 Tab 得到的补全
     */
    public List<String> complete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        // Bukkit falls back to matching online player names when there is no completer or it
        // returns null; this stub returns an empty list when there is none and passes a null
        // through.
        if (command == null || command.getTabCompleter() == null) {
            return List.of();
        }
        return command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            currentTick++;
            for (BukkitRunnable task : new ArrayList<>(tasks)) {
                if (!task.tick(currentTick)) {
                    tasks.remove(task);
                }
            }
        }
    }

    public void stop() {
        if (plugin != null) {
            print("[INFO] 正在禁用 " + plugin.getName());
            plugin.onDisable();
            plugin = null;
        }
        tasks.clear();
    }

    /**
     * 执行一行控制台输入
     * @return 输入 stop 时为 false
     */
    public boolean console(String line) {
        String text = line.stripLeading();
        String[] words = text.split(" +", 4);
        switch (words[0]) {
            case "":
                return true;
            case "stop":
                return false;
            case "join":
                String[] names = text.split(" +");
                join(names[1], Arrays.copyOfRange(names, 2, names.length));
                print(names[1] + " 加入了游戏");
                return true;
            case "as":
                dispatch(players.get(words[1].toLowerCase()), text.split(" +", 3)[2]);
                return true;
            case "papi":
                Player player = players.getOrDefault(words[2].toLowerCase(), new Player(words[2]));
                print(PlaceholderAPI.setPlaceholders(player, words[3]));
                return true;
            case "tab":
                print(String.join(" ", complete(console, text.substring(4))));
                return true;
            default:
                dispatch(console, text);
                return true;
        }
    }

    // 把 § 颜色代码换成终端颜色
    public static synchronized void print(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // Minecraft also has the §k, §m, §n and §o formatting codes; here they are printed
            // unchanged.
            int code = text.charAt(i) == '§' && i + 1 < text.length() ? CODES.indexOf(text.charAt(i + 1)) : -1;
            if (code >= 0) {
                out.append("\u001b[").append(ANSI[code]).append('m');
                i++;
            } else {
                out.append(text.charAt(i));
            }
        }
        System.out.println(out.append("\u001b[0m"));
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("用法: java -jar standin-server.jar <插件 jar> [服务器目录，默认 server]");
            return;
        }
        Server server = new Server(new File(args.length > 1 ? args[1] : "server"), true);
        server.load(new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                print("无法读取控制台: " + e.getMessage());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                try {
                    if (!server.console(line)) {
                        server.stop();
                        System.exit(0);
                    }
                } catch (RuntimeException e) {
                    print("命令出错: " + e);
                }
            }
            server.advance(1);
            Thread.sleep(50);
        }
    }
}
