package e.z.c;

/**
 * A function of no arguments.
 */
public interface a_2<R> {

    R invoke();
}
