package ralrarex.android.io;

/**
 * Unchecked failure of a read, a write or a network request.
 */
public class IoException extends RuntimeException {

    /** Failure with a message. */
    public IoException(String message) {
        super(message);
    }

    /** Failure caused by a checked exception. */
    public IoException(Throwable cause) {
        super(cause);
    }
}
