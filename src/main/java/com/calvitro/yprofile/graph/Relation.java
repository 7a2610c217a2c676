package com.calvitro.yprofile.graph;

/**
 * Interface that defines relation between 2 graph nodes.
 */
public interface Relation {

    /**
     * Returns identifier specific for relation.
     *
     * @return identifier of relation
     */

    String getId();

    /**
     * Returns schema type of relation
     *
     * @return type of node to which we relates
     */

    String getSchema();

    /**
     * Returns tenant identifier that owns this relation
     *
     * @return tenant of relation
     */

    String getTenant();

    /**
     * Gets relationship's property identified by property key
     *
     * @param key
     *            property key
     * @return requested property or null if key doesn't exist
     */
    String getProperty(final String key);

    /**
     * Sets relationship's property identified by property key
     *
     * @param key
     *            property key
     * @param value
     *            new value
     * @return old value or null if property was newly added
     */
    String setProperty(final String key, final String value);

    /**
     * Returns start node of relation object.
     *
     * @return object of starting node
     */
    Node fromNode();

    /**
     * Returns to node of relation object.
     *
     * @return object of to node
     */

    Node toNode();

    /**
     * Marks node as deleted.
     *
     * @return true if graph node still is presented inside graph database
     */
    boolean delete();

}
