/*
 * Derives the dialect and database name from a JDBC URL. The same-package caller sets user and url
 * directly, then calls parse, which fills profile and dbname.
 */
package com.hikvision.security.patch.database;

import com.hikvision.security.patch.database.dialect.AbstractDialect;
import com.hikvision.security.patch.database.dialect.DatabaseDialect;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从连接的用户名和JDBC URL分析出数据库方言和数据库名。
 */
public class ConnectInfo {

    /**
     * Matches anywhere in the URL, case-insensitively, capturing up to the next semicolon.
     */
    private static final Pattern SQLSERVER_DBNAME = Pattern.compile(";databaseName=([^;]*)", Pattern.CASE_INSENSITIVE);

    /**
     * Package-private; must be set before parse, which reads url without a null check.
     */
    String user;
    String url;
    DatabaseDialect profile;
    private String dbname;

    /**
     * 按URL前缀选择方言，并读取数据库名，例如jdbc:mysql://host:3306/db?x=1的数据库名为db。
     */
    public void parse() {
        // Locale.ROOT keeps the prefix test independent of the default locale.
        String lower = url.toLowerCase(Locale.ROOT);
        String type;
        if (lower.startsWith("jdbc:mysql:") || lower.startsWith("jdbc:mariadb:")) {
            type = "mysql";
        } else if (lower.startsWith("jdbc:postgresql:")) {
            type = "postgresql";
        } else if (lower.startsWith("jdbc:oracle:")) {
            type = "oracle";
        } else if (lower.startsWith("jdbc:sqlserver:") || lower.startsWith("jdbc:jtds:sqlserver:")) {
            type = "sqlserver";
        } else {
            throw new IllegalArgumentException("Unknown JDBC url: " + url);
        }
        profile = AbstractDialect.getProfile(type);

        Matcher m = SQLSERVER_DBNAME.matcher(url);
        // A databaseName parameter wins whatever the URL prefix is.
        if (m.find()) {
            dbname = m.group(1);
            return;
        }
        String rest = url.split("[?;]", 2)[0];
        int slashes = rest.indexOf("//");
        if (slashes >= 0) {
            int slash = rest.indexOf('/', slashes + 2);
            dbname = slash < 0 ? null : rest.substring(slash + 1);
        } else {
            // URLs without a double slash take the text after the last colon, e.g.
            // jdbc:oracle:thin:@h:1521:ORCL gives ORCL.
            dbname = rest.substring(rest.lastIndexOf(':') + 1);
        }
        if (dbname != null && dbname.isEmpty()) {
            dbname = null;
        }
    }

    public DatabaseDialect getProfile() {
        return profile;
    }

    public String getUser() {
        return user;
    }

    public String getDbname() {
        return dbname;
    }
}
