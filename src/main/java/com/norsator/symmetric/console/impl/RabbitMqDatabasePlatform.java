/*
 * Database platform for a RabbitMQ broker. The constructor installs the RabbitMQ DDL builder and
 * reader and stores the broker URI and credentials, which testConnection uses to open and close a
 * connection and a channel. The platform reports no default schema, catalog or data source, treats
 * no column as a LOB, and marks truncate unsupported.
 */
package com.norsator.symmetric.console.impl;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class RabbitMqDatabasePlatform extends AbstractDatabasePlatform {

    protected String username = "guest";
    
    protected String password = "guest";
            
    /**
     * Static, so every instance shares it; it becomes true once any platform is built with a
     * non-null password and nothing here resets it.
     */
    protected static boolean hasCredentials = false;
    
    protected String uri = null;
    
	public RabbitMqDatabasePlatform(SqlTemplateSettings settings, String dbUrl, String dbPassword, String dbUser) {
		super(settings);
		super.ddlBuilder = new RabbitMqDdlBuilder();
		super.ddlReader = new RabbitMqDdlReader(this);
            
            // A null user or password keeps the guest default; a null URL leaves uri null.
            if (dbUser != null) {
                username = dbUser;
            }
            
		if (dbPassword != null) {
                hasCredentials = true;
                password = dbPassword;
            }
                
		if (dbUrl != null) {
                    uri = dbUrl;
                }

                supportsTruncate=false;
	}
		    

	@Override
	public String getName() {
	    return "rabbitmq";
	}
	
	public void testConnection() throws Exception {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(uri);
            factory.setUsername(username);
            factory.setPassword(password);
            
            // A successful connect plus channel open is the whole test; failures reach the caller
            // as exceptions, and the finally block closes the connection even when opening or
            // closing the channel fails.
            Connection conn = factory.newConnection("SymmetricDS");
            try {
                Channel channel = conn.createChannel();
                
                if (channel.isOpen()) channel.close();
            } finally {
                if (conn.isOpen()) conn.close();
            }
        }

	@Override
	public String getDefaultSchema() {
		return null;
	}

	@Override
	public String getDefaultCatalog() {
		return null;
	}

	@Override
	public <T> T getDataSource() {
		return null;
	}

	@Override
	public boolean isLob(Column column) {
		return false;
	}

	@Override
	public ISqlTemplate getSqlTemplate() {
		// Each call builds a new template; nothing is cached between calls.
		return new RabbitMqSqlTemplate();
	}

	@Override
	public ISqlTemplate getSqlTemplateDirty() {
		return new RabbitMqSqlTemplate();
	}

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

}
