/*
 * Reuses the MySQL DDL builder unchanged, constructing it with the name "singlestore".
 */
package com.norsator.symmetric.console.impl;

import org.norsator.db.platform.mysql.MySqlDdlBuilder;

public class SingleStoreDdlBuilder extends MySqlDdlBuilder {

    public SingleStoreDdlBuilder() {
        super("singlestore");
    }

}
