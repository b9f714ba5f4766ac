/*
 * Per-database rules used when building URLs and querying metadata: URL format, name case, default
 * schema, and how a schema maps to catalog and schema arguments.
 */
package com.hikvision.security.patch.database.dialect;

import com.hikvision.security.patch.database.meta.Feature;

/**
 * 数据库方言：URL格式、对象名大小写和schema的取法。
 */
public interface DatabaseDialect {

    /**
     * @param port 为0时使用默认端口
     */
    String generateUrl(String host, int port, String dbName);

    /**
     * Each built-in dialect reports at most one feature.
     */
    boolean has(Feature feature);

    String getObjectNameToUse(String name);

    String getColumnNameToUse(String name);

    String getDefaultSchema();

    /**
     * 元数据查询时作为catalog参数的值。
     */
    String getCatalog(String schema);

    /**
     * 元数据查询时作为schema参数的值。
     */
    String getSchema(String schema);
}
