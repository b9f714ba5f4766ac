/*
 * Carries out database patch steps over one JDBC connection: listing tables, widening VARCHAR
 * columns, and encrypting or decrypting a column's values in place. The constructor reads
 * connection metadata into ConnectInfo, takes the dialect from it, and fixes the default schema
 * from the user or database name, depending on the dialect's features. processUpdateColumn streams
 * rows from a query on the main connection, while doBatchUpdate writes through a second connection
 * taken from DataSourceInfo and commits every MAX_BATCH rows. getColumn and getDatabaseObject
 * apply the dialect's naming rules and split a "schema.table" prefix.
 */
package com.hikvision.security.patch.database;

import com.hikvision.security.patch.context.UpdateTable;
import com.hikvision.security.patch.database.datasource.DataSourceInfo;
import com.hikvision.security.patch.database.ddl.DdlGenerator;
import com.hikvision.security.patch.database.ddl.DdlGeneratorImpl;
import com.hikvision.security.patch.database.dialect.DatabaseDialect;
import com.hikvision.security.patch.database.jsqlparser.parser.ParseException;
import com.hikvision.security.patch.database.jsqlparser.parser.StSqlParser;
import com.hikvision.security.patch.database.meta.Feature;
import com.hikvision.security.patch.database.meta.Operator;
import com.hikvision.security.patch.database.meta.PrimaryKey;
import com.hikvision.security.patch.database.meta.TableInfo;
import com.hikvision.security.patch.io.StringUtils;
import com.hikvision.security.patch.io.common.Pair;
import com.hikvision.security.patch.util.HexConvertUtil;
import com.hikvision.security.patch.util.PropertyUtil;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DbUpgradeOperator实现类
 */
public class DbUpgradeOperatorImpl implements DbUpgradeOperator {
    
    /**
     * Maximum rows queued before one executeBatch and commit. For example, 20,000 changed rows run
     * as batches of 8000, 8000 and 4000, with a commit after each.
     */
    public static final int MAX_BATCH = 8000;
    
    private DataSourceInfo dataSource;
    /**
     * Main connection, used for metadata, the read query and ALTER TABLE; this class never closes
     * it.
     */
    private Connection conn;
    private DatabaseDialect dialect;
    private ConnectInfo info;
    /**
     * Schema used for metadata lookups when a name has no schema prefix; it is set once in the
     * constructor.
     */
    private String schema;
    
    private Logger log = LoggerFactory.getLogger(getClass());
    
    public DbUpgradeOperatorImpl(Connection con, DataSourceInfo dataSource) {
        this.dataSource = dataSource;
        this.conn = con;
        try {
            this.info = tryAnalyzeInfo(con);
        } catch (SQLException e) {
            // A metadata failure is rethrown unchecked, so construction fails outright.
            throw new IllegalArgumentException("Error while judge type of RDBMS.", e);
        }
        dialect = info.getProfile();
        // USER_AS_SCHEMA is checked before DBNAME_AS_SCHEMA.
        if (dialect.has(Feature.USER_AS_SCHEMA)) {
            schema = dialect.getObjectNameToUse(StringUtils.trimToNull(info.getUser()));
        } else if (dialect.has(Feature.DBNAME_AS_SCHEMA)) {
            schema = dialect.getObjectNameToUse(StringUtils.trimToNull(info.getDbname()));
        }
        // A null result from either branch, or a dialect with neither feature, falls back to the
        // dialect's default schema.
        if (schema == null) {
            schema = dialect.getDefaultSchema();
        }
    }
    
    @Override
    public List<TableInfo> getTable(String name) throws SQLException {
        // Exact-name lookup: oper is null, so no LIKE wildcards are added.
        return getDatabaseObject(ObjectType.TABLE, schema, dialect.getObjectNameToUse(name), null, false);
    }
    
