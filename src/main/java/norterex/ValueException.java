package norterex;

/** General value exception. */
public class ValueException extends Exception {

    /**
     * Creates a new value exception.
     */
    public ValueException() {
    }

    /**
     * Creates a new value exception.
     *
     * @param reason the cause of the value exception
     */
    public ValueException(Exception reason) {
        // The cause is kept; the no-argument form carries no cause.
        super(reason);
    }

}
