// 替身（stand-in）：Bukkit 的命令
package org.bukkit.command;

public class Command {
    private final String usage;

    /**
     * The name is discarded.
     */
    protected Command(String name, String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
