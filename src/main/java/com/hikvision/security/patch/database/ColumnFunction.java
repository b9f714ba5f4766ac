/*
 * Abstract per-row callback; implementations read the current ResultSet row and may throw
 * SQLException to their caller.
 */
package com.hikvision.security.patch.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 由当前行计算新值写入params[0]；返回false时跳过该行。
 */
public abstract class ColumnFunction {

    public abstract boolean fillEncryptValue(Object[] params, ResultSet result) throws SQLException;
}
