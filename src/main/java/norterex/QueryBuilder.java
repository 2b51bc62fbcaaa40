package norterex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Builder for GraphQL queries. The builder serves two purposes: building a query string for a GraphQL query and
 * applying the mapping between the data type in the JSON response and the result object nodes in the returned {@link QueryNode}.
 */
public class QueryBuilder {

    /** The descriptor for the current node. */
    private final NodeDescriptor descriptor;

    /** The parent query builder. */
    @Nullable
    private final QueryBuilder parent;

    /** This node's child nodes. Only created for object and list types. */
    private final List<QueryBuilder> children = new ArrayList<>();

    /** This node's properties to retrieve. Only created for object types. */
    private final List<QueryField> fields = new ArrayList<>();

    /**
     * Factory for a value mapper for this builder's node. Only created for scalar and leaf object types. Is used
     * to create the value of {@link #mapper} where applicable.
     */
    @Nullable
    private ValueMapperFactory valueMapperFactory;

    /**
     * Factory for a node mapper for this builder's node. Only created for object types. Is used
     * to create the value of {@link #nodeMapper} where applicable.
     */
    @Nullable
    private NodeMapperFactory nodeMapperFactory;

    /** The value mapper to use for mapping simple values. Only created for scalar and leaf object types. */
    @Nullable
    private ResultMapper mapper;

    /** The mapper to use for this builder's node in the result tree. Only created for object types. */
    @Nullable
    private NodeMapper nodeMapper;

    /** The arguments for the current node. Only created for object types. */
    @Nullable
    private QueryArguments arguments;

    /** The pagination settings for the current node or null if no pagination is used. */
    @Nullable
    private Pagination pagination;

    /**
     * Creates a query builder for a new GraphQL query with the given name.
     *
     * @param queryName the name of the GraphQL query
     *
     * @return the query builder for building the query
     */
    public static QueryBuilder of(String queryName) {
        // The root has no prefix, no alias and a null parent. build() relies on the null parent to
        // find the root, and the paginated methods rely on it to decide whether a cursor is
        // allowed.
        return new QueryBuilder(new NodeDescriptor(queryName, null, null, false, JSONObject.class), null);
    }

    /**
     * Creates a new query builder.
     *
     * @param descriptor the descriptor for the current node
     * @param parent     the parent node
     */
    private QueryBuilder(NodeDescriptor descriptor, @Nullable QueryBuilder parent) {
        this.descriptor = descriptor;
        this.parent = parent;
    }

    /**
     * Gets a field builder for a scalar value.
     *
     * @param name the name of the field
     *
     * @return a field builder for the named field; a new builder if the field does not yet exist on this node
     */
    public QueryField field(@NotNull String name) {
        // Asking for the same name twice returns the existing field, so a field is never listed
        // twice on one node.
        QueryField field = findField(name);
        if (field != null) {
            return field;
        }
        field = new QueryField(name);
        fields.add(field);
        return field;
    }

    /**
     * Gets a query builder for a child object node in the query. The child node does not require any arguments
     * and is not a non-null value.
     *
     * @param name the name of the node
     *
     * @return the builder for the child node
     */
    public QueryBuilder object(@NotNull String name) {
        // Unlike field(), children are not deduplicated: calling this twice with the same name
        // adds two child nodes.
        return addChild(name, null, false, JSONObject.class);
    }

    /**
     * Gets a query builder for a child object node in the query.
     *
     * @param name          the name of the node
     * @param nonNullResult {@code true} if the node must not be null
     *
     * @return the builder for the child node
     */
    public QueryBuilder nested(@NotNull String name, boolean nonNullResult) {
        return addChild(name, null, nonNullResult, JSONObject.class);
    }

    /**
     * Gets a query builder for a node to be retrieved if the entity is of the specified type.
     *
     * @param typeName the name of the type
     *
     * @return the query builder for the type-specific node
     */
    public QueryBuilder onType(@NotNull String typeName) {
        // A type-specific child carries the "... on" prefix and a null data type. Every call adds
        // a new child, even for the same type name.
        final QueryBuilder child = new QueryBuilder(new NodeDescriptor(typeName, "... on", null, false,
                                                            null), this);
        children.add(child);
        return child;
    }

