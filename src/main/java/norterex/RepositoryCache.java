package norterex;

/**
 * The host's cache of the repositories of hosting provider accounts.
 */
public interface RepositoryCache {
}
