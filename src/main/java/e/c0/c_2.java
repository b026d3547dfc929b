package e.c0;

/**
 * Ints from start to endInclusive by one.
 */
public class c_2 extends a_2 {

    c_2(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }
}
