// 替身（stand-in）：Bukkit 的定时任务，由 standin.Server 的 tick 循环执行（每秒 20 tick）
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import standin.Server;

public abstract class BukkitRunnable implements Runnable {
    private long nextTick;
    private long period;
    private boolean cancelled;

    /**
     * Bukkit returns a BukkitTask and throws if already scheduled; this stub does neither.
     */
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        this.nextTick = Server.current.currentTick + Math.max(1, delay);
        this.period = Math.max(1, period);
        Server.current.tasks.add(this);
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * 服务器每 tick 调用一次，到期则执行
     * @return 任务是否继续保留
     */
    public boolean tick(long currentTick) {
        if (!cancelled && currentTick >= nextTick) {
            nextTick = currentTick + period;
            run();
        }
        return !cancelled;
    }
}
