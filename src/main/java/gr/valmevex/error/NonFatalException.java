package gr.valmevex.error;

/**
 * Custom {@link Throwable} describing a non fatal error of the application.
 */
public class NonFatalException extends Throwable {

    /**
     * Extends Throwable, not Exception, so catch (Exception) blocks will not catch it.
     */
    public NonFatalException() {
        this("A non fatal exception occurred! It is a good idea to provide at least a message describing the error.");
    }

    public NonFatalException(String errorMessage) {
        super(errorMessage);
    }

    public NonFatalException(String errorMessage, Throwable error) {
        super(errorMessage, error);
    }
}
