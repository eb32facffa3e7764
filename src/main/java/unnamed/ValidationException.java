package unnamed;

/**
 * Parse failure raised when input fails validation. It carries only a message.
 */
public class ValidationException extends ParseException2 {
    public ValidationException(String message) {
        super(message);
    }
}
