/*
 * Dialect capabilities queried through DatabaseDialect.has.
 */
package com.hikvision.security.patch.database.meta;

/**
 * 数据库方言的特性：以用户名或数据库名作为schema。
 */
public enum Feature {
    USER_AS_SCHEMA,
    DBNAME_AS_SCHEMA
}
