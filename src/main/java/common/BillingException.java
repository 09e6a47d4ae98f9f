package common;

/**
 * A purchase could not be handed to the server.
 */
public class BillingException extends Exception {
    public BillingException(String message) {
        super(message);
    }
}
