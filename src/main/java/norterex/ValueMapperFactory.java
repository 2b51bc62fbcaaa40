/*
 * Creates the mapper for one query builder node's raw scalar or list values.
 */
package norterex;

public interface ValueMapperFactory {
    ValueMapper create(QueryBuilder queryBuilder);
}