    /**
     * Gets a query builder for a child list node in the query. The child node does not require any arguments.
     *
     * @param name the name of the node
     *
     * @return the builder for the child node, with the data type being a {@link JSONArray}
     */
    public QueryBuilder list(@NotNull String name) {
        return addChild(name, null, false, JSONArray.class);
    }

    /**
     * Specifies how to map a scalar value to a result and returns an intermediate builder for applying the new
     * mapping as the mapper for the result node.
     *
     * @param valueMapperFactory the factory for the mapper applied to the raw value
     *
     * @return an intermediate builder for applying the mapper to the returned result
     */
    public MappingBuilder withMapper(@NotNull ValueMapperFactory valueMapperFactory) {
        // Each node accepts only one value mapper; a second call fails these checks.
        ArgChecks.check(this.valueMapperFactory == null);
        ArgChecks.check(mapper == null);
        this.valueMapperFactory = valueMapperFactory;
        // The factory is invoked at once with this builder. The resulting ValueMapping is both
        // this node's mapper and the builder returned to the caller.
        final ValueMapping mapping = new ValueMapping(valueMapperFactory.create(this));
        mapper = mapping;
        return mapping;
    }

    /**
     * Configures a node with a list of raw values that are stored in a JSON array. Note that only the basic value
     * mappers support mapping from value to node (as these values are contained in the returned JSON array instead
     * of a list of JSON object).
     *
     * @param name               the name of the element; is used for the query
     * @param paginated          whether the connection uses pagined results
     * @param valueMapperFactory the factory for the mapper applied to the raw value
     *
     * @return the builder for the mapping of the list values
     */
    public ListMappingBuilder connection(@NotNull String name, boolean paginated,
                         @NotNull ValueMapperFactory valueMapperFactory) {
        // The mapper goes on the new list child, but the paging argument goes on this node.
        final QueryBuilder child = addChild(name, null, false, JSONArray.class);
        child.valueMapperFactory = valueMapperFactory;
        final ListValueMapping connection = new ListValueMapping(valueMapperFactory.create(child));
        child.mapper = connection;
        if (paginated) {
            // A paginated connection takes over this node's arguments, so arguments() or
            // inputArguments() cannot also be used on it.
            ArgChecks.check(arguments == null);
            arguments = new QueryArguments();
            // The page size is fixed at 100 here, and no cursor is set.
            arguments.put("first", 100);
        }
        return connection;
    }

    /**
     * Gets a query builder for a paginated list of objects. The list is retrieved from the {@code nodes}
     * property of the paginated result and the result list is empty of no elements are returned by the query.
     *
     * @param name      the name of the node
     * @param pageSize  the page size
     * @param cursor    the cursor to set to continue the pagination; must not be given for the root node and paginated
     *                  subqueries
     * @param arguments the arguments to set
     *
     * @return the query builder for the list of objects on the {@code nodes} property; must not be used to
     * continue pagination
     */
    public QueryBuilder paginatedNodes(@NotNull String name, @Nullable Integer pageSize, @Nullable String cursor,
                                       @Nullable Consumer arguments) {
        // The root must be called without a cursor, and every nested node must be called with one.
        ArgChecks.check((parent == null) == (cursor == null));
        // Below the root, this node must already have an "id" field, so field("id") has to be
        // called first.
        ArgChecks.check(parent == null || findField("id") != null);
        // The named child holds the pagination and arguments. The builder returned is its "nodes"
        // list child, so fields added by the caller describe the list elements.
        final QueryBuilder queryBuilder = addChild(name, null, false, JSONObject.class);
        queryBuilder.pagination = new Pagination(pageSize, cursor);
        queryBuilder.pagination.configure(queryBuilder);
        if (arguments != null) {
            queryBuilder.arguments(arguments);
        }
        return queryBuilder.addChild("nodes", null, false, JSONArray.class);
    }

