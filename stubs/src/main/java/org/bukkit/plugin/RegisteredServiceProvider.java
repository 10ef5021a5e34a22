// 替身（stand-in）：Bukkit 中登记的服务
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    /**
     * Bukkit's takes four arguments.
     */
    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
