package e.c0;

public class i_2 {

    public static int b(int value, int limit) {
        return value < limit ? limit : value;
    }

    public static long c(long value, long limit) {
        return value < limit ? limit : value;
    }

    public static int d(int value, int limit) {
        return value > limit ? limit : value;
    }

    public static long e(long value, long limit) {
        return value > limit ? limit : value;
    }

    public static int f(int value, int min, int max) {
        if (min > max) throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        return value < min ? min : value > max ? max : value;
    }

    public static long g(long value, long min, long max) {
        if (min > max) throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max + " is less than minimum " + min + ".");
        return value < min ? min : value > max ? max : value;
    }

    /** From start down to end by one. */
    public static a_2 h(int start, int end) {
        return new a_2(start, end, -1);
    }

    /** The same ends, by step in the progression's direction; step must be positive. */
    public static a_2 i(a_2 progression, int step) {
        if (step <= 0) throw new IllegalArgumentException("Step must be positive, was: " + step + ".");
        return new a_2(progression.getFirst(), progression.getLast(), progression.getStep() > 0 ? step : -step);
    }

    /** From start up to end, end excluded. */
    public static c_2 j(int start, int end) {
        if (end == Integer.MIN_VALUE) return new c_2(1, 0);
        return new c_2(start, end - 1);
    }
}
