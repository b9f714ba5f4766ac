/*
 * Lower-cases object and column names and uses public as the default schema.
 */
package com.hikvision.security.patch.database.dialect;

import java.util.Locale;

public class PostgreSqlDialect extends AbstractDialect {

    @Override
    public String generateUrl(String host, int port, String dbName) {
        return "jdbc:postgresql://" + host + ":" + (port == 0 ? 5432 : port) + "/" + dbName;
    }

    @Override
    public String getObjectNameToUse(String name) {
        return name == null ? null : name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String getDefaultSchema() {
        return "public";
    }
}
