/*
 * DDL builder for the "exasol" platform name, with no overrides.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.db.platform.AbstractDdlBuilder;

public class ExasolDdlBuilder extends AbstractDdlBuilder {

    public ExasolDdlBuilder() {
        super("exasol");
    }

    
}
