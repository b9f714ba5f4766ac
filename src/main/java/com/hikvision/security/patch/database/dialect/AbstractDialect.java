/*
 * Base dialect with a factory and defaults: no features, names used as given, no default schema,
 * no catalog, and the schema passed through unchanged.
 */
package com.hikvision.security.patch.database.dialect;

import com.hikvision.security.patch.database.meta.Feature;

import java.util.Locale;

public abstract class AbstractDialect implements DatabaseDialect {

    /**
     * @param type mysql、postgresql、oracle或sqlserver，不区分大小写
     */
    public static DatabaseDialect getProfile(String type) {
        // Input is trimmed and lower-cased, so " MySQL " selects MySqlDialect. Null becomes an
        // empty name, which fails below. Each call returns a new instance.
        String name = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        if ("mysql".equals(name)) {
            return new MySqlDialect();
        } else if ("postgresql".equals(name)) {
            return new PostgreSqlDialect();
        } else if ("oracle".equals(name)) {
            return new OracleDialect();
        } else if ("sqlserver".equals(name)) {
            return new SqlServerDialect();
        }
        throw new IllegalArgumentException("Unknown database type: " + type);
    }

    @Override
    public boolean has(Feature feature) {
        return false;
    }

    @Override
    public String getObjectNameToUse(String name) {
        return name;
    }

    @Override
    public String getColumnNameToUse(String name) {
        // Column names follow the object-name rule, so a subclass that changes object-name case
        // changes column case too.
        return getObjectNameToUse(name);
    }

    @Override
    public String getDefaultSchema() {
        return null;
    }

    @Override
    public String getCatalog(String schema) {
        return null;
    }

    @Override
    public String getSchema(String schema) {
        return schema;
    }
}
