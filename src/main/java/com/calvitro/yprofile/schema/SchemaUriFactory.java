/*
 * Turns schema strings in loose forms (full URLs, paths with stray slashes, bare names) into
 * SchemaUri values that share one global prefix. It also builds node, relation and id-bearing
 * schemas from parts. The constructor fixes the prefix once, and parse is the common step the
 * other builders call after adding a 'nodes/' or 'relations/' lead. Relation schemas take the
 * shape relations/<from pair>/<to pair>/<relation pair>, which getFromNodeSchema and
 * getToNodeSchema read back by counting segments from the end.
 */
package com.calvitro.yprofile.schema;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang3.StringUtils.indexOfIgnoreCase;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

public class SchemaUriFactory
{

    private final URI WRONG_PREFIX = null;

    private final URI globalSchemaPrefix;
    public static final String GLOBAL_PREFIX = "https://api.yaas.io/metamodel/b1/";

    public SchemaUriFactory(final String globalSchemaPrefix) {
        // A null or empty argument, including the one from the no-argument constructor, selects
        // the default prefix. A prefix that still fails URI parsing after normalising also falls
        // back to the default, which getURI signals by returning the null WRONG_PREFIX marker. The
        // final null check only fires if the default is rejected too.
        String globalPrefix = StringUtils.isEmpty(globalSchemaPrefix) ? GLOBAL_PREFIX : globalSchemaPrefix;
        globalPrefix = normaliseGlobal( globalPrefix );
        URI uri = getURI( globalPrefix );
        if ( uri == WRONG_PREFIX ) {
            uri = getURI( GLOBAL_PREFIX );
        }
        this.globalSchemaPrefix = uri;

        checkNotNull(this.globalSchemaPrefix, "Invalid global prefix and no fallback available : " + globalSchemaPrefix);
    }

    private URI getURI( final String uri ) {
        try {
            return new URI( uri );
        } catch ( final URISyntaxException e ) {
            return WRONG_PREFIX;
        }
    }


    public SchemaUriFactory() {
        this(null);
    }

    private String normaliseGlobal( final String globalSchemaPrefix ) {
        String prefix = globalSchemaPrefix.trim();
        if ( prefix.contains( ":/" ) && !prefix.contains( "://" ) ) {
            prefix = prefix.replace( ":/", "://" );
        }
        prefix = prefix.endsWith( "/" ) ? prefix : prefix + "/";
        return prefix;
    }

    public SchemaUri parse(final String schemaUri) {
        checkArgument(isNotBlank(schemaUri), "Schema cannot be blank");
        String schema = schemaUri.trim( );
        // Incomplete schema (https:/ instead of https://)
        if ( schema.contains( ":/" ) && !schema.contains( "://" ) ) {
            schema = schema.replace( ":/", "://" );
        }
        URI uri = getURI( schema );
        if ( uri != null )  {
            schema = uri.getPath();
            if (indexOfIgnoreCase(schema, globalSchemaPrefix.getPath()) == 0) {
                schema = schema.substring(globalSchemaPrefix.getPath().length());
            }
        }

        // Leading and trailing slashes are stripped so plain schemas never start or end with '/',
        // e.g. 'nodes/x/y/' becomes 'nodes/x/y'.
        while(schema.startsWith("/")) {
            schema = schema.substring(1);
        }
        while(schema.endsWith("/")) {
            schema = schema.substring(0, schema.length()-1);
        }
        return new SchemaUri(globalSchemaPrefix.toString(), schema);
    }

    public SchemaUri create(final String schemaPlain) {
        return new SchemaUri(globalSchemaPrefix.toString(), schemaPlain);
    }

