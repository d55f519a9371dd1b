package sg.com.norreto.skylink.sdk.rtc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs at most one task at a time on the connection thread. The next task starts only after
 * onTaskDone reports on the current one.
 */
class TaskQueue {

    private static final String logTag = TaskQueue.class.getName();
    /**
     * This is the total number of runs allowed per task. With 1, a failed task is discarded
     * without being run again.
     */
    int maxRetries = 1;
    private SkylinkConnection connection;
    private String queueName;
    private String currentTag;
    private volatile boolean running;
    private volatile int attempts;
    private volatile Runnable currentTask;

    private volatile Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<Runnable>();
    // The tag each queued task was given; currentTag is the running task's.
    private final Map<Runnable, String> tags = Collections.synchronizedMap(new HashMap<Runnable, String>());

    TaskQueue(SkylinkConnection connection, String name) {
        this.connection = connection;
        this.queueName = name;
    }

    private void pollQueue() {
        synchronized(this) {
            // If some task is running, ignore the query and wait for the
            // outcome of the current task.
            if (!this.running) {
                Runnable task;
                // A currentTask left over while not running is a failed task still under the
                // limit. It is rerun before any queued task.
                if (this.currentTask != null) {
                    task = this.currentTask;
                } else {
                    task = this.taskQueue.poll();
                    if (task == null) {
                        return;
                    }
                    this.currentTask = task;
                    this.currentTag = this.tags.remove(task);
                }

                // running and attempts are updated inside the lock before posting, so a concurrent
                // enqueue cannot start a second task.
                this.running = true;
                this.attempts++;

                this.connection.runOnConnectionThread(task);
            }
        }
    }

    final void enqueue(Runnable runnable, String tag) {
        // The task keeps its own tag. onTaskDone accepts only the tag of the task that runs.
        tags.put(runnable, tag);
        taskQueue.offer(runnable);
        pollQueue();
    }

    final void onTaskDone(boolean toDiscard, String tag) {
        synchronized(this) {

            // Check that it is the correct task was done.
            if (this.currentTag == null ? tag != null : !this.currentTag.equals(tag)) {
                return;
            }

            // toDiscard true means the task succeeded and is dropped.
            if (toDiscard) {
                this.currentTask = null;
                this.attempts = 0;
            } else if (this.attempts < this.maxRetries) {
                // currentTask stays, to be run again.
            } else {
                this.currentTask = null;
                this.attempts = 0;
            }

            this.running = false;
        }

        // Polling happens outside the lock because pollQueue takes the lock itself.
        this.pollQueue();
    }
}
