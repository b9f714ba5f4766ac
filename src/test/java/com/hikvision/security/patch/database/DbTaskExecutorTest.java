/*
 * Integration tests for the update-db job against live MySQL-protocol and PostgreSQL servers; each
 * server's URL, user and password come from system properties with local defaults. open connects,
 * recreates the table and builds the operator; run wraps a column spec in an update-db element
 * that points at a properties file holding an encrypted password; drop removes the table after
 * each test. The tests cover widening, encrypting, re-running, decrypting, keeping column
 * metadata, refusing bad where clauses, and tables without a primary key.
 */
package com.hikvision.security.patch.database;

import static org.junit.jupiter.api.Assertions.*;

import com.hikvision.security.patch.context.DbTaskExecutor;
import com.hikvision.security.patch.context.UpdateDB;
import com.hikvision.security.patch.context.UpdateTable;
import com.hikvision.security.patch.database.datasource.DataSourceInfoImpl;
import com.hikvision.security.patch.util.HexConvertUtil;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.*;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** The update-db job against the loopback MariaDB and PostgreSQL, and the rules it rests on. */
class DbTaskExecutorTest {
    /**
     * Each server is an array {url, user, password}, e.g. -Ddb.pg.url overrides the PostgreSQL
     * URL.
     */
    private static final String[] MY = server("mysql", "jdbc:mysql://127.0.0.1:3306/patchtest");
    private static final String[] PG = server("pg", "jdbc:postgresql://127.0.0.1:5432/patchtest");
    private static final HexConvertUtil HEX = HexConvertUtil.getInstance();

    @TempDir
    File web;
    /**
     * Set by open and read by drop; a test that fails before open leaves it null, and drop then
     * does nothing.
     */
    private Connection con;
    private String table;

    private static String[] server(String name, String url) {
        return new String[] {System.getProperty("db." + name + ".url", url),
                System.getProperty("db." + name + ".user", "patch"), System.getProperty("db." + name + ".password", "patch")};
    }

    @AfterEach
    void drop() throws SQLException {
        if (con == null) {
            return;
        }
        // Drops the table named by the last open, so each test removes what it created.
        con.createStatement().execute("DROP TABLE IF EXISTS " + table);
        con.close();
    }

    @Test
    void encryptsAndDecryptsOnMySql() throws Exception {
        // The column is NOT NULL with a default and a comment, and all three must survive widening
        // and encryption, as read back through JDBC metadata.
        job(MY, "VARCHAR(20) NOT NULL DEFAULT 'none' COMMENT 'login'");
        ResultSet rs = con.getMetaData().getColumns(con.getCatalog(), null, "t_dbtest_user", "pwd");
        assertTrue(rs.next());
        // REMARKS carries the MySQL column comment.
        assertEquals(Arrays.asList("NO", "none", "login"),
                Arrays.asList(rs.getString("IS_NULLABLE"), rs.getString("COLUMN_DEF"), rs.getString("REMARKS")));
    }

    @Test
    void encryptsAndDecryptsOnPostgreSql() throws Exception {
        // PostgreSQL has no inline COMMENT clause, so only the type is given.
        job(PG, "VARCHAR(20)");
    }

