/*
 * Stand-in for the Control Tower client library com.dorsadex.spoke, written for this plugin.
 */
package com.dorsadex.spoke;

import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Waits for a value to reach a wanted state by fetching it again at a fixed interval, for at most
 * a given time. Immutable; for example {@code Await.atMost(Duration.ofMinutes(10)).checkingEvery(Duration.ofSeconds(1))}.
 */
public final class Await {
    private static final Duration DEFAULT_INTERVAL = Duration.ofSeconds(1);

    private final Duration timeout;
    private final Duration interval;

    private Await(final Duration timeout, final Duration interval) {
        this.timeout = timeout;
        this.interval = interval;
    }

    /**
     * A zero timeout means a single check. Checks every second unless
     * {@link #checkingEvery(Duration)} says otherwise.
     */
    public static Await atMost(final Duration timeout) {
        return new Await(timeout, DEFAULT_INTERVAL);
    }

    public Await checkingEvery(final Duration interval) {
        return new Await(timeout, interval);
    }

    /**
     * Fetches a value from the supplier right away and then once per interval, and returns the
     * first one the condition accepts. Exceptions from the supplier are passed on unchanged.
     *
     * @param description what is awaited, used in the timeout message
     * @throws IllegalStateException when the time limit passes before the condition holds, or when
     *                               the thread is interrupted while waiting
     */
    public <T> T until(final String description, final Supplier<T> supplier, final Predicate<? super T> condition) {
        final long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            final T value = supplier.get();
            if (condition.test(value)) {
                return value;
            }
            final long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new IllegalStateException(String.format(
                        "Gave up waiting for %s: time limit of %s (%d s) reached, last value was: %s",
                        description, timeout, timeout.getSeconds(), value));
            }
            sleep(Math.min(remaining, interval.toNanos()), description);
        }
    }

    private static void sleep(final long nanos, final String description) {
        try {
            Thread.sleep(nanos / 1_000_000L, (int) (nanos % 1_000_000L));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + description, e);
        }
    }
}
