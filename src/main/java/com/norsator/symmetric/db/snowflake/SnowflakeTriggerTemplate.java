/*
 * Trigger template for Snowflake that adds nothing to the base template. Its constructor is
 * protected, so it is built from within this package, as SnowflakeSymmetricDialect does, or by a
 * subclass.
 */
package com.norsator.symmetric.db.snowflake;

import org.norsator.symmetric.db.AbstractTriggerTemplate;
import org.norsator.symmetric.db.ISymmetricDialect;

public class SnowflakeTriggerTemplate extends AbstractTriggerTemplate {

    protected SnowflakeTriggerTemplate(ISymmetricDialect symmetricDialect) {
        super(symmetricDialect);
    }
    
}
