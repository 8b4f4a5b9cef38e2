// Stand-in for the game's executor wrapper type, which no registry here serves.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class TracingExecutor implements Executor {
    private final ExecutorService service;

    public TracingExecutor(final ExecutorService service) {
        this.service = service;
    }

    @Override
    public void execute(final Runnable task) {
        service.execute(task);
    }
}
