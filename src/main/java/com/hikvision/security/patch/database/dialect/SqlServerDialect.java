/*
 * Uses dbo as the default schema; names keep their case.
 */
package com.hikvision.security.patch.database.dialect;

public class SqlServerDialect extends AbstractDialect {

    @Override
    public String generateUrl(String host, int port, String dbName) {
        return "jdbc:sqlserver://" + host + ":" + (port == 0 ? 1433 : port) + ";databaseName=" + dbName;
    }

    @Override
    public String getDefaultSchema() {
        return "dbo";
    }
}
