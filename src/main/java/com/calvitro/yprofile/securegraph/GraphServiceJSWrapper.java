/*
 * Binds a SecureGraphService to a fixed tenant and consent reference, so callers can use the plain
 * GraphService signatures. Each graph operation passes the wrapper itself as the Context, followed
 * by its own arguments unchanged. The wrapper adds no checks or state beyond the three fields set
 * at construction.
 */
package com.calvitro.yprofile.securegraph;

import com.calvitro.yprofile.graph.GraphService;
import com.calvitro.yprofile.graph.Node;
import com.calvitro.yprofile.graph.Relation;
import com.calvitro.yprofile.schema.SchemaUriFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Wrapper class to exclude explicit settings of tenant and consentReference in every script
 * Those values are available from context already in JS and can be passed as arguments here automatically
 */
public class GraphServiceJSWrapper implements Context, GraphService {
    private final SecureGraphService sg;
    private final String tenant;
    private final String consentReference;

    /**
     * Values are stored as given, null included, and later calls report them through getTenant and
     * getConsentReference.
     */
    public GraphServiceJSWrapper(SecureGraphService sg, String tenant, String consentReference) {
        this.sg = sg;
        this.tenant = tenant;
        this.consentReference = consentReference;
    }

    @Override
    public Node createNode( final String schema, final String id, final Map<String, String> properties ) {
        return sg.createNode( this, schema, id, properties );
    }


    public Relation createRelation( final String schema, final String fromId, final String toId, final String relationId, final Map<String, String> properties ) {
        return sg.createRelation( this, schema, fromId, toId, relationId, properties );
    }


    /**
     * This form returns all neighbours of the node; the three-argument overload narrows them by
     * relation schema suffix.
     */
    @Override
    public Collection<Relation> getNeighbours( final String nodeSchema, final String fromNodeId ) {
        return sg.getNeighbours( this, nodeSchema, fromNodeId );
    }

    public boolean deleteRelation(final String schema, final String fromId, final String toId, final String relationId) {
        return sg.deleteRelation( this, schema, fromId, toId, relationId );
    }

    @Override
    public boolean updateRelationProperty( final String schema,
                                           final String fid,
                                           final String tid,
                                           final String relationId,
                                           final String name,
                                           final String value ) {
        return sg.updateRelationProperty( this, schema, fid, tid, relationId, name, value );
    }

    public Node getNode(final String schema, final String id) {
        return sg.getNode( this, schema,id );
    }

    public Collection<Relation> getNeighbours( final String nodeSchema, final String fromNodeId, final String relationSchemaSuffix) {
        return sg.getNeighbours( this, nodeSchema, fromNodeId, relationSchemaSuffix );
    }

    public boolean deleteNode(final String nodeSchema, final String nodeId) {
        return sg.deleteNode( this, nodeSchema, nodeId );
    }

    public Relation getRelation( final String schema, final String fromId, final String toId, final String relationId ) {
        return sg.getRelation( this, schema, fromId, toId, relationId );
    }

    public boolean updateNodeProperty(final String schema, final String id, final String name, final String value) {
        return sg.updateNodeProperty( this, schema, id, name, value );
    }

    /**
     * GraphNode and GraphRelation call this when the wrapper is their graph, so they parse schemas
     * with the same factory as sg.
     */
    public SchemaUriFactory getSchemaUriFactory() {
        return sg.getSchemaUriFactory();
    }

    @Override
    public String getTenant() {
        return this.tenant;
    }

    @Override
    public String getConsentReference() {
        return this.consentReference;
    }

    /**
     * Returns the wrapper rather than sg, so code that reaches the service through the Context
     * still goes through these tenant-bound forwards.
     */
    @Override
    public GraphService getGraphService() {
        return this;
    }
}
