/*
 * Mutable url, user and password settings; the caller owns and must close each Connection
 * returned.
 */
package com.hikvision.security.patch.database.datasource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库连接信息，每次getConnection()打开一个新连接。
 */
public interface DataSourceInfo {

    String getUrl();

    void setUrl(String url);

    String getUser();

    void setUser(String user);

    String getPassword();

    void setPassword(String password);

    Connection getConnection() throws SQLException;
}
