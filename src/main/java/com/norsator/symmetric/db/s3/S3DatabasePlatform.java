/*
 * Describes an S3 target that has no data source, default schema or default catalog (all three are
 * null), treats no column as a LOB and does not support truncate. It plugs in an S3 DDL builder
 * and reader. Each getSqlTemplate or getSqlTemplateDirty call returns a new S3SqlTemplate. The
 * contact point is only stored and exposed through its getter and setter.
 */
package com.norsator.symmetric.db.s3;

import org.norsator.db.model.Column;
import org.norsator.db.platform.AbstractDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlTemplateSettings;

public class S3DatabasePlatform extends AbstractDatabasePlatform {

    protected String contactPoint;
    
    public S3DatabasePlatform(SqlTemplateSettings settings, String contactPoint) {
        super(settings);
        this.ddlBuilder = new S3DdlBuilder();
        this.ddlReader = new S3DdlReader(this);
        this.contactPoint = contactPoint;
        // This runs after super(settings), so it overrides whatever the base constructor left in
        // this flag.
        supportsTruncate = false;
    }

    @Override
    public String getName() {
        return "S3";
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
        return new S3SqlTemplate();
    }

    @Override
    public ISqlTemplate getSqlTemplateDirty() {
        return new S3SqlTemplate();
    }

    public void setContactPoint(String url) {
        this.contactPoint = url;
    }

    public String getContactPoint() {
        return contactPoint;
    }

}
