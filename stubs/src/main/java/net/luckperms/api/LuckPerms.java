// 替身（stand-in）：LuckPerms API 的入口，替身服务器把它登记为服务
package net.luckperms.api;

import net.luckperms.api.model.user.UserManager;

/**
 * A class here, whereas in LuckPerms this entry point is an interface.
 */
public class LuckPerms {
    private final UserManager userManager = new UserManager();

    public UserManager getUserManager() {
        return userManager;
    }
}
