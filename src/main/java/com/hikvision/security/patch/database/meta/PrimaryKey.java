/*
 * Primary key metadata: the name is fixed at construction, and columns stay null until setColumns
 * is called.
 */
package com.hikvision.security.patch.database.meta;

public class PrimaryKey {
    private String name;
    private String[] columns;

    public PrimaryKey(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String[] getColumns() {
        return columns;
    }

    public void setColumns(String[] columns) {
        this.columns = columns;
    }
}
