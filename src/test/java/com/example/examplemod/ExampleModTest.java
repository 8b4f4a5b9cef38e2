/*
 * Checks that constructing ExampleMod through StandInLoader replaces Util's background and IO
 * executors by reflection with new named pools, and leaves TIMER_EXECUTOR alone. It also checks
 * that a second construction swaps nothing, that pool sizes come from system properties, and that
 * the mod still starts when the game classes cannot load. The last two tests run the mod in a
 * fresh class loader and read what it writes to System.err.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.minecraft.TracingExecutor;
import net.minecraft.Util;
import net.neoforged.fml.StandInLoader;

import org.junit.jupiter.api.Test;

class ExampleModTest {
    @Test
    void constructingTheModSwapsTheScoredExecutorsOnce() throws Exception {
        final Object timer = utilField("TIMER_EXECUTOR");
        StandInLoader.main(new String[]{ExampleMod.class.getName()});

        assertInstanceOf(TracingExecutor.class, utilField("BACKGROUND_EXECUTOR"));
        assertInstanceOf(TracingExecutor.class, utilField("IO_POOL"));
        // The thread-name prefixes show which new pool backs each field; DOWNLOAD_POOL running on
        // an IO-named thread shows it shares the IO pool.
        assertTrue(threadRunning(utilField("BACKGROUND_EXECUTOR")).startsWith("HyperLaunch-Bootstrap-"));
        assertTrue(threadRunning(utilField("IO_POOL")).startsWith("HyperLaunch-IO-"));
        assertTrue(threadRunning(utilField("DOWNLOAD_POOL")).startsWith("HyperLaunch-IO-"));
        assertSame(timer, utilField("TIMER_EXECUTOR"));

        final List<Object> installed = List.of(utilField("BACKGROUND_EXECUTOR"), utilField("IO_POOL"), utilField("DOWNLOAD_POOL"));
        // A second construction in the same class loader must leave all three fields holding the
        // objects from the first.
        StandInLoader.main(new String[]{ExampleMod.class.getName()});
        assertEquals(installed, List.of(utilField("BACKGROUND_EXECUTOR"), utilField("IO_POOL"), utilField("DOWNLOAD_POOL")));
    }

    @Test
    void poolSizesAreAtLeastFourAndIoNeverBelowBootstrap() throws Exception {
        // A requested worker size of 2 is raised to the floor of 4, and with no IO property the IO
        // size also comes out as 4.
        assertTrue(startInFreshWorld("2", null, true).contains("worker parallelism 4 and IO parallelism 4"));
        // An IO size of 3 is below the worker size of 6, so it is raised to 6.
        assertTrue(startInFreshWorld("6", "3", true).contains("worker parallelism 6 and IO parallelism 6"));
    }

    @Test
    void withNoGameClassTheModStillStartsAndWarns() throws Exception {
        // Hiding every net.minecraft class means Util cannot be found, yet construction must not
        // throw and must log this warning.
        assertTrue(startInFreshWorld(null, null, false).contains("did not find a compatible bootstrap executor field"));
    }

    private static Object utilField(final String name) throws Exception {
        final Field field = Util.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static String threadRunning(final Object executor) throws Exception {
        final CompletableFuture<String> thread = new CompletableFuture<>();
        ((Executor) executor).execute(() -> thread.complete(Thread.currentThread().getName()));
        // The ten-second bound makes a dead executor fail with a TimeoutException instead of
        // hanging the test.
        return thread.get(10, TimeUnit.SECONDS);
    }

    // Loads the mod in a new class world, so that BootstrapOverride reads the properties
    // anew, and returns what it logged.
    private static String startInFreshWorld(final String parallelism, final String ioParallelism, final boolean withGame) throws Exception {
        final List<URL> classPath = new ArrayList<>();
        for (final String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(Path.of(entry).toUri().toURL());
        }
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The platform loader as parent makes every class-path class, Util included, load again
        // here with fresh static fields.
        try (URLClassLoader world = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
                if (!withGame && name.startsWith("net.minecraft.")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        }) {
            // Set before main so the freshly loaded classes read them; a null value leaves the
            // property unset.
            setProperty("hyperlaunch.parallelism", parallelism);
            setProperty("hyperlaunch.ioParallelism", ioParallelism);
            System.setErr(new PrintStream(log, true));
            // The cast to Object passes the array as one argument, not as varargs.
            assertDoesNotThrow(() -> world.loadClass(StandInLoader.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[]{ExampleMod.class.getName()}));
        } finally {
            // Restored in finally so a failed run cannot leak the redirected stream or the
            // properties into other tests.
            System.setErr(err);
            System.clearProperty("hyperlaunch.parallelism");
            System.clearProperty("hyperlaunch.ioParallelism");
        }
        return log.toString();
    }

    private static void setProperty(final String key, final String value) {
        // System.setProperty throws on a null value, so null here means leave the property unset.
        if (value != null) {
            System.setProperty(key, value);
        }
    }
}
