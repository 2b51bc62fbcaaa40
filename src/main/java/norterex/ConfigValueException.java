package norterex;

/**
 * A configuration value could not be read.
 */
public class ConfigValueException extends Exception {

    public ConfigValueException(Throwable cause) {
        super(cause);
    }
}
