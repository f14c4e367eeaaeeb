package com.welromex.schema;

/**
 * An xs:unique identity constraint: the selected nodes with all fields present must have unique values.
 */

public class Unique extends IdentityConstraint {
}
