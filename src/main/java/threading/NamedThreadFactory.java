/*
 * Creates threads for an executor; every thread gets the same given name and runs its task through
 * PriorityRunnable.
 */
package threading;

import android.os.Process;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import util.Preconditions;

public class NamedThreadFactory implements ThreadFactory {
    private final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    private final String threadName;

    public NamedThreadFactory(String name) {
        Preconditions.checkNotNull(name, "Name must not be null");
        this.threadName = name;
    }

    /**
     * Creation is delegated to the default factory, so thread group and non-daemon status come
     * from it; its generated name is then replaced.
     */
    @Override
    public final Thread newThread(Runnable r) {
        Runnable priorityRunnable = new PriorityRunnable(r, Process.THREAD_PRIORITY_DEFAULT);
        Thread thread = defaultFactory.newThread(priorityRunnable);
        thread.setName(threadName);

        return thread;
    }

}
