package com.hikvision.security.patch.database;

import java.sql.SQLException;

/**
 * SQLException subtype for a missing column; table user and column pwd give "The column user.pwd
 * was not found!".
 */
public class ColumnNotFoundException extends SQLException {

    private static final long serialVersionUID = 1L;

    public ColumnNotFoundException(String table, String column) {
        super("The column " + table + "." + column + " was not found!");
    }
}
