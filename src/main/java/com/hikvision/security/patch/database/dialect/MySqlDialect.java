/*
 * Reports DBNAME_AS_SCHEMA and moves the schema into the catalog argument with a null schema
 * argument.
 */
package com.hikvision.security.patch.database.dialect;

import com.hikvision.security.patch.database.meta.Feature;

/**
 * MySQL和MariaDB：数据库即schema，Connector/J把它作为catalog读取。
 */
public class MySqlDialect extends AbstractDialect {

    @Override
    public String generateUrl(String host, int port, String dbName) {
        return "jdbc:mysql://" + host + ":" + (port == 0 ? 3306 : port) + "/" + dbName;
    }

    @Override
    public boolean has(Feature feature) {
        return feature == Feature.DBNAME_AS_SCHEMA;
    }

    @Override
    public String getCatalog(String schema) {
        return schema;
    }

    @Override
    public String getSchema(String schema) {
        return null;
    }
}
