package norterex;

/**
 * The host that learns of the accounts that the user signs in to.
 */
public interface LicenseObserver {
}