    public SchemaUri parseNode(final String schema) {
        if (isEmpty(schema)) {
            return null;
        }
        String schema_ = schema;
        while(schema_.startsWith("/")) {
            schema_ = schema_.substring(1);
        }
        // Bare names get the 'nodes/' lead, so '/a/b' becomes 'nodes/a/b'. Full http or https URLs
        // are left for parse to reduce.
        if (! (schema_.startsWith("http://") || schema_.startsWith("https://") || schema_.startsWith("nodes/"))) {
            schema_ = "nodes/" + schema_;
        }
        return parse(schema_);
    }

    public SchemaUri parseRelation(final String schema) {
        if (isEmpty(schema)) {
            return null;
        }
        String schema_ = schema;
        while(schema_.startsWith("/")) {
            schema_ = schema_.substring(1);
        }
        if (! (schema_.startsWith("http://") || schema_.startsWith("https://") || schema_.startsWith("relations/"))) {
            schema_ = "relations/" + schema_;
        }
        return parse(schema_);
    }

    public SchemaUri parseRelation(final String fromNodeSchema, final String toNodeSchema, final String relationSchemaSuffix) {
        if (isEmpty(relationSchemaSuffix)) {
            return null;
        }
        // Both node schemas must be non-empty, because parseNode returns null for empty input and
        // the results are dereferenced below.
        SchemaUri fromNode = parseNode(fromNodeSchema);
        SchemaUri toNode = parseNode(toNodeSchema);
        String[] split = relationSchemaSuffix.split("/");
        if (split.length < 2) {
            return null;
        }

        // Remove 'nodes' terms
        String fromNodeSchema_ = fromNode.getPlainSchema().replaceFirst("nodes/", "");
        String toNodeSchema_ = toNode.getPlainSchema().replaceFirst("nodes/","");
        // Only the last two suffix segments are used. For 'nodes/a/b', 'nodes/c/d' and suffix
        // 'x/r/s', this builds 'a/b/c/d/r/s' and then 'relations/a/b/c/d/r/s'.
        String relation = split[split.length - 2] + "/" + split[split.length - 1];

        return parseRelation(fromNodeSchema_ + "/" + toNodeSchema_ + "/" + relation);
    }

    public SchemaUri getFromNodeSchema(final SchemaUri relationSchema) {
        String[] split = relationSchema.getPlainSchema().split("/");
        int l = split.length;
        // For 'relations/a/b/c/d/r/s' (7 segments), indices 1 and 2 give 'nodes/a/b', and l-4, l-3
        // in getToNodeSchema give 'nodes/c/d'. Fewer than six segments make an index negative and
        // throw ArrayIndexOutOfBoundsException.
        return parseNode(split[l-6] + "/" + split[l-5]);
    }

    public SchemaUri getToNodeSchema(final SchemaUri relationSchema) {
        String[] split = relationSchema.getPlainSchema().split("/");
        int l = split.length;
        return parseNode(split[l-4] + "/" + split[l-3]);
    }

    public SchemaUri createId(final String schema, final String ... ids) {
        if (isEmpty(schema) || ids == null || ids.length < 1) {
            return null;
        }
        String[] split = parse(schema).getPlainSchema().split("/");
        StringBuilder builder = new StringBuilder();
        builder.append( split[0] ).append('/');
        // After each even-indexed segment, the next id, reduced by normalizeId, is inserted until
        // the ids run out, and extra ids are ignored. For 'relations/a/b/c/d/r/s' with ids f, t, r
        // the result is 'relations/a/b/f/c/d/t/r/s/r'.
        int j = 0;
        for (int i=1; i< split.length; i++) {
            builder.append(split[i]).append('/');
            if (0 == (i%2) && j < ids.length) {
                builder.append(normalizeId(ids[j++])).append('/');
            }
        }
        builder.deleteCharAt(builder.length() - 1);
        return parse(builder.toString());
    }


    public String normalizeId(final String id) {
        if (isEmpty(id)) {
            return null;
        }
        // Keeps the last slash-separated segment, so 'x/y/42' and 'x/42/' both give '42', since
        // String.split drops trailing empty strings.
        String [] split = id.split("/");
        return split[split.length - 1];
    }

}
