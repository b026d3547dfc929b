package e.c0;

public final class g_2 extends i_2 {
    public static int b(int value, int limit) {
        return i_2.b(value, limit);
    }

    public static long c(long value, long limit) {
        return i_2.c(value, limit);
    }

    public static int d(int value, int limit) {
        return i_2.d(value, limit);
    }

    public static long e(long value, long limit) {
        return i_2.e(value, limit);
    }

    public static int f(int value, int min, int max) {
        return i_2.f(value, min, max);
    }

    public static long g(long value, long min, long max) {
        return i_2.g(value, min, max);
    }

    public static a_2 h(int start, int end) {
        return i_2.h(start, end);
    }

    public static a_2 i(a_2 progression, int step) {
        return i_2.i(progression, step);
    }

    public static c_2 j(int start, int end) {
        return i_2.j(start, end);
    }
}
