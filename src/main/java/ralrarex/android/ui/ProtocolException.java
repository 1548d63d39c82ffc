package ralrarex.android.ui;

/**
 * A bad answer from the server, or a frame that could not run; unchecked.
 */
public class ProtocolException extends RuntimeException {

    public ProtocolException() {
    }

    public ProtocolException(String message) {
        super(message);
    }
}
