/*
 * Oracle reports USER_AS_SCHEMA and upper-cases object names; other behaviour comes from
 * AbstractDialect.
 */
package com.hikvision.security.patch.database.dialect;

import com.hikvision.security.patch.database.meta.Feature;

import java.util.Locale;

public class OracleDialect extends AbstractDialect {

    @Override
    public String generateUrl(String host, int port, String dbName) {
        // Host h, port 0 and ORCL give jdbc:oracle:thin:@h:1521:ORCL.
        return "jdbc:oracle:thin:@" + host + ":" + (port == 0 ? 1521 : port) + ":" + dbName;
    }

    @Override
    public boolean has(Feature feature) {
        return feature == Feature.USER_AS_SCHEMA;
    }

    @Override
    public String getObjectNameToUse(String name) {
        return name == null ? null : name.toUpperCase(Locale.ROOT);
    }
}
