/*
 * Fixes, by example values, the results the test expects from a lazy helper and from coercion and
 * progression helpers. The lazy value must not run its initializer before first use and must run
 * it only once. The clamping calls must pass values through or bound them, and reject an empty
 * range. The progression calls must count down, step and stop before the end.
 */
package e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import e.c0.g_2;

import kotlin.Lazy;
import kotlin.ranges.IntProgression;

import org.junit.Test;

public class LazyAndRangesTest {

    /**
     * Copies any Iterable into a list, so a progression can be compared element by element with
     * List.of.
     */
    private static List<Integer> list(Iterable<Integer> values) {
        List<Integer> out = new ArrayList<>();
        values.forEach(out::add);
        return out;
    }

    @Test
    public void lazyInitializerRunsOnceOnFirstUse() {
        AtomicInteger runs = new AtomicInteger();
        Lazy<String> lazy = h_2.a(() -> "v" + runs.incrementAndGet());
        assertFalse(lazy.isInitialized());
        assertEquals(0, runs.get());
        assertEquals("v1", lazy.getValue());
        assertEquals("v1", lazy.getValue());
        assertTrue(lazy.isInitialized());
        assertEquals(1, runs.get());
    }

    @Test
    public void coercionsClampAndRejectAnEmptyRange() {
        // In the two-argument pairs, one call raises a value below the bound (3 gives 5, 7 stays
        // 7) and the other lowers one above it (9 gives 5, -1 stays -1).
        assertEquals(5, g_2.b(3, 5));
        assertEquals(7L, g_2.c(7L, 5L));
        assertEquals(5, g_2.d(9, 5));
        assertEquals(-1L, g_2.e(-1L, 5L));
        // The three-argument calls clamp into [min, max]: 12 in [0, 10] gives 10 and -3 gives 0. A
        // min of 5 above a max of 4 throws.
        assertEquals(10, g_2.f(12, 0, 10));
        assertEquals(0L, g_2.g(-3L, 0L, 10L));
        assertThrows(IllegalArgumentException.class, () -> g_2.f(1, 5, 4));
    }

    @Test
    public void progressionsStepDownAndStopBeforeTheEnd() {
        assertEquals(List.of(5, 4, 3), list(g_2.h(5, 3)));
        assertTrue(g_2.h(3, 5).isEmpty());
        // Counting 10 down to 1 in steps of 4 gives 10, 6, 2. The last element is 2, the final
        // value the step reaches, not the end bound 1.
        IntProgression stepped = g_2.i(g_2.h(10, 1), 4);
        assertEquals(2, stepped.getLast());
        assertEquals(List.of(10, 6, 2), list(stepped));
        // The end of j is excluded: 0 to 5 stepped by 3 gives 0, 3, and 3 to 3 is empty. A step of
        // zero is refused.
        assertEquals(List.of(0, 3), list(g_2.i(g_2.j(0, 5), 3)));
        assertEquals(List.of(0, 1, 2), list(g_2.j(0, 3)));
        assertTrue(g_2.j(3, 3).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> g_2.i(g_2.j(0, 3), 0));
    }
}
