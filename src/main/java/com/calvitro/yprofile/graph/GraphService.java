package com.calvitro.yprofile.graph;

import com.calvitro.yprofile.schema.SchemaUriFactory;

import java.util.Collection;
import java.util.Map;

/**
 * Service that provides general methods to read/modify graph structure.
 *
 * The implementations of this class should implement {@link #getNode(String, String)}, {@link #createNode(String,
 * String, Map)}, {@link #updateNodeProperty(String, String, String, String)}, {@link #deleteNode(String, String)},
 * {@link #getRelation(String, String, String, String)}, {@link #createRelation(String, String, String, String, Map)},
 * {@link #updateRelationProperty(String, String, String, String, String, String)}, {@link #deleteRelation(String,
 * String, String, String)}, {@link #getNeighbours(String, String)}, {@link #getNeighbours(String, String, String)}
 *
 */
public interface GraphService {

    /**
     * Returns graph node object
     *
     * @param tenant
     *            user id
     * @param nodeId
     *            node id
     * @return requested node object or null if node doesn't exist
     */
    Node getNode(final String tenant, final String nodeId);

    /**
     * Creates graph node for user with tenant
     *
     * @param tenant
     *            user id
     * @param schema
     *            identifier of the entity type
     * @param props
     *            map of additional values
     * @return created node object
     */
    Node createNode(final String tenant, final String schema, final Map<String, String> props);

    /**
     * Updates property of node.
     *
     * @param tenant
     *            user id
     * @param schema
     *            identifier of the entity type
     * @param key
     *            property key
     * @param value
     *            new value
     */
    boolean updateNodeProperty(final String tenant, final String schema, final String key, final String value);

    /**
     * Marks node as deleted.
     *
     * @param tenant
     *            user id
     * @param schema
     *            identifier of the entity type
     */
    boolean deleteNode(final String tenant, final String schema);

    /**
     * Returns graph relation object
     *
     * @param schema
     *            relation schema type
     * @param tenant
     *            user id
     * @param startNodeId
     *            start node id
     * @param endNodeId
     *            end node id
     * @return requested relation object or null if relation doesn't exist
     */
    Relation getRelation(final String tenant, final String schema, final String startNodeId, final String endNodeId);

    /**
     * Creates graph relation for 2 nodes
     *
     * @param tenant
     *            user id
     * @param schema
     *            relation schema type
     * @param startNodeId
     *            start node id
     * @param endNodeId
     *            end node id
     * @param props
     *            map of additional values
     * @return returns created relation
     */
    Relation createRelation(final String tenant, final String schema, final String startNodeId, final String endNodeId, final Map<String, String> props);

    /**
     * Updates property of relation.
     *
     * @param tenant
     *            user id
     * @param schema
     *            relation schema type
     * @param startNodeId
     *            start node id
     * @param endNodeId
     *            end node id
     * @param key
     *            property key
     * @param value
     *            new value
     */
    boolean updateRelationProperty(final String tenant, final String schema, final String startNodeId, final String endNodeId, final String key, final String value);

    /**
     * Deletes graph relation if exist. Handles gracesfuly relation that doesn't exist.
     *
     * @param tenant
     *            user id
     * @param schema
     *            relation schema type
     * @param startNodeId
     *            start node id
     * @param endNodeId
     *            end node id
     */
    boolean deleteRelation(final String tenant, final String schema, final String startNodeId, final String endNodeId);

    /**
     * Returns all relations of specific node
     *
     * @param tenant
     *            user identifier
     * @param nodeId
     *            node identifier
     * @return collection that might be empty
     */
    Collection<Relation> getNeighbours(final String tenant, final String nodeId);

    /**
     * Returns neighbours of node with specific relation type.
     *
     * @param tenant
     *            user identifier
     * @param nodeId
     *            node identifier
     * @param relationType
     *            relation type
     * @return collection that might be empty
     */
    Collection<Relation> getNeighbours(final String tenant, final String nodeId, final String relationType);

    /**
     * Returns identifiers factory object.
     *
     * @return per graph service implementation
     */
    SchemaUriFactory getSchemaUriFactory();

    /**
     * Returns tenant supported by graph service endpoint
     *
     * @return tenant string
     */
    String getTenant();
}
