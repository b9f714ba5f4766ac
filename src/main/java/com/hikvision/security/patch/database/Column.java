/*
 * Mutable metadata for one database column, filled through setters. DdlGeneratorImpl reads the
 * table and column names, nullability, default and remarks from it to build an ALTER TABLE clause.
 */
package com.hikvision.security.patch.database;

/**
 * 数据库中一个列的元数据。
 */
public class Column {
    private String tableName;
    private String columnName;
    /**
     * Null means no DEFAULT is written in the MySQL clause; a non-null value is emitted as a
     * quoted string literal.
     */
    private String columnDef;
    private int columnSize;
    private int decimalDigit;
    private String dataType;
    private int dataTypeCode;
    /**
     * When false, the MySQL and SQL Server clauses append NOT NULL.
     */
    private boolean nullAble;
    /**
     * A null or empty value adds no COMMENT to the MySQL clause.
     */
    private String remarks;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnDef() {
        return columnDef;
    }

    public void setColumnDef(String columnDef) {
        this.columnDef = columnDef;
    }

    public int getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(int columnSize) {
        this.columnSize = columnSize;
    }

    public void setDecimalDigit(int decimalDigit) {
        this.decimalDigit = decimalDigit;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getDataTypeCode() {
        return dataTypeCode;
    }

    public void setDataTypeCode(int dataTypeCode) {
        this.dataTypeCode = dataTypeCode;
    }

    public boolean isNullAble() {
        return nullAble;
    }

    public void setNullAble(boolean nullAble) {
        this.nullAble = nullAble;
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }
}
