/*
 * Null-tolerant close helpers that swallow any Exception from close; Errors still propagate.
 */
package com.hikvision.security.patch.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 静默关闭数据库资源，允许为null。
 */
public class DbUtils {

    public static void closeConnection(Connection conn) {
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void close(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public static void close(Statement st) {
        if (st != null) {
            try {
                st.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }
}
