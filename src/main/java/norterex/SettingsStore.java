package norterex;

/**
 * Where the client keeps its settings.
 */
public interface SettingsStore {
}
