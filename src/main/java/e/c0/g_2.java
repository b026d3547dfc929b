/*
 * Static wrappers over Kotlin's RangesKt: b and c clamp a value from below, d and e from above, f
 * and g to both bounds, and h, i and j build integer progressions.
 */
package e.c0;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class g_2 {
    public static int b(int value, int limit) {
        return RangesKt.coerceAtLeast(value, limit);
    }

    public static long c(long value, long limit) {
        return RangesKt.coerceAtLeast(value, limit);
    }

    public static int d(int value, int limit) {
        return RangesKt.coerceAtMost(value, limit);
    }

    public static long e(long value, long limit) {
        return RangesKt.coerceAtMost(value, limit);
    }

    /**
     * Example: f(12, 0, 10) gives 10 and f(-3, 0, 10) gives 0; Kotlin throws
     * IllegalArgumentException when min exceeds max.
     */
    public static int f(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    public static long g(long value, long min, long max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /**
     * Counts down with both ends included: h(5, 1) yields 5, 4, 3, 2, 1.
     */
    public static IntProgression h(int start, int end) {
        return RangesKt.downTo(start, end);
    }

    /**
     * Kotlin rejects a step that is not positive with IllegalArgumentException.
     */
    public static IntProgression i(IntProgression progression, int step) {
        return RangesKt.step(progression, step);
    }

    /**
     * The end is excluded: j(0, 3) yields 0, 1, 2, and j(0, 0) is empty.
     */
    public static IntRange j(int start, int end) {
        return RangesKt.until(start, end);
    }
}