    /** Widens, encrypts rows 1 and 2 (row 3 is outside the where), re-runs, then decrypts. */
    private void job(String[] server, String type) throws Exception {
        open(server, "t_dbtest_user", "id INT PRIMARY KEY, pwd " + type);
        // Id/value pairs: row 2 holds an empty string and row 3 lies outside the where clause.
        insert(1, "secret", 2, "", 3, "keep");
        File props = new File(web, "WEB-INF/classes/jdbc.properties");
        props.getParentFile().mkdirs();
        // Keys u, n and p match url_item, user_item and pwd_item in run; the password is stored
        // encrypted, so the job must decrypt it before it connects.
        String text = "u=" + server[0] + "\nn=" + server[1] + "\np=" + HEX.encryptValue(server[2]) + "\n";
        Files.write(props.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // VARCHAR(20) is too short for ciphertext: "secret" pads to one 16-byte block, 32 hex
        // digits, hence the widening to 80.
        String column = "table='t_dbtest_user' field='pwd' where='id IN (1, 2)' old_length='20' new_length='80'";
        run(column);
        assertEquals(80, size("pwd"));
        String encrypted = value(1);
        assertEquals("secret", HEX.decryptValue(encrypted));
        // An empty value must stay empty rather than become ciphertext.
        assertEquals("", value(2));
        assertEquals("keep", value(3));
        run(column);
        // The second run must recognize the value as already encrypted and leave it as it is.
        assertEquals(encrypted, value(1));
        // decrypt='true' reverses the job for the same rows.
        run(column + " decrypt='true'");
        assertEquals("secret", value(1));
    }

    @Test
    void refusesWhereWithKeywordOrNotParsing() throws Exception {
        DbUpgradeOperator op = open(MY, "t_dbtest_user", "id INT PRIMARY KEY, pwd VARCHAR(20)");
        // A where clause that starts with WHERE, one with a second statement, and one that does
        // not parse must each throw IllegalArgumentException.
        for (String where : new String[] {"WHERE id = 1", "id = 1; DROP TABLE t_dbtest_user", "id ="}) {
            assertThrows(IllegalArgumentException.class,
                    () -> op.processUpdateColumn(column("table='t_dbtest_user' field='pwd' where='" + where + "'")), where);
        }
    }

    @Test
    void widensOnlyVarcharOfTheOldLength() throws Exception {
        // v is already 30, not the old length 20, and c is CHAR, so neither column qualifies; both
        // calls report false and both sizes stay.
        DbUpgradeOperator op = open(PG, "t_dbtest_len", "id INT PRIMARY KEY, v VARCHAR(30), c CHAR(20)");
        assertFalse(op.processAdjustLength(column("table='t_dbtest_len' field='v' old_length='20' new_length='80'")));
        assertFalse(op.processAdjustLength(column("table='t_dbtest_len' field='c' old_length='20' new_length='80'")));
        assertEquals(30, size("v"));
        assertEquals(20, size("c"));
    }

    @Test
    void tableWithoutKeyNeedsIdColumns() throws Exception {
        // No primary key and a repeated id, so only id together with seq tells the rows apart.
        DbUpgradeOperator op = open(PG, "t_dbtest_nokey", "id INT, seq INT, pwd VARCHAR(40)");
        PreparedStatement ps = con.prepareStatement("INSERT INTO t_dbtest_nokey VALUES (?, ?, ?)");
        for (int seq = 1; seq <= 2; seq++) {
            ps.setInt(1, 7);
            ps.setInt(2, seq);
            ps.setString(3, "v" + seq);
            ps.executeUpdate();
        }
        String table = "table='t_dbtest_nokey' field='pwd'";
        // Without a key or an id_column the operator refuses the table.
        assertThrows(IllegalArgumentException.class, () -> op.processUpdateColumn(column(table)));
        // id_column lists both columns separated by a comma, so each of the two rows with id 7 is
        // updated on its own.
        op.processUpdateColumn(column(table + " id_column='id,seq'"));
        ResultSet rs = con.createStatement().executeQuery("SELECT seq, pwd FROM t_dbtest_nokey ORDER BY seq");
        for (int seq = 1; seq <= 2; seq++) {
            assertTrue(rs.next());
            assertEquals("v" + seq, HEX.decryptValue(rs.getString(2)));
        }
    }

    private DbUpgradeOperator open(String[] server, String name, String columns) throws SQLException {
        con = DriverManager.getConnection(server[0], server[1], server[2]);
        table = name;
        con.createStatement().execute("DROP TABLE IF EXISTS " + name);
        con.createStatement().execute("CREATE TABLE " + name + " (" + columns + ")");
        // The operator gets both the open connection and connection info built from the same
        // server array.
        DataSourceInfoImpl info = new DataSourceInfoImpl(server[0]);
        info.setUser(server[1]);
        info.setPassword(server[2]);
        return new DbUpgradeOperatorImpl(con, info);
    }

    private void run(String column) throws Exception {
        // conn_file is resolved against the temporary web root, and u, n and p name the keys that
        // job writes.
        Element db = element("<update-db conn_file='WEB-INF/classes/jdbc.properties' url_item='u' user_item='n' pwd_item='p'/>");
        UpdateDB config = new UpdateDB(db);
        // Each call builds a new executor that carries exactly one column entry.
        config.getUpdateTables().add(column(column));
        new DbTaskExecutor(config, web).run();
    }

    private static UpdateTable column(String attributes) throws Exception {
        return new UpdateTable(element("<column " + attributes + "/>"));
    }

    private static Element element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    private void insert(Object... idAndValue) throws SQLException {
        PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (id, pwd) VALUES (?, ?)");
        // Arguments are read two at a time, id then value, so the count must be even.
        for (int i = 0; i < idAndValue.length; i += 2) {
            ps.setObject(1, idAndValue[i]);
            ps.setObject(2, idAndValue[i + 1]);
            ps.executeUpdate();
        }
    }

    private String value(int id) throws SQLException {
        PreparedStatement ps = con.prepareStatement("SELECT pwd FROM " + table + " WHERE id = ?");
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        return rs.getString(1);
    }

    private int size(String column) throws SQLException {
        // Uses the table from the last open; COLUMN_SIZE gives the declared VARCHAR or CHAR
        // length.
        ResultSet rs = con.getMetaData().getColumns(con.getCatalog(), null, table, column);
        assertTrue(rs.next());
        return rs.getInt("COLUMN_SIZE");
    }
}
