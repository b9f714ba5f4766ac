/*
 * Plain holder of JDBC settings plus an optional driver class name. Each getConnection call opens
 * a new connection through DriverManager.
 */
package com.hikvision.security.patch.database.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DataSourceInfoImpl implements DataSourceInfo {
    private String url;
    private String user;
    private String password;
    private String driverClass;

    public DataSourceInfoImpl(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getUser() {
        return user;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    public void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    /**
     * 设置了驱动类时先加载它，再打开一个新连接。
     */
    @Override
    public Connection getConnection() throws SQLException {
        // A null or blank driver class skips explicit loading and leaves driver lookup to
        // DriverManager. Otherwise the trimmed name is loaded.
        if (driverClass != null && driverClass.trim().length() > 0) {
            try {
                Class.forName(driverClass.trim());
            } catch (ClassNotFoundException e) {
                // A missing driver class is reported as an SQLException, so callers handle it like
                // any other connection failure.
                throw new SQLException("JDBC driver not found: " + driverClass, e);
            }
        }
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * 不显示密码。
     */
    @Override
    public String toString() {
        return "[url=" + url + ", user=" + user + "]";
    }
}
