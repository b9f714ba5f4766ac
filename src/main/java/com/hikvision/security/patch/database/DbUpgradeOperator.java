/*
 * Database-side steps of an update-db task: look up tables by name, widen a column, and rewrite a
 * column's values.
 */
package com.hikvision.security.patch.database;

import com.hikvision.security.patch.context.UpdateTable;
import com.hikvision.security.patch.database.meta.TableInfo;

import java.sql.SQLException;
import java.util.List;

/**
 * 数据库升级操作：查找表、扩展列长度、加密或解密列的值。
 */
public interface DbUpgradeOperator {

    List<TableInfo> getTable(String name) throws SQLException;

    boolean processAdjustLength(UpdateTable updateTask) throws ColumnNotFoundException, SQLException;

    void processUpdateColumn(UpdateTable column) throws SQLException;
}
