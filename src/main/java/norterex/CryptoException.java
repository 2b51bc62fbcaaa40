package norterex;

/**
 * A cryptographic facility of the Java runtime that is missing.
 */
public class CryptoException extends RuntimeException {

    public CryptoException(Throwable cause) {
        super(cause);
    }
}
