/*
 * Gives each test a fresh server over a JUnit temporary folder and stops that server afterwards.
 * Helpers address files under plugins/CHSSponsors in that folder, write them before start-up, run
 * commands while capturing replies, and list generated files.
 */
package top.zaltavel.ch.cHSSponsors;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.Sender;
import standin.Server;

/**
 * 测试基类：在替身服务器上加载 target/classes 中的插件，如同服务器加载插件 jar
 */
abstract class ServerTestBase {
    @TempDir
    File folder;
    Server server;
    CHSSponsors plugin;

    /**
     * Any file the plugin should read at start-up must be written before this call.
     */
    CHSSponsors enable(boolean withPlaceholderAPI) throws Exception {
        server = new Server(folder, withPlaceholderAPI);
        plugin = (CHSSponsors) server.load(new File("target/classes"));
        return plugin;
    }

    CHSSponsors enable() throws Exception {
        return enable(true);
    }

    @AfterEach
    void stopServer() {
        // The server is null when a test never enabled the plugin.
        if (server != null) {
            server.stop();
        }
    }

    File dataFile(String path) {
        return new File(folder, "plugins/CHSSponsors/" + path);
    }

    // 启用前写入数据目录中的文件
    void write(String path, String content) throws IOException {
        dataFile(path).getParentFile().mkdirs();
        Files.writeString(dataFile(path).toPath(), content);
    }

    // 以 sender 身份执行命令，返回它收到的消息（去掉颜色代码）
    List<String> run(Sender sender, String line) {
        // Messages are cleared first, so the result holds only this command's replies. The regex
        // "§." strips each two-character color code, such as §a.
        sender.messages.clear();
        server.dispatch(sender, line);
        return sender.messages.stream().map(message -> message.replaceAll("§.", "")).collect(Collectors.toList());
    }

    List<String> console(String line) {
        return run(server.console, line);
    }

    // exports/ 或 backups/ 中以 prefix 开头的文件
    File[] files(String dir, String prefix) {
        // Returns null rather than an empty array when the directory does not exist.
        return dataFile(dir).listFiles((parent, name) -> name.startsWith(prefix));
    }
}
