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
        // Zero is the default priority, so a thread reused from a lowered-priority pool does not
        // keep its old priority.
        Process.setThreadPriority(0);
        this.task.run();
    }

    public PriorityRunnable(Runnable task, int priority) {
        this.task = task;
    }
}
