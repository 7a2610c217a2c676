/*
 * Directed relation between two graph nodes, backed by a string map and a GraphService. The
 * relation schema encodes both end node schemas, which the constructor extracts. The end nodes are
 * fetched lazily by schema and id unless a factory method has already attached them. Property
 * updates and deletion address the relation by schema, both end ids and its own id.
 */
package com.calvitro.yprofile.securegraph;

import com.google.common.collect.ImmutableMap;
import com.calvitro.yprofile.graph.GraphService;
import com.calvitro.yprofile.graph.Node;
import com.calvitro.yprofile.graph.Relation;
import com.calvitro.yprofile.schema.SchemaUri;
import com.calvitro.yprofile.schema.SchemaUriFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class GraphRelation implements Relation
{
    private final String id;
    private final SchemaUri schema;
    private final String tenant;
    private final String fid;
    private final SchemaUri fschema;
    private final String tid;
    private final SchemaUri tschema;
    private final Map<String, String> properties;
    private volatile Node fromNode = null;
    private volatile Node toNode = null;
    private final GraphService graph;

    public GraphRelation(final Map<String, String> map, final GraphService graph) {
        checkArgument( graph != null, "GraphService must not be NULL");

        // The from and to node schemas come from segment positions in the parsed relation schema,
        // so 'relations/a/b/c/d/r/s' gives 'nodes/a/b' and 'nodes/c/d'. Ids are reduced to their
        // last segment, and an empty tenant or id throws IllegalArgumentException.
        this.schema = graph.getSchemaUriFactory().parseRelation( map.get("schema") );
        this.fschema = graph.getSchemaUriFactory().getFromNodeSchema(this.schema );
        this.tschema = graph.getSchemaUriFactory().getToNodeSchema(this.schema );
        this.tenant = map.get("tenant");
        this.fid = graph.getSchemaUriFactory().normalizeId( map.get("fid") );
        this.tid = graph.getSchemaUriFactory().normalizeId( map.get("tid") );
        this.id = graph.getSchemaUriFactory().normalizeId( map.get("id") );
        // The map is kept by reference and serves as the property store.
        this.properties = map;
        this.graph = graph;

        checkArgument( this.schema != null, "Invalid schema %s", map.get("schema") );
        checkArgument( isNotEmpty( this.tenant ), "Tenant must not be empty");
        checkArgument( isNotEmpty( this.id ), "Invalid id %s", map.get("id"));
        checkArgument( isNotEmpty( this.fid ), "Invalid fid %s", map.get("fid"));
        checkArgument( isNotEmpty( this.tid ), "Invalid tid %s", map.get("tid"));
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


    public String getProperty(final String name)
    {
        return properties.get( name );
    }

    public String setProperty( final String name, final String value )
    {
        // The service is updated first and then the local map, so a call that throws leaves the
        // local value unchanged.
        graph.updateRelationProperty( this.getSchema(), this.fid, this.tid, this.getId(), name, value );
        return properties.put( name, value );
    }

    public Node fromNode() {
        // The node is loaded from the service on first call and kept. A null result is not kept,
        // so the lookup repeats on the next call.
        if ( fromNode == null ) {
            fromNode = graph.getNode( fschema.getPlainSchema(), fid );
        }
        return fromNode;
    }


    public Node toNode() {
        if ( toNode == null ) {
            toNode = graph.getNode( tschema.getPlainSchema(), tid );
        }
        return toNode;
    }

    public boolean delete() {
        return graph.deleteRelation( this.getSchema(), this.fid, this.tid, this.getId() );
    }


    static Relation from( final Map<String, String> properties, final GraphService graph )
    {
        if ( properties == null ) {
            return null;
        }
        return new GraphRelation( properties, graph );
    }

    static Relation from( final Relation relation, final Node fromNode, final Node toNode )
    {

        // Mutates and returns the same instance, so the relation must be a GraphRelation or a
        // ClassCastException is thrown.
        GraphRelation rel = (GraphRelation)relation;
        rel.fromNode = fromNode;
        rel.toNode = toNode;

        return rel;
    }

    static Relation from(final String schema, final String fid, final String tid, final String id, final Map<String, String> properties,
                         final GraphService graph)
    {
        // Any empty id yields null instead of an exception, and the schema is left to the
        // constructor.
        if ( isEmpty( fid ) || isEmpty( tid ) || isEmpty( id ) ) {
            return null;
        }
        String normalizedFid = graph.getSchemaUriFactory().normalizeId( fid );
        String normalizedTid = graph.getSchemaUriFactory().normalizeId( tid );
        String normalizedId = graph.getSchemaUriFactory().normalizeId( id );

        // Keys in properties that clash with the fixed entries make Guava's build() throw
        // IllegalArgumentException. The HashMap copy keeps the store mutable.
        ImmutableMap<String, String> map = ImmutableMap.<String, String>builder()
                .putAll( properties == null ? Collections.emptyMap() : properties )
                .put( "schema", schema )
                .put( "tenant", graph.getTenant() )
                .put( "fid", normalizedFid )
                .put( "tid", normalizedTid )
                .put( "id", normalizedId )
                .build();
        return GraphRelation.from( new HashMap<>( map ), graph );
    }

    public static Relation fromNeighbour( Map map, Node source, Node dest, GraphService graph )
    {
        // Merges the nested 'properties' map with the top-level entries, which win on clashes.
        Map properties = new HashMap<>( (Map) map.get( "properties" ) );
        Map relation = new HashMap<>( map );
        relation.remove( "properties" );
        properties.putAll( relation );
        GraphRelation r = (GraphRelation) GraphRelation.from( (Map<String, String>) properties, graph );
        SchemaUriFactory s = graph.getSchemaUriFactory();
        // If the source node's schema equals the relation's from-node schema, source becomes
        // fromNode and dest becomes toNode; otherwise the two swap. For 'relations/a/b/c/d/r/s', a
        // source with schema 'nodes/a/b' is the from end. When both ends share a schema, the
        // source is taken as the from end.
        if ( source.getSchema().equals( s.getFromNodeSchema( r.schema ).getPlainSchema() ) ) {
            return GraphRelation.from( r, source, dest );
        } else {
            return GraphRelation.from( r, dest, source );
        }
    }
}
