/*
 * Wraps the JSqlParser parser to check that an input holds exactly one WHERE clause and nothing
 * more. Library errors are converted into this package's checked ParseException.
 */
package com.hikvision.security.patch.database.jsqlparser.parser;

import java.io.Reader;

import net.sf.jsqlparser.parser.CCJSqlParser;
import net.sf.jsqlparser.parser.CCJSqlParserConstants;
import net.sf.jsqlparser.parser.StreamProvider;
import net.sf.jsqlparser.parser.TokenMgrException;

/**
 * 用JSqlParser的语法检查SQL片段。
 */
public class StSqlParser {

    /**
     * Bound to one reader; each instance parses a single input.
     */
    private final CCJSqlParser parser;

    public StSqlParser(Reader reader) {
        parser = new CCJSqlParser(new StreamProvider(reader));
    }

    /**
     * 解析"WHERE 条件"，整个输入都必须属于这个where子句。
     */
    public void WhereClause() throws ParseException {
        try {
            parser.WhereClause();
            // Consumes the next token; anything but EOF, as in WHERE a = 1 b, is rejected.
            if (parser.getNextToken().kind != CCJSqlParserConstants.EOF) {
                throw new ParseException("Unexpected text after the where clause.", null);
            }
        } catch (net.sf.jsqlparser.parser.ParseException e) {
            throw new ParseException(e.getMessage(), e);
        } catch (TokenMgrException e) {
            // Lexer errors are unchecked in the library and are turned into the checked type here,
            // so callers catch one exception.
            throw new ParseException(e.getMessage(), e);
        }
    }
}
