package com.calvitro.yprofile.graph;

import java.util.Collection;
import java.util.Map;

/**
 * Represents simple graph node. Having such object clients could look for neighbours that are specified by
 * {@link Relation} object.
 */
public interface Node {

    /**
     * Returns this node's id.
     *
     * @return id of this node
     */
    String getId();

    /**
     * Returns this node's schema.
     *
     * @return schema of this node
     */
    String getSchema();

    /**
     * Returns this node's tenant.
     *
     * @return tenant of this node
     */
    String getTenant();

    /**
     * Returns property value.
     *
     * @param key
     *            property key
     * @return property value or null if key doesn't exist
     */
    String getProperty(final String key);

    /**
     * Sets property value.
     *
     * @param key
     *            property key
     * @param value
     *            new value
     * @return old value or null if property was newly added
     */
    String setProperty(final String key, final String value);

    /**
     * Returns collection of relation objects that connects this object with another nodes
     *
     * @return collection of relation objects
     */
    Collection<Relation> relations();

    /**
     * Returns collection of relation objects that connects this object with another nodes with specific schema.
     *
     * @return collection of relation objects with specific schema
     */
    Collection<Relation> relations(final String schema);

    /**
     * Creates relation object between this node and another node object.
     *
     * @param toNode
     *            object to which relation will be created
     * @param schema
     *            schema type of relation we create
     * @param relationId
     *            specific identifier of this relation
     * @param props
     *            additional properties of this relation
     * @return newly created relation object
     */
    Relation createRelation(final Node toNode, final String schema, final String relationId, final Map props);

    /**
     * Marks node as deleted.
     *
     * @return true if graph node still is presented inside graph database
     */
    boolean delete();
}