    /**
     * Gets a query builder for a paginated list of objects. The list is retrieved from the {@code nodes}
     * property of the paginated result and the result list is empty of no elements are returned by the query.
     *
     * @param name      the name of the node
     * @param alias     the alias of the node
     * @param pageSize  the page size
     * @param cursor    the cursor to set to continue the pagination; must not be given for the root node and paginated
     *                  subqueries
     * @param arguments the arguments to set
     *
     * @return the query builder for the list of objects on the {@code nodes} property; must not be used to
     * continue pagination
     */
    public QueryBuilder paginatedNodesWithAlias(@NotNull String name, @Nullable String alias, @Nullable Integer pageSize, @Nullable String cursor,
            @Nullable Consumer arguments) {
        // Same rules as paginatedNodes. The alias applies only to the paginated child, not to its
        // "nodes" child.
        ArgChecks.check((parent == null) == (cursor == null));
        ArgChecks.check(parent == null || findField("id") != null);
        final QueryBuilder queryBuilder = addChild(name, alias, false, JSONObject.class);
        queryBuilder.pagination = new Pagination(pageSize, cursor);
        queryBuilder.pagination.configure(queryBuilder);
        if (arguments != null) {
            queryBuilder.arguments(arguments);
        }
        return queryBuilder.addChild("nodes", null, false, JSONArray.class);
    }

    /**
     * Configures a paginated node for mapping to a single object. The method checks that this node has an ID
     * field configured and configures the child node with the paging arguments and the node mapper on its
     * {@code nodes} property.
     *
     * @param name              the name of the element; is used for the query
     * @param pageSize          the page size
     * @param cursor            the cursor to go to the first page
     * @param nodeMapperFactory the factory for the mapper applied to the raw value
     */
    public void nodesWithMapper(@NotNull String name, @Nullable Integer pageSize, @NotNull String cursor,
                                @NotNull NodeMapperFactory nodeMapperFactory) {
        // Only the "id" field is checked here. No parent or cursor pairing is enforced, unlike
        // paginatedNodes.
        ArgChecks.check(findField("id") != null);
        final QueryBuilder queryBuilder = addChild(name, null, false, JSONObject.class);
        queryBuilder.pagination = new Pagination(pageSize, cursor);
        queryBuilder.pagination.configure(queryBuilder);
        final QueryBuilder nodesBuilder = queryBuilder.addChild("nodes", null, false, JSONArray.class);
        // Only a node mapper is set on the "nodes" child; it has no value mapper.
        nodesBuilder.nodeMapper = nodeMapperFactory.create(nodesBuilder);
        nodesBuilder.nodeMapperFactory = nodeMapperFactory;
    }

    /**
     * Specifies how to map the node's contents to a result.
     *
     * @param nodeMapperFactory the factory for the mapper applied to the node's content
     *
     * @return the current builder for building the query
     */
    public QueryBuilder withNodeMapper(@NotNull NodeMapperFactory nodeMapperFactory) {
        // A node holds either a value mapper or a node mapper, never both, and a node mapper can
        // be set only once.
        ArgChecks.check(valueMapperFactory == null);
        ArgChecks.check(this.nodeMapperFactory == null);
        ArgChecks.check(mapper == null);
        this.nodeMapperFactory = nodeMapperFactory;
        nodeMapper = nodeMapperFactory.create(this);
        return this;
    }

    /**
     * Specifies how to map the node's content to another object. The object is mapped from holding a scalar value
     * (not a complex object) via {@code valueMapper} and converting the value from its raw form to the mapped value
     * using {@code converter}.
     *
     * @param valueMapper the factory for the mapper that converts the raw value to the mapped value
     * @param converter   the converter from the mapped value to the data type to return
     *
     * @return the current builder for building the query
     */
    public QueryBuilder withMappedValue(@NotNull ValueMapperFactory valueMapper, @NotNull Converter converter) {
        // Each raw value is passed first through the value mapper, and the result is then
        // converted.
        return withNodeMapper(builder -> {
            final ValueMapper rawValueMapper = valueMapper.create(builder);
            return v -> converter.convert(rawValueMapper.apply(v));
        });
    }

