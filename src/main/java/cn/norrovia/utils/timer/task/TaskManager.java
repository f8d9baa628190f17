/*
 * Keeps timer tasks by name in one shared instance; every method is synchronized on it, so threads
 * can check and remove tasks at the same time.
 */
package cn.norrovia.utils.timer.task;

import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Named timer tasks.
 */
public class TaskManager {
    private static final TaskManager instance = new TaskManager();
    private final Map<String, TimerTask> tasks = new HashMap<>();

    public static TaskManager getInstance() {
        return instance;
    }

    public synchronized boolean hasTask(String name) {
        return tasks.containsKey(name);
    }

    public synchronized void removeTask(String name) {
        // Removing a name that is not present does nothing; a present task is cancelled as well as
        // dropped.
        TimerTask task = tasks.remove(name);
        if (task != null) {
            task.cancel();
        }
    }
}
