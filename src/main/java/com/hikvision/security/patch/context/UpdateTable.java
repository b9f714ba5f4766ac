/*
 * Holds one column child of an update-db element: table, field, optional where filter and id
 * column, old and new lengths, and whether to decrypt. Fields are read once from attributes in the
 * constructor.
 */
package com.hikvision.security.patch.context;

import org.w3c.dom.Element;

/**
 * &lt;update-db&gt;下的一个&lt;column&gt;：要加密（或解密）并扩展长度的列。
 */
public class UpdateTable {
	private String tableName;
	private String fieldName;
	private String where;
	private String idColumn;
	private int oldLength;
	private int newLength;
	private boolean decrypt;

	public UpdateTable(Element element) {
		tableName = SecurityContext.attr(element, "table");
		fieldName = SecurityContext.attr(element, "field");
		where = SecurityContext.attr(element, "where");
		idColumn = SecurityContext.attr(element, "id_column");
		oldLength = length(SecurityContext.attr(element, "old_length"));
		newLength = length(SecurityContext.attr(element, "new_length"));
		// Only the text true, in any letter case, enables decrypt; a missing or other value gives
		// false.
		decrypt = "true".equalsIgnoreCase(SecurityContext.attr(element, "decrypt"));
	}

	private static int length(String value) {
		// A missing attribute gives 0 and surrounding spaces are trimmed, e.g. " 256 " gives 256;
		// non-numeric text throws NumberFormatException from the constructor.
		return value == null ? 0 : Integer.parseInt(value.trim());
	}

	public String getTableName() {
		return tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getWhere() {
		return where;
	}

	public String getIdColumn() {
		return idColumn;
	}

	public int getOldLength() {
		return oldLength;
	}

	public int getNewLength() {
		return newLength;
	}

	public boolean isDecrypt() {
		return decrypt;
	}

	@Override
	public String toString() {
		return "[table=" + tableName + ", field=" + fieldName + "]";
	}
}
