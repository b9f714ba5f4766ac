package com.hikvision.security.patch.database.ddl;

import com.hikvision.security.patch.database.Column;

/**
 * 生成DDL语句。
 */
public interface DdlGenerator {

    /**
     * 把VARCHAR列扩展到newLength的ALTER TABLE语句。
     */
    String toTableModifyClause(Column column, int newLength);
}
