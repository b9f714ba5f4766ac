/*
 * Four name-matching modes, used as plain constants.
 */
package com.hikvision.security.patch.database.meta;

/**
 * 对象名的匹配方式。
 */
public enum Operator {
    EQUALS,
    MATCH_ANY,
    MATCH_END,
    MATCH_START
}
