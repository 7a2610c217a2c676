/*
 * Wraps REST calls to a graph store so callers can read, create and delete nodes and relations,
 * update single properties, and list a node's neighbours. Each public method checks its arguments
 * and turns the schema string into a SchemaUri through the injected SchemaUriFactory. It then
 * builds the target URL with sgUrl and sends the request through the injected RestClient, using
 * headers from getDefaultHeaders. The returned observable is mapped and then blocked on, so every
 * call is synchronous and gives null when nothing is emitted. Both collaborators must be set
 * through their setters before any call, and the URL, client and scope values come from Spring
 * properties.
 */
package com.calvitro.yprofile.securegraph;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.calvitro.cdm.commons.restclient.RestClient;
import com.calvitro.yprofile.graph.Node;
import com.calvitro.yprofile.graph.Relation;
import com.calvitro.yprofile.schema.SchemaUri;
import com.calvitro.yprofile.schema.SchemaUriFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;

public class SecureGraphService {

    private static final Logger LOG = LoggerFactory.getLogger(SecureGraphService.class);
    private static final String HYBRIS_CONSENT_REFERENCE_HEADER = "consent-reference";
    /**
     * Type token that lets the JAX-RS response body be read as a generic list of maps; the
     * anonymous subclass keeps the type argument available at runtime.
     */
    private static final GenericType<List<Map>> NEIGHBOUR_RESPONSE_TYPE = new GenericType<List<Map>>() {
    };

    /**
     * Base prefix of every URL built in sgUrl.
     */
    @Value("${secure.graph.url}")
    private String secureGraphUrl;
    @Value("${hybris.client}")
    private String enricherClient;
    /**
     * Read and write scopes are joined with a space into one header value in getDefaultHeaders.
     */
    @Value("${graph.write.scope}")
    private String secureGraphWriteScope;
    @Value("${graph.read.scope}")
    private String secureGraphReadScope;

    private RestClient restClient;
    private SchemaUriFactory schemaUriFactory;


    /**
     * Builds a new header map for each request: tenant and consent reference come from the
     * per-call context, client and scopes from configured properties.
     */
    private MultivaluedMap<String, Object> getDefaultHeaders(Context ctx) {
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        headers.putSingle("hybris-client", enricherClient);
        headers.putSingle("hybris-tenant", ctx.getTenant());
        headers.putSingle(HYBRIS_CONSENT_REFERENCE_HEADER, ctx.getConsentReference());
        // Both scopes are sent on every request, whether the operation reads or writes.
        headers.putSingle("hybris-scopes", secureGraphWriteScope + " " + secureGraphReadScope);
        return headers;
    }

