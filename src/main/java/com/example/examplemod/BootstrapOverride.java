/*
 * Replaces selected static executor fields of the game's utility class with two shared daemon
 * ForkJoinPools, one for general work and one for IO-like work. install loads each candidate
 * class, picks static Executor fields whose names score above zero, builds a type-compatible
 * executor for each, and writes it with Unsafe. The pools are static and shared by every patched
 * field, and the AtomicBoolean guard makes only the first install call do anything.
 */
package com.example.examplemod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

final class BootstrapOverride {
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();
    private static final AtomicInteger WORKER_COUNTER = new AtomicInteger();
    private static final AtomicInteger IO_WORKER_COUNTER = new AtomicInteger();
    /**
     * The system property overrides the processor count, but never below 4; for example, with 2
     * processors and no property the value is max(4, 2) = 4.
     */
    private static final int BOOTSTRAP_PARALLELISM = Math.max(4, Integer.getInteger("hyperlaunch.parallelism", Runtime.getRuntime().availableProcessors()));
    /**
     * The IO pool is never smaller than the bootstrap pool; for example, with 8 processors and no
     * properties the values are 8 and max(8, 16) = 16.
     */
    private static final int IO_PARALLELISM = Math.max(BOOTSTRAP_PARALLELISM, Integer.getInteger("hyperlaunch.ioParallelism", Runtime.getRuntime().availableProcessors() * 2));
    /**
     * The final true argument selects asyncMode, which runs forked tasks that are never joined in
     * FIFO order. Daemon workers do not keep the JVM alive at shutdown.
     */
    private static final ExecutorService BOOTSTRAP_EXECUTOR = new ForkJoinPool(BOOTSTRAP_PARALLELISM, pool -> {
        final ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
        thread.setName("HyperLaunch-Bootstrap-" + WORKER_COUNTER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }, (thread, throwable) -> ExampleMod.LOGGER.error("HyperLaunch bootstrap worker failed", throwable), true);
    private static final ExecutorService IO_EXECUTOR = new ForkJoinPool(IO_PARALLELISM, pool -> {
        final ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
        thread.setName("HyperLaunch-IO-" + IO_WORKER_COUNTER.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }, (thread, throwable) -> ExampleMod.LOGGER.error("HyperLaunch IO worker failed", throwable), true);

    private BootstrapOverride() {
    }

    static void install(final Logger logger) {
        if (!INSTALLED.compareAndSet(false, true)) {
            return;
        }
        // The two names are tried in order, and the first class that gets at least one field
        // written ends the method through the return below.
        for (final String className : new String[]{"net.minecraft.util.Util", "net.minecraft.Util"}) {
            try {
                final Class<?> utilClass = Class.forName(className);
                final List<Field> targetFields = findExecutorFields(utilClass);
                if (targetFields.isEmpty()) {
                    continue;
                }
                int patched = 0;
                for (final Field targetField : targetFields) {
                    final Object replacement = createCompatibleExecutor(targetField);
                    if (replacement == null) {
                        continue;
                    }
                    writeStaticField(targetField, replacement);
                    patched++;
                }
                // If every matching field was rejected as incompatible, the method moves on to the
                // next candidate class name.
                if (patched == 0) {
                    continue;
                }
                logger.info("HyperLaunch installed {} optimized executors on {} with worker parallelism {} and IO parallelism {}", patched, className, BOOTSTRAP_PARALLELISM, IO_PARALLELISM);
                return;
            } catch (final Throwable throwable) {
                logger.debug("HyperLaunch could not install bootstrap executor on {}", className, throwable);
            }
        }
        // This warning is reached only when no candidate class had a field patched.
        logger.warn("HyperLaunch did not find a compatible bootstrap executor field on this NeoForge runtime");
    }

    static int parallelism() {
        return BOOTSTRAP_PARALLELISM;
    }

    private static List<Field> findExecutorFields(final Class<?> utilClass) {
        final List<Field> fields = new ArrayList<>();
        Arrays.stream(utilClass.getDeclaredFields())
                .filter(field -> Modifier.isStatic(field.getModifiers()))
                .filter(field -> Executor.class.isAssignableFrom(field.getType()))
                .sorted((left, right) -> score(right.getName()) - score(left.getName()))
                .filter(field -> score(field.getName()) > 0)
                .forEach(fields::add);
        return fields;
    }

    // Ranks executor fields by name; fields scoring zero are not replaced.
    private static int score(final String fieldName) {
        // Matching uses plain substrings, so the terms add up; for example, "downloadIoExecutor"
        // scores 30 + 30 = 60.
        final String normalized = fieldName.toLowerCase(Locale.ROOT);
        int score = 0;
        if (normalized.contains("bootstrap")) {
            score += 100;
        }
        if (normalized.contains("background")) {
            score += 10;
        }
        if (normalized.contains("main")) {
            score += 20;
        }
        if (normalized.contains("io")) {
            score += 30;
        }
        if (normalized.contains("download")) {
            score += 30;
        }
        return score;
    }

    private static Object createCompatibleExecutor(final Field field) {
        // The name test here is separate from score, so "noncritical" affects only the choice of
        // pool, not whether the field is selected.
        final ExecutorService delegate = isIoField(field) ? IO_EXECUTOR : BOOTSTRAP_EXECUTOR;
        final Class<?> fieldType = field.getType();
        // A ForkJoinPool is usable directly when the declared type accepts it, for example
        // ExecutorService or Executor.
        if (fieldType.isInstance(delegate) || fieldType == Executor.class) {
            return delegate;
        }

        // The field expects a wrapper type; try to construct it around the delegate pool.
        try {
            // This assumes the wrapper type has a constructor that takes a single ExecutorService.
            final Constructor<?> constructor = fieldType.getDeclaredConstructor(ExecutorService.class);
            constructor.setAccessible(true);
            return constructor.newInstance(delegate);
        } catch (final ReflectiveOperationException ignored) {
            // This second attempt is made only when the field's type has one of these two exact
            // names. A null result makes install skip the field.
            for (final String wrapperClassName : new String[]{"net.minecraft.TracingExecutor", "net.minecraft.util.thread.NameableExecutor"}) {
                if (!fieldType.getName().equals(wrapperClassName)) {
                    continue;
                }
                try {
                    final Class<?> wrapperClass = Class.forName(wrapperClassName);
                    final Constructor<?> constructor = wrapperClass.getDeclaredConstructor(ExecutorService.class);
                    constructor.setAccessible(true);
                    return constructor.newInstance(delegate);
                } catch (final ReflectiveOperationException reflectiveOperationException) {
                    return null;
                }
            }
            return null;
        }
    }

    private static boolean isIoField(final Field field) {
        final String normalized = field.getName().toLowerCase(Locale.ROOT);
        return normalized.contains("io") || normalized.contains("download") || normalized.contains("noncritical");
    }

    // Writes a static (possibly final) field through sun.misc.Unsafe, bypassing final-field restrictions.
    private static void writeStaticField(final Field field, final Object value) throws Exception {
        // Unsafe's base and offset locate the static field's storage. putObjectVolatile stores the
        // new reference with volatile semantics, so other threads see it. Reflection failures
        // propagate to install's catch.
        field.setAccessible(true);
        final Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        final Field unsafeField = unsafeClass.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        final Object unsafe = unsafeField.get(null);
        final Method staticFieldBase = unsafeClass.getMethod("staticFieldBase", Field.class);
        final Method staticFieldOffset = unsafeClass.getMethod("staticFieldOffset", Field.class);
        final Method putObjectVolatile = unsafeClass.getMethod("putObjectVolatile", Object.class, long.class, Object.class);
        final Object base = staticFieldBase.invoke(unsafe, field);
        final long offset = ((Number) staticFieldOffset.invoke(unsafe, field)).longValue();
        putObjectVolatile.invoke(unsafe, base, offset, value);
    }
}