    @Override
    public void processUpdateColumn(UpdateTable column) throws SQLException {
        // Uses the configured id columns if given, otherwise the table's real primary key. A table
        // with neither is rejected before any query runs.
        PrimaryKey pk = getPk(column);
        if (pk == null) {
            throw new IllegalArgumentException("There's no primary key on table " + column.getTableName());
        }
        // read by cursor and update by primary key on a separate connection.
        String sql = "SELECT %1$s,%2$s FROM %3$s";
        // Yields, for example, SELECT pwd,id FROM users for field pwd and key id. The target field
        // is always column 1, and the key columns follow from column 2, which doBatchUpdate relies
        // on.
        sql = String.format(sql, column.getFieldName(), StringUtils.join(pk.getColumns(), ','), column.getTableName());
        if (StringUtils.isNotBlank(column.getWhere())) {
            // check if injected it.
            checkWhere(column.getWhere());
            sql += " WHERE " + column.getWhere();
        }
        // The query runs on the main connection; its result set and statement are closed in the
        // finally block once the updates finish.
        Pair<Statement, ResultSet> result = this.executeQuery(sql);
        
        Connection updateConn = null;
        try {
            // Commits happen on this second connection, leaving the main connection's open cursor
            // alone.
            updateConn = this.dataSource.getConnection();
            doBatchUpdate(updateConn, result, pk, column);
        } finally {
            // Resources are closed in reverse order of opening: update connection, result set,
            // then its statement.
            DbUtils.closeConnection(updateConn);
            DbUtils.close(result.second);
            DbUtils.close(result.first);
        }
    }
    
    private PrimaryKey getPk(UpdateTable column) throws SQLException {
        PrimaryKey pk;
        if (StringUtils.isEmpty(column.getIdColumn())) {
            pk = getPrimaryKey(column.getTableName());
        } else {
            // An idColumn such as "a,b" becomes a two-column key named VIRTUAL PK. The columns are
            // not checked against metadata here.
            String[] data = StringUtils.split(column.getIdColumn(), ",");
            pk = new PrimaryKey("VIRTUAL PK");
            pk.setColumns(data);
        }
        return pk;
    }
    
    private static void checkWhere(String where) {
        // Text already starting with "where " (any case) is rejected, because the prefix is added
        // again below. For example, "where id>1" would otherwise parse as "WHERE where id>1".
        if (where.toLowerCase().startsWith("where ")) { throw new IllegalArgumentException(
                "配置错误.<column where=''>中不需要再写SQL关键字where."); }
        where = "WHERE " + where;
        // Only this prefixed copy is parsed; the caller appends its own unprefixed text.
        StSqlParser parser = new StSqlParser(new StringReader(where));
        try {
            parser.WhereClause();
        } catch (ParseException e) {
            throw new IllegalArgumentException("您配置的where不合常理，怀疑是SQL注入攻击，请检查语句:" + where);
        }
    }
    
    @Override
    public boolean processAdjustLength(UpdateTable updateTask) throws ColumnNotFoundException, SQLException {
        // true means no change was needed or the column was altered; false means the column was
        // deliberately left unchanged. A newLength of 0 means no change was requested.
        if (updateTask.getNewLength() == 0) { return true; }
        
        Column column = getColumn(updateTask.getTableName().trim(), updateTask.getFieldName().trim());
        // An oldLength of 0 skips this precondition. Otherwise the current size must match it:
        // with old 50 and new 100, a column of size 64 returns false without being altered.
        if (updateTask.getOldLength() != 0 && column.getColumnSize() != updateTask.getOldLength()) {
            log.debug("The length of column [{}] in database is [{}], but expected is [{}], "
                    + "patch will NOT alter table to extend the column.", column.getColumnName(),
                    column.getColumnSize(), updateTask.getOldLength());
            return false;
        }
        // A column already at the new length counts as done.
        if (updateTask.getNewLength() == column.getColumnSize()) { return true; }
        
        // Only the VARCHAR type code is altered; NVARCHAR or CHAR columns return false.
        if (column.getDataTypeCode() != Types.VARCHAR) {
            log.error("The column {}.{}'s type is not VARCHAR. will not extend its length to {}", column
                    .getTableName(), column.getColumnName(), updateTask.getNewLength());
            return false;
        }
        
        alterTableModifyColumn(updateTask, column);
        return true;   
    }
    
