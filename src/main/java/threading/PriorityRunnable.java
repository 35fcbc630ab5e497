package threading;

import android.os.Process;

/**
 * Wraps a task so the thread priority is reset before the task runs.
 */
final class PriorityRunnable implements Runnable {
    private final Runnable task;

    // The task always runs at the default thread priority; the priority argument is not used.
    @Override
    public final void run() {
        // Resetting to the default priority means a thread reused from a lowered-priority pool
        // does not keep its old priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        this.task.run();
    }

    public PriorityRunnable(Runnable task, int priority) {
        this.task = task;
    }
}
