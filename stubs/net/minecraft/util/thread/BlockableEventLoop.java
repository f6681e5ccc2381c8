// Stand-in for Minecraft's BlockableEventLoop: the work queue of the server or the client thread.
package net.minecraft.util.thread;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop implements Executor {
    private final Queue<Runnable> pending = new ArrayDeque<>();

    @Override
    public void execute(Runnable task) {
        pending.add(task);
    }

    /**
     * Runs the work queued so far; work queued while it runs waits for the next call.
     */
    public void runAllTasks() {
        for (int count = pending.size(); count > 0; count--) {
            pending.poll().run();
        }
    }
}
