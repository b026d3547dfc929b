package e;

public final class h_2 extends j {
    public static <T> g_2<T> a(e.z.c.a_2<? extends T> initializer) {
        return i_2.a(initializer);
    }
}
