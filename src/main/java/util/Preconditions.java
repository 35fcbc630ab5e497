package util;

/**
 * Argument checks that fail fast with a message.
 */
public final class Preconditions {

    /**
     * Returns the reference unchanged, or throws a NullPointerException with the message if it is
     * null.
     */
    public static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        }
        // Returning the argument lets the check sit inline in an assignment.
        return reference;
    }
}
