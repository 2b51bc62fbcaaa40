package norterex;

/** Value exception for a value that has not the expected format. */
public class ValueFormatException extends ValueException {

}
