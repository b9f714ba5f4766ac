/*
 * Builds a statement that widens a column to VARCHAR(newLength), choosing the syntax by the
 * dialect's runtime type. Table and column names are inserted as given, without quoting.
 */
package com.hikvision.security.patch.database.ddl;

import com.hikvision.security.patch.database.Column;
import com.hikvision.security.patch.database.dialect.DatabaseDialect;
import com.hikvision.security.patch.database.dialect.MySqlDialect;
import com.hikvision.security.patch.database.dialect.OracleDialect;
import com.hikvision.security.patch.database.dialect.PostgreSqlDialect;
import com.hikvision.security.patch.database.dialect.SqlServerDialect;

public class DdlGeneratorImpl implements DdlGenerator {

    private DatabaseDialect dialect;

    public DdlGeneratorImpl(DatabaseDialect dialect) {
        this.dialect = dialect;
    }

    /**
     * MySQL的MODIFY COLUMN会丢掉未重述的NOT NULL、DEFAULT和COMMENT，所以一并写出；
     * SQL Server的ALTER COLUMN同样需要重述NOT NULL。
     */
    @Override
    public String toTableModifyClause(Column column, int newLength) {
        String table = column.getTableName();
        String name = column.getColumnName();
        if (dialect instanceof MySqlDialect) {
            StringBuilder sql = new StringBuilder("ALTER TABLE ").append(table).append(" MODIFY COLUMN ")
                    .append(name).append(" VARCHAR(").append(newLength).append(')');
            if (!column.isNullAble()) {
                sql.append(" NOT NULL");
            }
            if (column.getColumnDef() != null) {
                sql.append(" DEFAULT ").append(quote(column.getColumnDef()));
            }
            if (column.getRemarks() != null && !column.getRemarks().isEmpty()) {
                sql.append(" COMMENT ").append(quote(column.getRemarks()));
            }
            return sql.toString();
        } else if (dialect instanceof PostgreSqlDialect) {
            // PostgreSQL's ALTER COLUMN TYPE keeps the existing NOT NULL and default, so only the
            // type is given.
            return "ALTER TABLE " + table + " ALTER COLUMN " + name + " TYPE VARCHAR(" + newLength + ")";
        } else if (dialect instanceof OracleDialect) {
            return "ALTER TABLE " + table + " MODIFY (" + name + " VARCHAR2(" + newLength + "))";
        } else if (dialect instanceof SqlServerDialect) {
            // Example: a not-nullable name column in table u with length 100 gives ALTER TABLE u
            // ALTER COLUMN name VARCHAR(100) NOT NULL.
            return "ALTER TABLE " + table + " ALTER COLUMN " + name + " VARCHAR(" + newLength + ")"
                    + (column.isNullAble() ? "" : " NOT NULL");
        }
        // Any dialect outside the four known classes is rejected here.
        throw new IllegalArgumentException("Unsupported dialect: " + dialect);
    }

    private static String quote(String text) {
        // Backslashes are doubled first, then single quotes; O'Brien becomes 'O''Brien'.
        return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
    }
}
