/*
 * Gives the generic DDL builder the platform name rabbitmq and adds nothing else.
 */
package com.norsator.symmetric.console.impl;

import org.norsator.db.platform.AbstractDdlBuilder;

public class RabbitMqDdlBuilder extends AbstractDdlBuilder {

    public RabbitMqDdlBuilder() {
        super("rabbitmq");
    }

}
