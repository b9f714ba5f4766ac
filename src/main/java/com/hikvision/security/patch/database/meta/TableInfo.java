/*
 * Table metadata filled field by field through setters; each field starts null until set.
 */
package com.hikvision.security.patch.database.meta;

public class TableInfo {
    private String catalog;
    private String schema;
    private String name;
    private String type;
    private String remarks;

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
