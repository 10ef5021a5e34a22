// 替身（stand-in）：Bukkit 的颜色代码，只含 CHSSponsors 用到的颜色
package org.bukkit;

/**
 * Only three constants, where Bukkit's ChatColor has every color and format code.
 */
public enum ChatColor {
    RED('c'), GREEN('a'), YELLOW('e');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "§" + code;
    }
}
