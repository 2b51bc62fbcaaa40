package norterex;

/**
 * A value that is not valid, with the message to show.
 */
public class ValidationException extends Exception {

  public ValidationException(String message) {
    super(message);
  }
}
