/*
 * Java-driver SQL template whose only override reports the product name "rabbitmq".
 */
package com.norsator.symmetric.console.impl;

import org.norsator.db.sql.AbstractJavaDriverSqlTemplate;

public class RabbitMqSqlTemplate extends AbstractJavaDriverSqlTemplate {
	@Override
	public String getDatabaseProductName() {
		return "rabbitmq";
	}	
}
