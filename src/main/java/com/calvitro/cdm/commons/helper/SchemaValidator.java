package com.calvitro.cdm.commons.helper;

/**
 * Checks relative schema paths only by prefix and by the count of '/'-separated segments. The
 * content of each segment is never inspected.
 */
public class SchemaValidator {

    static final String NODES_SLASH = "nodes/";

    static final String RELATIONS_SLASH = "relations/";

    /**
     * Validate a node schema.
     *
     * @param relativeSchema relative schema which follow new standard schema.
     * @return true when the relativeSchema starts with "nodes/" and has 3 segments separated by "/".
     */
    public static boolean isValidNodeSchema(final String relativeSchema) {
        return isValidSchema(NODES_SLASH, 3, relativeSchema);
    }

    /**
     * Validate a node property schema.
     *
     * @param relativeSchema relative schema which follow new standard schema.
     * @return true when the relativeSchema starts with "nodes/" and has 4 segments separated by "/".
     */
    public static boolean isValidNodePropertySchema(final String relativeSchema) {
        return isValidSchema(NODES_SLASH, 4, relativeSchema);
    }

    /**
     * Validate a relationship schema.
     *
     * @param relativeSchema relative schema which follow new standard schema.
     * @return true when the relativeSchema starts with "relations/" and has 7 segments separated by "/".
     */
    public static boolean isValidRelationshipSchema(final String relativeSchema) {
        return isValidSchema(RELATIONS_SLASH, 7, relativeSchema);
    }

    /**
     * Validate a relationship property schema.
     *
     * @param relativeSchema relative schema which follow new standard schema.
     * @return true when the relativeSchema starts with "relations/" and has 8 segments separated by "/".
     */
    public static boolean isValidRelationshipPropertySchema(final String relativeSchema) {
        return isValidSchema(RELATIONS_SLASH, 8, relativeSchema);
    }

    /**
     * A null input or a wrong prefix gives false. Example: "nodes/a/b" splits into 3 parts and is
     * a node schema. "nodes/a/b/c" has 4 parts and is a node property schema.
     */
    private static boolean isValidSchema(final String prefix,
                                         final int length,
                                         final String relativeSchema) {
        if (relativeSchema != null && relativeSchema.startsWith(prefix)) {
            // String.split drops trailing empty strings, so "nodes/a/b/" still counts 3 parts. An
            // empty middle segment counts as a part, so "nodes//b" also gives 3.
            final String[] parts = relativeSchema.split("/");
            return (parts.length == length);
        }
        return false;
    }
}
