package com.welromex.schema;

/**
 * An xs:key identity constraint: the selected nodes must have unique, present field values.
 */

public class Key extends IdentityConstraint {
}