    protected int executeUpdate(String sql, Object... binds) throws SQLException {
        // Binds are set by position starting at 1, and the statement is closed even if execution
        // fails.
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            log.info("execute:{}\nparams:{}", sql, Arrays.asList(binds));
            for (int i = 0; i < binds.length; i++) {
                ps.setObject(i + 1, binds[i]);
            }
            return ps.executeUpdate();
        } finally {
            DbUtils.close(ps);
        }
    }
    
    /**
     * Runs raw DDL text without binds and logs the elapsed milliseconds. Exceptions propagate
     * after the statement is closed.
     */
    private void execute(String sql) throws SQLException {
        Statement st = this.conn.createStatement();
        try {
            log.info("executing sql:[{}]", sql);
            long start = System.currentTimeMillis();
            st.executeUpdate(sql);
            long cost = System.currentTimeMillis() - start;
            log.info("execute success! cost: {}ms", cost);
        } finally {
            DbUtils.close(st);
        }
    }
    
    private void doBatchUpdate(Connection conn, Pair<Statement, ResultSet> result, PrimaryKey pk,
            UpdateTable config) throws SQLException {
        // update data
        conn.setAutoCommit(false);
        long time = System.currentTimeMillis();
        // Builds UPDATE t SET f=? WHERE k1=? AND k2=?. Parameter 1 is the new value and the key
        // values follow in key-column order, matching the params array.
        StringBuilder updateSql = new StringBuilder("UPDATE ")
                .append(config.getTableName());
        updateSql.append(" SET ").append(config.getFieldName()).append("=? WHERE ");
        for (int i = 0; i < pk.getColumns().length; i++) {
            if (i > 0) {
                updateSql.append(" AND ");
            }
            updateSql.append(pk.getColumns()[i]).append("=?");
        }
        PreparedStatement ps = conn.prepareStatement(updateSql.toString());
        log.info("Starting batch update: {}", updateSql);
        int total = 0;
        int modified = 0;
        int pkColNum = pk.getColumns().length;
        List<Object[]> batch = new ArrayList<Object[]>();
        // isDecrypt chooses the direction. Both functions put the new value in params[0] and
        // decline empty values.
        ColumnFunction func = config.isDecrypt() ? new Decryptor() : new Encryptor();
        try {
            ResultSet rs = result.second;
            while (rs.next()) {
                // total counts every row read, while modified counts only rows queued for update;
                // the log reports them as modified/total.
                total++;
                Object[] params = new Object[pkColNum + 1];
                // Rows the function declines are skipped without reading their key values.
                if (!func.fillEncryptValue(params, rs)) {
                    continue;
                }
                for (int i = 0; i < pkColNum; i++) {// primary key columns start at SQL index 2
                    // params[i+1] takes result column i+2, because column 1 is the field and the
                    // key columns were selected right after it. A two-column key fills params[1]
                    // and params[2] from columns 2 and 3.
                    params[i + 1] = result.second.getObject(i + 2);
                }
                batch.add(params);
                // executeBatch clears the list, so the size is added to modified first.
                if (batch.size() >= MAX_BATCH) {
                    modified += batch.size();
                    executeBatch(ps, batch);
                    conn.commit();
                }
            }
            // Runs the final partial batch; if no rows changed, nothing is executed.
            if (!batch.isEmpty()) {
                modified += batch.size();
                executeBatch(ps, batch);
                conn.commit();
            }
        } catch (SQLException e) {
            // The statement is closed before the exception is rethrown; the connection is closed
            // by the caller's finally block.
            DbUtils.close(ps);
            throw e;
        }
        log.info("Column [{}.{}] Updated, {}/{} records modified. total time [{}ms]",
                new Object[] {config.getTableName(), config.getFieldName(),
                        modified, total,
                        System.currentTimeMillis() - time });
    }
    
    private void executeBatch(PreparedStatement ps, List<Object[]> batch) throws SQLException {
        for (Object[] binds : batch) {
            for (int i = 0; i < binds.length; i++) {
                ps.setObject(i + 1, binds[i]);
            }
            ps.addBatch();
        }
        int[] result = ps.executeBatch();
        // Only a single-element result holding EXECUTE_FAILED is treated as a failure here. Other
        // failures surface as the SQLException thrown by executeBatch.
        if (result.length == 1 && result[0] == Statement.EXECUTE_FAILED) { throw new SQLException(
                "Batch update execute failure!"); }
        log.info("Batch update execute success {}", batch.size());
        // Clearing lets the caller fill the same list for the next batch.
        batch.clear();
    }
    
    /**
     * A name with a dot after its first character is split at the first dot into schema and table.
     * Otherwise the operator's schema is used. Only the first matching metadata row is used.
     */
    private Column getColumn(String tableName, String columnName) throws SQLException, ColumnNotFoundException {
        Connection conn = getConnection();
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        // Dialect naming rules are applied before the split, so the schema part is adjusted as
        // well.
        tableName = dialect.getObjectNameToUse(tableName);
        columnName = dialect.getColumnNameToUse(columnName);
        String schema = this.schema;
        int dotIndex = tableName.indexOf('.');
        if (dotIndex > 0) {
            schema = tableName.substring(0, dotIndex);
            tableName = tableName.substring(dotIndex + 1);
        }
        ResultSet rs = null;
        try {
            // The table and column names are passed as JDBC patterns, so '_' and '%' in them act
            // as wildcards.
            rs = databaseMetaData.getColumns(dialect.getCatalog(schema), dialect.getSchema(schema), tableName, columnName);
            if (!rs.next()) {
                throw new ColumnNotFoundException(tableName,columnName);
            }
            Column column = new Column();
            String defaultVal = rs.getString("COLUMN_DEF");
            column.setColumnDef(StringUtils.trimToNull(defaultVal));
            column.setColumnName(rs.getString("COLUMN_NAME"));
            column.setColumnSize(rs.getInt("COLUMN_SIZE"));
            column.setDecimalDigit(rs.getInt("DECIMAL_DIGITS"));
            column.setDataType(rs.getString("TYPE_NAME"));
            column.setDataTypeCode(rs.getInt("DATA_TYPE"));
            // Any value other than YES (case-insensitive) counts as not nullable.
            column.setNullAble(rs.getString("IS_NULLABLE").equalsIgnoreCase("YES"));
            column.setRemarks(rs.getString("REMARKS"));
            column.setTableName(tableName);
            return column;
        } finally {
            DbUtils.close(rs);
        }
    }
    
    private Connection getConnection() {
        return conn;
    }
    
    /**
     * 尝试去解析出数据库的连接信息
     */
    public static ConnectInfo tryAnalyzeInfo(Connection conn) throws SQLException {
        // user and url are set before parse is called.
        DatabaseMetaData meta = conn.getMetaData();
        ConnectInfo info = new ConnectInfo();
        info.user = meta.getUserName();
        info.url = meta.getURL();
        info.parse();
        return info;
    }
    
    private PrimaryKey getPrimaryKey(String tableName) throws SQLException {
        tableName = dialect.getObjectNameToUse(tableName);
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            // Only the operator's schema is used; unlike getColumn, a "schema.table" name is not
            // split here.
            rs = databaseMetaData.getPrimaryKeys(dialect.getCatalog(schema), dialect.getSchema(schema), tableName);
            PrimaryKey pk = null;
            List<String> pkColumns = new ArrayList<String>();
            while (rs.next()) {
                String pkName = rs.getString("PK_NAME");
                String col = rs.getString("COLUMN_NAME");
                // All rows must share one PK_NAME. Columns are collected in result order, which
                // JDBC sorts by COLUMN_NAME rather than KEY_SEQ.
                if (pk == null) {
                    pk = new PrimaryKey(pkName);
                } else if (!StringUtils.equals(pk.getName(), pkName)) {
                    throw new SQLException("There is more than one primary key on table " + tableName + "?!"
                            + pk.getName() + " vs " + pkName);
                }
                pkColumns.add(col);
            }
            // A table without a primary key yields null, which processUpdateColumn rejects.
            if (pk == null) { return pk; }
            pk.setColumns(pkColumns.toArray(new String[pkColumns.size()]));
            return pk;
        } finally {
            DbUtils.close(rs);
        }
    }
    
    private List<TableInfo> getDatabaseObject(ObjectType type, String schema, String matchName, Operator oper,
            boolean needRemark) throws SQLException {
        if (matchName != null) {
            int dotIndex = matchName.indexOf('.');
            // Unlike getColumn, a dot at index 0 also splits the name, which leaves an empty
            // schema.
            if (dotIndex > -1) {
                schema = matchName.substring(0, dotIndex);
                matchName = matchName.substring(dotIndex + 1);
            }
        }
        // Wildcards are added only for operators other than EQUALS. MATCH_START with USER searches
        // USER%, and an empty name with any of these operators becomes %, which matches
        // everything.
        if (oper != null && oper != Operator.EQUALS) {
            if (StringUtils.isEmpty(matchName)) {
                matchName = "%";
            } else if (oper == Operator.MATCH_ANY) {
                matchName = "%" + matchName + "%";
            } else if (oper == Operator.MATCH_END) {
                matchName = "%" + matchName;
            } else if (oper == Operator.MATCH_START) {
                matchName = matchName + "%";
            }
        }
        DatabaseMetaData databaseMetaData = conn.getMetaData();
        ResultSet rs = null;
        try {
            rs = databaseMetaData.getTables(dialect.getCatalog(schema), dialect.getSchema(schema), matchName, new String[] {
                    type.name() });
            List<TableInfo> result = new ArrayList<TableInfo>();
            while (rs.next()) {
                TableInfo info = new TableInfo();
                info.setCatalog(rs.getString("TABLE_CAT"));
                info.setSchema(rs.getString("TABLE_SCHEM"));
                info.setName(rs.getString("TABLE_NAME"));
                info.setType(rs.getString("TABLE_TYPE"));
                info.setRemarks(rs.getString("REMARKS"));
                result.add(info);
            }
            return result;
        } finally {
            DbUtils.close(rs);
        }
    }
    
    /**
     * The enum names are passed to getTables as JDBC table types, so only types the driver
     * recognises return rows.
     */
    public enum ObjectType {
        TABLE,
        SEQUENCE,
        VIEW,
        FUNCTION,
        PROCEDURE
    };
    
    private void alterTableModifyColumn(UpdateTable updateTask, Column column) throws SQLException {
        DdlGenerator ddl = new DdlGeneratorImpl(dialect);
        // The dialect builds the ALTER statement, which runs through execute on the main
        // connection; there is no transaction handling here.
        String sql = ddl.toTableModifyClause(column, updateTask.getNewLength());
        execute(sql);
    }
    
    private Pair<Statement, ResultSet> executeQuery(String sql, Object... binds) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        try {
            log.info("execute:{}\nparams:{}", sql, Arrays.asList(binds));
            for (int i = 0; i < binds.length; i++) {
                ps.setObject(i + 1, binds[i]);
            }
            // A fetch size of 5000 asks the driver to return rows in chunks rather than loading
            // the whole table at once.
            ps.setFetchSize(5000);
            ResultSet rs = ps.executeQuery();
            // The caller owns the returned statement and result set and must close both; on error
            // the statement is closed here.
            return new Pair<Statement, ResultSet>(ps, rs);
        } catch (SQLException e) {
            DbUtils.close(ps);
            throw e;
        }
    }
    
    /**
     * Skips empty and already-encrypted values, so a rerun leaves them unchanged. Column 1 is the
     * target field.
     */
    static class Encryptor extends ColumnFunction {
        @Override
        public boolean fillEncryptValue(Object[] params, ResultSet result) throws SQLException {
            String oldValue = result.getString(1);
            if (StringUtils.isEmpty(oldValue)) { return false; }
            if (PropertyUtil.isEncrypted(oldValue)) { return false; }
            params[0] = HexConvertUtil.getInstance().encryptValue(oldValue);
            return true;
        }
    }
    
    /**
     * Mirrors Encryptor: only values that PropertyUtil reports as encrypted are decrypted.
     */
    static class Decryptor extends ColumnFunction {
        @Override
        public boolean fillEncryptValue(Object[] params, ResultSet result) throws SQLException {
            String oldValue = result.getString(1);
            if (StringUtils.isEmpty(oldValue)) { return false; }
            if (!PropertyUtil.isEncrypted(oldValue)) { return false; }
            params[0] = HexConvertUtil.getInstance().decryptValue(oldValue);
            return true;
        }
    }
}
