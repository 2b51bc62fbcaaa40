package norterex;

/**
 * Bugtraq settings could not be read.
 */
public class BugtraqException extends Exception {

  public BugtraqException(Throwable cause) {
    super(cause);
  }
}
