package norterex;

/**
 * Settings that a configuration page edits.
 */
public interface Settings {
}
