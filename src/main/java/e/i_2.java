package e;

public class i_2 {

    /**
     * The initializer runs once, on the first getValue(), under a lock; it is dropped afterwards.
     */
    public static <T> g_2<T> a(e.z.c.a_2<? extends T> initializer) {
        return new SynchronizedLazy<>(initializer);
    }

    private static final class SynchronizedLazy<T> implements g_2<T> {
        private static final Object UNSET = new Object();
        private e.z.c.a_2<? extends T> initializer;
        private volatile Object value = UNSET;

        SynchronizedLazy(e.z.c.a_2<? extends T> initializer) {
            this.initializer = initializer;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T getValue() {
            if (value == UNSET) {
                synchronized (this) {
                    if (value == UNSET) {
                        value = initializer.invoke();
                        initializer = null;
                    }
                }
            }
            return (T) value;
        }

        @Override
        public boolean isInitialized() {
            return value != UNSET;
        }
    }
}
