/*
 * Holds one update-db task read from the attributes of its element. The item fields name entries
 * inside the connection file rather than values, and updateTables is filled by
 * SecurityContext.init from the column children. Each attribute left out of the element stays
 * null.
 */
package com.hikvision.security.patch.context;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * 一个&lt;update-db&gt;任务：从Web应用自己的连接配置文件中读取连接信息，处理其中的各列。
 * 各item为properties的key，或者连接文件为xml时的XPath。
 */
public class UpdateDB {
	private String connFile;
	private String urlItem;
	private String userItem;
	private String pwdItem;
	private String driverItem;
	private String dbType;
	private String hostItem;
	private String dbNameItem;
	private String enable;
	/**
	 * Starts empty; SecurityContext.init adds one entry per column child, in document order.
	 */
	private List<UpdateTable> updateTables = new ArrayList<UpdateTable>();

	public UpdateDB(Element element) {
		connFile = SecurityContext.attr(element, "conn_file");
		urlItem = SecurityContext.attr(element, "url_item");
		userItem = SecurityContext.attr(element, "user_item");
		pwdItem = SecurityContext.attr(element, "pwd_item");
		driverItem = SecurityContext.attr(element, "driver_item");
		dbType = SecurityContext.attr(element, "db_type");
		hostItem = SecurityContext.attr(element, "host_item");
		// The attribute is db_item, not db_name_item.
		dbNameItem = SecurityContext.attr(element, "db_item");
		enable = SecurityContext.attr(element, "enable");
	}

	public List<UpdateTable> getUpdateTables() {
		return updateTables;
	}

	public String getConnFile() {
		return connFile;
	}

	public String getUrlItem() {
		return urlItem;
	}

	public String getUserItem() {
		return userItem;
	}

	public String getPwdItem() {
		return pwdItem;
	}

	public String getDriverItem() {
		return driverItem;
	}

	public String getDbType() {
		return dbType;
	}

	public String getHostItem() {
		return hostItem;
	}

	public String getDbNameItem() {
		return dbNameItem;
	}

	public String getEnable() {
		return enable;
	}
}
