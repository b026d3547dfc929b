package e;

/**
 * A value computed on first use.
 */
public interface g_2<T> {

    T getValue();

    boolean isInitialized();
}
