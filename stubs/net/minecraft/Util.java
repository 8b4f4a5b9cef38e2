// Stand-in for the game's utility class, which no registry here serves: only the static executors
// that the mod swaps by reflection, and one whose name it must leave alone.
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final TracingExecutor BACKGROUND_EXECUTOR = new TracingExecutor(Executors.newCachedThreadPool());
    private static final TracingExecutor IO_POOL = new TracingExecutor(Executors.newCachedThreadPool());
    private static final ExecutorService DOWNLOAD_POOL = Executors.newCachedThreadPool();
    private static final ExecutorService TIMER_EXECUTOR = Executors.newSingleThreadExecutor();

    private Util() {
    }
}
