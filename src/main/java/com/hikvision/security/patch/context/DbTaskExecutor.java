/*
 * Runs the database column updates described by an UpdateDB. It reads connection settings from a
 * file under the web root, using XPath for xml or keys for properties, decrypts any values flagged
 * as encrypted, and opens one connection. For each valid table entry it checks that exactly one
 * table matches, then adjusts length and updates the column. The connection is closed in a finally
 * block.
 */
package com.hikvision.security.patch.context;

import com.hikvision.security.patch.core.PatchProcessor;
import com.hikvision.security.patch.database.DbUpgradeOperator;
import com.hikvision.security.patch.database.DbUpgradeOperatorImpl;
import com.hikvision.security.patch.database.DbUtils;
import com.hikvision.security.patch.database.datasource.DataSourceInfo;
import com.hikvision.security.patch.database.datasource.DataSourceInfoImpl;
import com.hikvision.security.patch.database.dialect.AbstractDialect;
import com.hikvision.security.patch.database.dialect.DatabaseDialect;
import com.hikvision.security.patch.database.meta.TableInfo;
import com.hikvision.security.patch.io.Assert;
import com.hikvision.security.patch.io.IOUtils;
import com.hikvision.security.patch.io.XMLUtils;
import com.hikvision.security.patch.util.HexConvertUtil;
import com.hikvision.security.patch.util.PropertyUtil;
import com.hikvision.security.patch.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DbTaskExecutor implements PatchProcessor {
	
	private Logger log=LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Names the connection file, the keys or XPaths to read from it, an optional database type,
	 * and the list of table updates.
	 */
	private UpdateDB config;
	/**
	 * Base directory against which the configured connection file path is resolved.
	 */
	private File webRoot;

	public DbTaskExecutor(UpdateDB config,File webRoot) {
		this.config=config;
		this.webRoot=webRoot;
	}

	@Override
	public void run() {
		// With a null or empty list there is nothing to do, so no file is read and no connection
		// is opened.
		if(config.getUpdateTables()==null||config.getUpdateTables().isEmpty()){
			log.info("There is no table to update, db task end.");
			return;
		}
		
		DataSourceInfo conninfo;
		// The connection file's extension picks the reader: "xml" uses XPath, "properties" uses
		// keys, and any other extension fails before connecting.
		String ext = IOUtils.getExtName(config.getConnFile());
		
		try{
			if("xml".equals(ext)){
				conninfo = extractFromXml();
			}else if("properties".equals(ext)){
				conninfo = extractFromProp();
			}else{
				throw new IllegalArgumentException("Unknown datasource config file, name="+config.getConnFile());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} catch (SAXException e) {
			throw new IllegalStateException("Invalid XML file:"+config.getConnFile(),e);
		} catch (XPathExpressionException e) {
			throw new IllegalStateException("The xpath config in "+config.getConnFile()+" is invalid!",e);
		}
		
		// Decryption runs after extraction and before connecting, so getConnection sees the
		// decrypted url, user and password.
		decrypt(conninfo);
		
		
		Connection con;
		try {
			con = conninfo.getConnection();
		} catch (SQLException e) {
			log.error("",e);
			throw new IllegalStateException("The database can not be connected."+conninfo);
		}
		
		DbUpgradeOperator operator=new DbUpgradeOperatorImpl(con,conninfo);
		
		try{
			for (UpdateTable updateTask : config.getUpdateTables()) {
				// Entries missing a table or field name are skipped with a warning instead of
				// failing the run.
				if(StringUtils.isBlank(updateTask.getFieldName())||StringUtils.isBlank(updateTask.getTableName())){
					log.warn("Invalid <column> config: {}",updateTask);
					continue;
				}
				try {
					List<TableInfo> tables = operator.getTable(updateTask.getTableName());
					// A missing table only logs and moves on, but two or more matches throw and
					// stop all remaining updates.
					if (tables.isEmpty()) {
						log.error("The table [{}] was NOT FOUND!!",updateTask.getTableName());
						continue;
					}else if(tables.size()>1){
						throw new IllegalStateException("Found "+tables.size()+" tables named "+updateTask.getTableName()+"?!");
					}
					
					operator.processAdjustLength(updateTask);
					operator.processUpdateColumn(updateTask);
				} catch (SQLException e) {
					throw new IllegalStateException(e);
				}
				
			}
		}finally{
			DbUtils.closeConnection(con);
		}
	}

	/**
	 * Url, password and user are each decrypted on their own, and only when PropertyUtil flags
	 * them as encrypted. A decryption failure is logged and the original value is kept.
	 */
	private void decrypt(DataSourceInfo conninfo) {
		if (PropertyUtil.isEncrypted(conninfo.getUrl())) {
			try {
				conninfo.setUrl(HexConvertUtil.getInstance().decryptValue(conninfo.getUrl()));
			} catch (Exception e) {
				log.warn("Error while decrypt the password");
			}
		}
		if (PropertyUtil.isEncrypted(conninfo.getPassword())) {
			try {
				conninfo.setPassword(HexConvertUtil.getInstance().decryptValue(conninfo.getPassword()));
			} catch (Exception e) {
				log.warn("Error while decrypt the password");
			}
		}
		if (PropertyUtil.isEncrypted(conninfo.getUser())) {
			try {
				conninfo.setUser(HexConvertUtil.getInstance().decryptValue(conninfo.getUser()));
			} catch (Exception e) {
				log.warn("Error while decrypt the password");
			}
		}
	}

	/**
	 * Loads the properties file and looks up url, user, password and the optional driver by the
	 * configured keys. When url is empty, it builds one from the dialect for dbType plus host and
	 * database name. User and password must be non-empty.
	 */
	private DataSourceInfo extractFromProp() throws IOException {
		String connFile = config.getConnFile();
		File configFile = new File(webRoot,connFile);
		Assert.fileExist(configFile);
		
		Properties prop=new Properties();
		Reader reader = IOUtils.getReader(configFile,null);
		try {
			prop.load(reader);
		} finally {
			reader.close();
		}
		
		// Copying into a Map<String,String> lets the lookups return String directly, and a missing
		// key gives null.
		Map<String,String> map=new HashMap<String, String>((Map)prop);
		
		String url = map.get(config.getUrlItem());
		String user = map.get(config.getUserItem());
		String password = map.get(config.getPwdItem());
		String driver = null;
		if (StringUtils.isNotEmpty(config.getDriverItem())) {
			driver=map.get(config.getDriverItem());
		}
		if(StringUtils.isEmpty(url)){
			String type = config.getDbType();
			// Without a url, dbType is required to build one. For example, with no url key and no
			// dbType, the run fails with a message naming the url key.
			if(StringUtils.isEmpty(type)) throw new IllegalArgumentException("DataSource not found in file:"+configFile.getAbsolutePath()+",May be the xpath ["+config.getUrlItem()+"] is incorrect.");
			
			DatabaseDialect dialect = AbstractDialect.getProfile(type);
			String host = map.get(config.getHostItem());
			String dbName = map.get(config.getDbNameItem());
			
			assertNotEmpty(host,"host_item");
			assertNotEmpty(dbName,"db_item");
			
			url = dialect.generateUrl(host, 0, dbName);
			log.info("The database JDBC url is [{}]",url);
		}
		assertNotEmpty(user,"user_item");
		assertNotEmpty(password,"pwd_item");
		
		DataSourceInfoImpl result = new DataSourceInfoImpl(url);
		result.setUser(user);
		result.setPassword(password);
		result.setDriverClass(driver);
		return result;
	}
	/**
	 * Throws with the config item name, so the message points at the setting that produced no
	 * value.
	 */
	private void assertNotEmpty(String host,String item) {
		if (StringUtils.isEmpty(host)) {
			throw new IllegalArgumentException("没有读取到["+item+"]所对应的数据库连接信息!");
		}
	}

	/**
	 * Works like extractFromProp, except each item is an XPath evaluated on the parsed document
	 * and the url fallback is resolved before user and password are read.
	 */
	private DataSourceInfo extractFromXml() throws SAXException, IOException, XPathExpressionException {
		String connFile = config.getConnFile();
		File configFile = new File(webRoot,connFile);
		Assert.fileExist(configFile);
		
		Document doc = XMLUtils.loadDocument(configFile);
		
		String url = XMLUtils.evalXpath(doc,config.getUrlItem());
		if(StringUtils.isEmpty(url)){
			String type = config.getDbType();
			if(StringUtils.isEmpty(type)) throw new IllegalArgumentException("DataSource not found in file:"+configFile.getAbsolutePath()+",May be the xpath ["+config.getUrlItem()+"] is incorrect.");
			
			DatabaseDialect dialect = AbstractDialect.getProfile(type);
			String host = XMLUtils.evalXpath(doc,config.getHostItem());
			String dbName = XMLUtils.evalXpath(doc,config.getDbNameItem());
			
			url = dialect.generateUrl(host, 0, dbName);
			log.info("The database JDBC url is [{}]",url);
		}

		String user = XMLUtils.evalXpath(doc,config.getUserItem());
		String password = XMLUtils.evalXpath(doc,config.getPwdItem());
		String driver = null;
		// The driver is read only when a driver XPath is configured; otherwise a null driver class
		// is passed on.
		if (StringUtils.isNotEmpty(config.getDriverItem())) {
			driver=XMLUtils.evalXpath(doc,config.getDriverItem());
		}
		
		assertNotEmpty(user,"user_item");
		assertNotEmpty(password,"pwd_item");
		
		DataSourceInfoImpl result = new DataSourceInfoImpl(url);
		result.setUser(user);
		result.setPassword(password);
		result.setDriverClass(driver);
		return result;
	}

}
