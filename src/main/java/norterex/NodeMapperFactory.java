/*
 * Creates the mapper that turns one query builder node's JSON content into a result.
 */
package norterex;

public interface NodeMapperFactory {
    NodeMapper create(QueryBuilder queryBuilder);
}
