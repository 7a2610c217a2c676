/*
 * Graph node backed by a string map and a GraphService. The map supplies schema, tenant and id and
 * also serves as the property store, while relation reads and all writes go through the service.
 * The factory methods assemble that map and share one validating constructor.
 */
package com.calvitro.yprofile.securegraph;

import com.google.common.collect.ImmutableMap;
import com.calvitro.yprofile.graph.GraphService;
import com.calvitro.yprofile.graph.Node;
import com.calvitro.yprofile.graph.Relation;
import com.calvitro.yprofile.schema.SchemaUri;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class GraphNode implements Node
{
    private final String id;
    private final SchemaUri schema;
    private final String tenant;
    private final Map<String, String> properties;
    private volatile Collection<Relation> relations = null;
    private final GraphService graph;

    /**
     * The map is kept by reference, so setProperty also changes the caller's map. An empty schema,
     * tenant or normalised id throws IllegalArgumentException, and an id such as 'x/7' is stored
     * as '7'.
     */
    public GraphNode(final Map<String, String> map, final GraphService graph) {
        checkArgument( graph != null, "GraphService must not be NULL");

        this.schema = graph.getSchemaUriFactory().parseNode( map.get("schema") );
        this.tenant = map.get("tenant");
        this.properties = map;
        this.graph = graph;
        this.id = graph.getSchemaUriFactory().normalizeId( map.get("id") );

        checkArgument( this.schema != null, "Invalid schema %s", map.get("schema") );
        checkArgument( isNotEmpty( this.tenant ), "Tenant must not be empty");
        checkArgument( isNotEmpty( this.id ), "Invalid id %s", map.get("id"));
    }

    static Node from(final Map<String, String> properties, final GraphService graph) {
        if (properties == null) {
            return null;
        }
        return new GraphNode(properties, graph);
    }

    static Node from(final String schema, final String id, final Map<String, String> properties, final GraphService graph) {
        checkArgument( isNotEmpty( schema ), "Invalid schema %s", schema );
        // The schema check above already throws for an empty schema, so only an empty id leads to
        // null here.
        if (isEmpty(id) || isEmpty(schema)) {
            return null;
        }
        String normalizedId = graph.getSchemaUriFactory().normalizeId(id);

        // Guava's build() throws IllegalArgumentException if the properties already hold a
        // 'schema', 'tenant' or 'id' key. The HashMap copy lets setProperty modify the store.
        ImmutableMap<String, String> map = ImmutableMap.<String, String> builder()
                .putAll(properties == null ? Collections.emptyMap() : properties)
                .put("schema", schema)
                .put("tenant", graph.getTenant())
                .put("id", normalizedId)
                .build();
        return GraphNode.from( new HashMap<>( map ), graph);
    }

    public static Node fromNeighbour(Map map, GraphService graph) {
        // Merges the nested 'properties' map with the top-level entries, which win on clashes, and
        // drops the 'relations' entry.
        Map properties = new HashMap<>((Map) map.get("properties"));
        Map node = new HashMap<>(map);
        node.remove("properties");
        node.remove("relations");
        properties.putAll(node);
        return GraphNode.from( properties, graph );
    }

    public String getId()
    {
        return id;
    }

    public String getSchema()
    {
        return schema.getPlainSchema();
    }

    public String getTenant()
    {
        return tenant;
    }

    public String getProperty(final String name) {
        return properties.get( name );
    }

    public String setProperty( final String name, final String value )
    {
        // The service is updated before the local map, so a call that throws leaves the local
        // value unchanged.
        graph.updateNodeProperty( this.getSchema(), this.getId(), name, value );
        return properties.put( name, value );
    }

    public Collection<Relation> relations() {
        // Neighbours are fetched once and then reused. The volatile field publishes the result
        // across threads, but two threads may each fetch.
        if (relations == null) {
            relations = graph.getNeighbours( this.getSchema(), this.getId() );
        }
        return relations;
    }

    public Collection<Relation> relations( String relationSchema ) {
        return graph.getNeighbours( this.getSchema(), this.getId(), relationSchema );
    }

    public Relation createRelation( final Node toNode, final String relationSchema, final String relationId, final Map properties ) {
        // The relation schema is built from both node schemas and the suffix. The result is tied
        // to this node and toNode, so fromNode() and toNode() need no lookup.
        String schema = graph.getSchemaUriFactory().parseRelation(this.getSchema(), toNode.getSchema(), relationSchema).getPlainSchema();
        return GraphRelation.from(graph.createRelation( schema, this.getId(), toNode.getId(), relationId, properties ), this , toNode );
    }

    public boolean delete() {
        return graph.deleteNode( this.getSchema(), this.getId() );
    }

}
