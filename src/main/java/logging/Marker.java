package logging;

import java.io.Serializable;

/**
 * Extends Serializable, so implementations must keep all their fields serializable.
 */
public interface Marker extends Serializable {

    /**
     * Marker representing any marker name.
     */
    String ANY_MARKER = "*";

    /**
     * Marker representing any non-null marker name.
     */
    String ANY_NON_NULL_MARKER = "+";
}
