// Stand-in of the Bukkit API, only to build and run the plug-in here; it is left out of the plug-in jar.
// Tasks wait for the next tick, which the stand-in server runs after each console line.
package org.bukkit.scheduler;

import java.util.ArrayDeque;
import java.util.Queue;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        // The plugin is ignored; Bukkit rejects a disabled one.
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
