package norterex;

/**
 * A type of the GraphQL schema that a {@link ValueStore} interprets its data against.
 */
public class SchemaType {
}