    /**
     * Initializes the arguments for this node.
     *
     * @param argumentsSetter lambda for setting the arguments
     *
     * @return this builder
     */
    public QueryBuilder arguments(Consumer argumentsSetter) {
        // Arguments can be set only once per node, and not after a paginated connection() on the
        // same node.
        ArgChecks.check(arguments == null);
        arguments = new QueryArguments();
        argumentsSetter.accept(arguments);
        return this;
    }

    /**
     * Initializes the arguments for this node to be used as an input object.
     *
     * @param argumentsSetter lambda for setting the arguments
     *
     * @return this builder
     */
    public QueryBuilder inputArguments(Consumer argumentsSetter) {
        ArgChecks.check(arguments == null);
        arguments = new QueryArguments();
        // Everything the lambda sets ends up nested under a single "input" argument rather than at
        // top level.
        argumentsSetter.accept(arguments.nested("input"));
        return this;
    }

    /**
     * Creates a builder for retrieving type-specific information on the given interface type.
     *
     * @param typeName       the name of the interface type
     *
     * @return the builder for building the type-specific query
     */
    public QueryBuilder onTypeWithId(@NotNull String typeName) {
        final QueryBuilder child = new QueryBuilder(new NodeDescriptor(typeName, "... on", null, false,
                                                              null), this);
        // The child is new, so adding "id" directly cannot create a duplicate field.
        child.fields.add(new QueryField("id"));
        children.add(child);
        return child;
    }

    /**
     * Applies the given builder lambda to the current builder. This can be used in queries where subqueries are
     * built using a static builder function and the subquery should be added to the current query instead of being
     * used as a replacement for the current query.
     *
     * @param builder - the builder lambda to apply
     *
     * @return the current builder (i.e. {@code this})
     */
    public QueryBuilder apply(@NotNull Consumer<QueryBuilder> builder) {
        // Children and fields the lambda adds are attached to this builder, and this builder is
        // returned whatever the lambda does.
        builder.accept(this);
        return this;
    }

    /**
     * Finishes building the query and returns the root node.
     *
     * @return the root node
     */
    public QueryNode build() {
        // Can be called on any builder in the tree. It always builds from the root, so the
        // returned node is the whole query.
        QueryBuilder root = this;
        while (root.parent != null) {
            root = root.parent;
        }

        return root.buildNode();
    }

    // Implementation --------------------

    /**
     * Searches a field belonging to the current node.
     *
     * @param name the name of the field to search
     *
     * @return the field; {@code null} if no field with the given name exists
     */
    @Nullable
    private QueryField findField(@NotNull String name) {
        for (final QueryField field : fields) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Adds a child node with the given name, non-null flag and data type to the current node.
     *
     * @param name             the name of the child node
     * @param alias            the alias of the child node or null if no alias should be added
     * @param isNonNullValue   {@code true} if the node must always contain a value
     * @param dataType         the data type the JSON object containing the value contains
     *
     * @return the query builder for the child node
     */
    @NotNull
    private QueryBuilder addChild(String name, @Nullable String alias, boolean isNonNullValue,
                                  @NotNull Class<?> dataType) {
        final QueryBuilder child = new QueryBuilder(new NodeDescriptor(name, null, alias, isNonNullValue, dataType), this);
        children.add(child);
        return child;
    }

    /**
     * Builds the list of property nodes for this node. For each property, the GraphQL name of the property, whether
     * the property is a non-null value and the arguments to add are returned.
     *
     * @return this node with its properties
     */
    private QueryNode buildNode() {
        final StringBuilder argumentsBuilder = new StringBuilder();
        // A node without arguments leaves the builder empty.
        if (arguments != null) {
            arguments.appendTo(argumentsBuilder);
        }

        // Children are built recursively, in the order they were added.
        return new QueryNode(descriptor, pagination, StringUtil.emptyToNull(argumentsBuilder.toString()), fields,
                                children.stream().map(QueryBuilder::buildNode).collect(Collectors.toList()),
                                mapper, nodeMapper);
    }

}
