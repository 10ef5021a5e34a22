// 替身（stand-in）：命令发送者（控制台或玩家），收到的消息打印到控制台，并记在 messages 中供测试读取
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class Sender implements CommandSender {
    public final List<String> messages = new ArrayList<>();
    // null 表示拥有全部权限（控制台）
    public final Set<String> permissions;
    private final String name;

    public Sender(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only exact keys match here: no permission defaults or child permissions, which Bukkit's
        // permission handling would resolve.
        return permissions == null || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Server.print(this instanceof Player ? "[" + name + "] " + message : message);
    }
}