    public Node getNode(Context ctx, String schema, String id) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(schema), "Invalid schema %s", schema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(id), "Invalid id %s", id);

        // getResultMap turns 204 into an empty map and 404 into null, and throws on other non-2xx
        // statuses, so a failing status surfaces here as a RuntimeException.
        return restClient.get(sgUrl(ctx, getSchemaUriFactory().parseNode(schema), id), getDefaultHeaders(ctx), "get.node.lambda")
                .map(this::getResultMap)
                .map(map -> GraphNode.from(map, ctx.getGraphService()))
                .toBlocking()
                .firstOrDefault(null);
    }

    public Relation getRelation(Context ctx, String schema, String fromId, String toId, String relationId) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(schema), "Invalid schema %s", schema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(relationId), "Invalid id %s", relationId);

        // The three ids are appended after the parsed relation schema in the order fromId, toId,
        // relationId; fromId and toId are not checked and are passed on as given.
        return restClient.get(sgUrl(ctx, getSchemaUriFactory().parseRelation(schema), fromId, toId, relationId), getDefaultHeaders(ctx), "get.relation.lambda")
                .map(this::getResultMap)
                .map(map -> GraphRelation.from(map, ctx.getGraphService()))
                .toBlocking()
                .firstOrDefault(null);
    }

    public Node createNode(Context ctx, String schema, String id, Map<String, String> properties) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(schema), "Invalid schema %s", schema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(id), "Invalid id %s", id);

        // The response body is not read: the returned node is built from the caller's own schema,
        // id and properties, so it reflects what was sent, not what the store holds.
        return restClient.put(sgUrl(ctx, getSchemaUriFactory().parseNode(schema), id), properties, getDefaultHeaders(ctx), "put.node.lambda")
                .map(response -> GraphNode.from(schema, id, properties, ctx.getGraphService()))
                .toBlocking()
                .firstOrDefault(null);
    }

    public Relation createRelation(Context ctx, String schema, String fromId, String toId, String relationId, Map<String, String> properties) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(schema), "Invalid schema %s", schema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(relationId), "Invalid id %s", relationId);
        // As with createNode, the result is rebuilt from the arguments rather than parsed from the
        // response.
        return restClient.put(sgUrl(ctx, getSchemaUriFactory().parseRelation(schema), fromId, toId, relationId), properties, getDefaultHeaders(ctx), "put.relation.lambda")
                .map(response -> GraphRelation.from(schema, fromId, toId, relationId, properties, ctx.getGraphService()))
                .toBlocking()
                .firstOrDefault(null);
    }

    public boolean deleteNode(Context ctx, String schema, String id) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(schema), "Invalid schema %s", schema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(id), "Invalid id %s", id);

        // The mapped result is discarded; the call runs only so that getResultMap throws on an
        // error status.
        restClient.delete(sgUrl(ctx, getSchemaUriFactory().parseNode(schema), id), getDefaultHeaders(ctx), "del.node.lambda")
                .map(this::getResultMap)
                .toBlocking()
                .firstOrDefault(null);
        // Reached when no exception was thrown, so a 404, which getResultMap maps to null, also
        // returns true.
        return true;
    }

    public boolean deleteRelation(Context ctx, String schema, String fromId, String toId, String relationId) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(schema), "Invalid schema %s", schema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(relationId), "Invalid id %s", relationId);

        restClient.delete(sgUrl(ctx, getSchemaUriFactory().parseRelation(schema), fromId, toId, relationId), getDefaultHeaders(ctx), "del.relation.lambda")
                .map(this::getResultMap)
                .toBlocking()
                .firstOrDefault(null);
        return true;
    }

    /**
     * Update single property of a node.
     */
    public boolean updateNodeProperty(Context ctx, String schema, String id, String name, String value) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(schema), "Invalid schema %s", schema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(id), "Invalid id %s", id);

        // The property name is appended to the schema before parsing, so "person" and "age" are
        // parsed as "person/age"; the raw value string is the request body.
        restClient.put(sgUrl(ctx, getSchemaUriFactory().parseNode(schema + "/" + name), id), value, getDefaultHeaders(ctx), "put.nodeprop.lambda")
                .map(this::getResultMap)
                .toBlocking()
                .firstOrDefault(null);
        return true;
    }

    /**
     * Update single property of a relation.
     */
    public boolean updateRelationProperty(Context ctx, String schema, String fid, String tid, String relationId, String name, String value) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(schema), "Invalid schema %s", schema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(relationId), "Invalid id %s", relationId);

        // Same pattern as updateNodeProperty, with the property name added to the relation schema
        // and the three ids appended by sgUrl.
        restClient.put(sgUrl(ctx, getSchemaUriFactory().parseRelation(schema + "/" + name), fid, tid, relationId), value, getDefaultHeaders(ctx), "put.relprop.lambda")
                .map(this::getResultMap)
                .toBlocking()
                .firstOrDefault(null);
        return true;
    }

    public Collection<Relation> getNeighbours(Context ctx, String nodeSchema, String fromNodeId, Optional<String> relationSchema) {
        Preconditions.checkArgument(StringUtils.isNotEmpty(nodeSchema), "Invalid schema %s", nodeSchema);
        Preconditions.checkArgument(StringUtils.isNotEmpty(fromNodeId), "Invalid id %s", fromNodeId);

        // Rewrites the node schema's plain form by replacing only its first "nodes/" with
        // "neighbours/" and parses the result again, so the request targets the neighbour listing
        // for that node.
        SchemaUri schema = getSchemaUriFactory().parse(getSchemaUriFactory().parseNode(nodeSchema).getPlainSchema().replaceFirst("nodes/", "neighbours/"));
        // A present relationSchema is passed to the client as an "include" entry; otherwise an
        // empty map is passed.
        return restClient.get(
                sgUrl(ctx, schema, fromNodeId),
                getDefaultHeaders(ctx),
                relationSchema.isPresent() ? ImmutableMap.of("include", relationSchema.get()) : ImmutableMap.of(),
                "get.neighbours.lambda")
                .map(r -> this.parseNeighbours(ctx, r))
                .toBlocking()
                .firstOrDefault(null);
    }

    /**
     * Optional.of throws on a null relationSchema; use the three-argument overload for no filter.
     */
    public Collection<Relation> getNeighbours(Context ctx, String nodeSchema, String fromNodeId, String relationSchema) {
        return getNeighbours(ctx, nodeSchema, fromNodeId, Optional.of(relationSchema));
    }

    public Collection<Relation> getNeighbours(Context ctx, String nodeSchema, String fromNodeId) {
        return getNeighbours(ctx, nodeSchema, fromNodeId, Optional.empty());
    }


    public SchemaUriFactory getSchemaUriFactory() {
        return schemaUriFactory;
    }

    /**
     * Treats the first list entry as the source node and every entry, the first included, as a
     * destination whose relations list links it to that source; all relations are flattened into
     * one list.
     */
    private Collection<Relation> parseNeighbours(Context ctx, Response response) {
        if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            List<Map> maps = response.readEntity(NEIGHBOUR_RESPONSE_TYPE);
            // A missing or empty body gives an empty list instead of an error.
            if (maps == null || maps.size() < 1) {
                return Collections.EMPTY_LIST;
            }
            Node source = GraphNode.fromNeighbour(maps.get(0), ctx.getGraphService());
            return maps
                    .stream()
                    .flatMap(m -> getRelations(ctx, source, m))
                    .collect(Collectors.toList());
        }
        // For a non-2xx status the body is read as text so it can appear in both the log line and
        // the exception message.
        String body = response.readEntity(String.class);
        LOG.error("Unable to get neighbours result : " + response.getStatus() + ", " + body);
        throw new RuntimeException("Unable to get neighbours result : " + response.getStatus() + ", " + body);
    }

    /**
     * Each entry in this map's relations list becomes one Relation from source to the node built
     * from the same map; a missing or empty list adds nothing to the stream.
     */
    private Stream<Relation> getRelations(Context ctx, Node source, Map m) {
        Node dest = GraphNode.fromNeighbour(m, ctx.getGraphService());
        // Unchecked cast: a relations value that is not a list throws ClassCastException here.
        List<Map> relationsJsnon = (List<Map>) m.get("relations");
        if (relationsJsnon == null || relationsJsnon.isEmpty()) {
            return Collections.<Relation>emptyList().stream();
        }
        return relationsJsnon.stream()
                .map(map -> GraphRelation.fromNeighbour(map, source, dest, ctx.getGraphService()));
    }

    private Map getResultMap(Response response) {
        // 204 is itself a 2xx status, so it must be tested before the family check below, which
        // would otherwise try to read a Map from an empty body.
        if (response.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
            return Collections.EMPTY_MAP;
        }
        if (response.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
            // A missing resource yields null instead of an exception.
            return null;
        }
        if (response.getStatusInfo().getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            return response.readEntity(Map.class);
        }
        String body = response.readEntity(String.class);
        LOG.error("Unable to get result map : " + response.getStatus() + ", " + body);
        throw new RuntimeException("Unable to get result map : " + response.getStatus() + ", " + body);
    }

    private String sgUrl(Context ctx, SchemaUri schema, String... ids) {
        // If the factory's id for the schema and ids has plain form P, the URL is secureGraphUrl +
        // "/" + tenant + "/" + P.
        String fullyQualifiedId = getSchemaUriFactory().createId(schema.getPlainSchema(), ids).getPlainSchema();
        return secureGraphUrl + "/" + ctx.getTenant() + "/" + fullyQualifiedId;
    }

    @Required
    public void setRestClient(RestClient restClient) {
        this.restClient = restClient;
    }

    @Required
    public void setSchemaUriFactory(SchemaUriFactory schemaUriFactory) {
        this.schemaUriFactory = schemaUriFactory;
    }
}
