package unnamed;

/**
 * Passes either a message or a cause straight through to BaseException.
 */
public final class AppException extends BaseException {
    public AppException(String message) {
        super(message);
    }

    public AppException(Throwable cause) {
        super(cause);
    }
}
