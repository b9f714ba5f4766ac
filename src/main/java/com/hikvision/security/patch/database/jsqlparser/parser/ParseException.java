/*
 * Checked exception carrying the message and cause of a library parse failure.
 */
package com.hikvision.security.patch.database.jsqlparser.parser;

/**
 * SQL片段不符合语法。
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
