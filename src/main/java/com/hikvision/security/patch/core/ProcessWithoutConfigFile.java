/*
 * Patches known product installs without a config file. For each product it looks for a Spring XML
 * resource on the classpath and searches the classes directory tree for a properties file. run
 * checks the products in a fixed order, and each check is independent: when both files are
 * present, it rewrites the properties through PropertyUtil and edits the XML through one shared
 * XmlUtil instance. findFile walks directories depth-first and returns the first name match,
 * ignoring case. Several cases can run in one pass, because three of them probe the same
 * db-beans.xml resource.
 */
package com.hikvision.security.patch.core;

import com.hikvision.security.patch.util.IOUtils;
import com.hikvision.security.patch.util.PropertyUtil;
import com.hikvision.security.patch.util.XmlUtil;

import java.io.File;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 不使用配置文件时的补丁处理方式：按已知产品版本查找并处理配置文件。
 */
public class ProcessWithoutConfigFile implements PatchProcessor {
	// Named after web.PatchListener without loading it: the servlet API is missing on the command line.
	private static final Log log = LogFactory.getLog("com.hikvision.security.patch.web.PatchListener");
	/**
	 * Each _PATH value starts with '/', so getResource resolves it from the classpath root. The
	 * other names are searched for under baseDir. Three cases share the db-beans.xml path and are
	 * told apart by which properties file turns up.
	 */
	private static String FILE_NAME_8200_11_PATH = "/resources/spring/db-beans.xml";
	private static String FILE_NAME_8200_12 = "hibernate.properties";
	private static String FILE_NAME_8200_21_PATH = "/resources/spring/db-beans.xml";
	private static String FILE_NAME_8200_22 = "jdbc.properties";
	private static String FILE_NAME_8600_31_PATH = "/applicationContext.xml";
	private static String FILE_NAME_8600_32 = "config.properties";
	private static String FILE_NAME_8700_1_PATH = "/resources/spring/db-beans.xml";
	private static String FILE_NAME_8700_12 = "/" + PropertyUtil.FILE_NAME_8700_5250;
	private static String FILE_NAME_8700_13_DB_BACKUP = "backupDB.bat";
	private static String FILE_NAME_8700_14_DB_RESTORE = "restoreDB.bat";
	private static String FILE_NAME_8700_2 = "proxool.xml";
	private static String FILE_NAME_IVMS6_VMCC_11_PATH = "/spring/applicationContext.xml";
	private static String FILE_NAME_IVMS6_VMCC_12 = "system.properties";
	
	@Override
	public void run() {
		XmlUtil xmlUtil = new XmlUtil();
		
		//获得该项目WEB-INF/classes所在目录的物理路径，即为：${WEBAPP_ROOT_DIR}/WEB-INF/classes/
		String basePath = IOUtils.getClassPath();
        log.info( String.format( "************************basePath:%s\n", basePath ) );
        File baseDir = new File(basePath);
        // Only logs whether the directory exists. If it is missing, listFiles returns null, so
        // every findFile call below returns null.
        log.info( String.format( "************************baseDir:[%s]", baseDir.exists()+"" ) );
        
        File propFile = null;
        URL url = null;
        
        /*==========================================ivms8200 v1.0 patch===========================================*/
        url = getClass().getResource(FILE_NAME_8200_11_PATH);
        // A non-null URL means the resource is on this classpath. The case still needs its
        // properties file before anything is changed.
        if(url != null){
        	propFile = findFile(baseDir, FILE_NAME_8200_12);
	        if(propFile != null){
	        	log.info("@@@@@@@@@@patch process for ivms8200 v1.0 start...");
	        	// This case uses replaceCommonProperties, while the v2.0, 8600 and vmcc cases use
	        	// replaceProperties.
	        	PropertyUtil.replaceCommonProperties(IOUtils.decodePath(propFile.getPath()));
	        	// url.getPath() keeps URL escapes such as %20, so the path goes through decodePath
	        	// before it is used as a file path.
	        	xmlUtil.addCustomConfigurationForSessionFactory(IOUtils.decodePath(url.getPath()));
	        	log.info("@@@@@@@@@@patch process for ivms8200 v1.0 success!\n");
	        }
        }
        
        /*==========================================ivms8200 v2.0 patch===========================================*/
        url = getClass().getResource(FILE_NAME_8200_21_PATH);
        // This is the same resource as the v1.0 case, so both cases run when hibernate.properties
        // and jdbc.properties are both present.
        if(url != null){
        	propFile = findFile(baseDir, FILE_NAME_8200_22);
	        if(propFile != null){
	        	log.info("@@@@@@@@@@patch process for ivms8200 v2.0 start...");
	        	PropertyUtil.replaceProperties(IOUtils.decodePath(propFile.getPath()));
	        	xmlUtil.replaceSpringPropertyPlaceholderConfigurer(IOUtils.decodePath(url.getPath()));
	        	log.info("@@@@@@@@@@patch process for ivms8200 v2.0 success!\n");
	        }
        }
        
        /*==========================================ivms8600 v3.2 patch===========================================*/
        url = getClass().getResource(FILE_NAME_8600_31_PATH);
        if(url != null){
        	propFile = findFile(baseDir, FILE_NAME_8600_32);
	        if(propFile != null){
	        	log.info("@@@@@@@@@@patch process for ivms8600 v3.2 start...");
	        	PropertyUtil.replaceProperties(IOUtils.decodePath(propFile.getPath()));
	        	xmlUtil.replaceSpringPropertyPlaceholderConfigurer(IOUtils.decodePath(url.getPath()));
	        	log.info("@@@@@@@@@@patch process for ivms8600 v3.2 success!\n");
	        }
        }
        
        /*==========================================ivms8700 v1.0 patch===========================================*/
        url = getClass().getResource(FILE_NAME_8700_1_PATH);
        if(url != null){
        	//在8200版本中存在这两文件，进行过区分！
        	File file12 = findFile(baseDir, FILE_NAME_8200_12);
        	// The 8700 case shares db-beans.xml with the 8200 cases. It runs only when neither
        	// 8200 properties file exists anywhere under baseDir.
        	File file22 = findFile(baseDir, FILE_NAME_8200_22);
        	if(file12 == null && file22 == null){
        		log.info("@@@@@@@@@@patch process for ivms8700 v1.0 start...");
	        	// basePath is joined directly to the file name, so the path lands inside the
	        	// classes directory only if basePath ends with a separator. Unlike the other
	        	// cases, this path is not passed through decodePath.
	        	File tempFile = new File(basePath + PropertyUtil.FILE_NAME_8700_5250);
		        // A missing 8700 properties file only skips the property rewrite; the XML edits
		        // and script deletions below still run.
		        if(tempFile.exists()){
		        	log.info("============== prop file is exists.");
		        	PropertyUtil.replaceProperties(basePath + PropertyUtil.FILE_NAME_8700_5250);
		        }
		        // Both XML edits work on the same decoded db-beans.xml path, in this order.
		        xmlUtil.addCustomPropertyPlaceholderConfigurer(IOUtils.decodePath(url.getPath()));
		        xmlUtil.cleanUnuseSensitiveInfo(IOUtils.decodePath(url.getPath()));

		        File file4BackupDB = findFile(baseDir, FILE_NAME_8700_13_DB_BACKUP);
		        // Each script is deleted on its own. A failed delete is only logged, and the case
		        // still reports success.
		        if(file4BackupDB != null){
		        	log.info(String.format("delete file[%s] start...", FILE_NAME_8700_13_DB_BACKUP));
		        	boolean flag = file4BackupDB.delete();
		        	log.info(String.format("delete file[%s] %s." , FILE_NAME_8700_13_DB_BACKUP , flag ? "success" : "failed"));
		        }
		        File file4RestoreDB = findFile(baseDir, FILE_NAME_8700_14_DB_RESTORE);
		        if(file4RestoreDB != null){
		        	log.info(String.format("delete file[%s] start...", FILE_NAME_8700_14_DB_RESTORE));
		        	boolean flag = file4RestoreDB.delete();
		        	log.info(String.format("delete file[%s] %s." , FILE_NAME_8700_14_DB_RESTORE , flag ? "success" : "failed"));
		        }
		        
		        log.info("@@@@@@@@@@patch process for ivms8700 v1.0 success!\n");
        	}
        }
       
        /*==========================================ivms8700 v2.0 patch===========================================*/
        //暂时不处理ivms8700的v2.0版本。
        propFile = findFile(baseDir, FILE_NAME_8700_2);
        // Only detects proxool.xml and logs it. Nothing is changed, and this check does not depend
        // on any classpath resource.
        if(propFile != null){
        	log.info("@@@@@@@@@@patch process for ivms8700 v2.0 is not support now!");
        }
        
        /*==========================================ivms6 vmcc patch===========================================*/
        url = getClass().getResource(FILE_NAME_IVMS6_VMCC_11_PATH);
        if(url != null){
        	propFile = findFile(baseDir, FILE_NAME_IVMS6_VMCC_12);
	        if(propFile != null){
	        	log.info("@@@@@@@@@@patch process for ivms6 vmcc start...");
	        	PropertyUtil.replaceProperties(IOUtils.decodePath(propFile.getPath()));
	        	// Unlike the other XML edits, this one also receives the properties file name.
	        	xmlUtil.replaceSpringContextPropertyPlaceholder(IOUtils.decodePath(url.getPath()), FILE_NAME_IVMS6_VMCC_12);
	        	log.info("@@@@@@@@@@patch process for ivms6 vmcc success!\n");
	        }
        }
	}

	/**
	 * 遍历子目录，查找相应配置文件.
	 */
	protected File findFile(File path, String fileName){
		// Returns null when either argument is null.
		if( (path != null) && (fileName != null) ){
			File[] files = path.listFiles();
			// listFiles returns null when path is not a readable directory, which ends the search
			// in that branch.
			if( (files != null) && (files.length > 0) ){
				// Entries are visited in listFiles order, which is not guaranteed to be sorted.
				// Each subdirectory is searched completely before later entries, so when
				// duplicates exist, that order decides which one is found.
				for(File file : files){
					if(file != null){
						// Matching ignores case, so HIBERNATE.PROPERTIES matches
						// hibernate.properties.
						if(file.isFile() && file.getName().equalsIgnoreCase(fileName) ){
							return file;
						}else if(file.isDirectory()){
							File temp = null;
							if((temp = findFile(file, fileName)) != null){
								return temp;
							}else{
								continue;
							}
						}
					}
				}
			}
		}
		return null;
	}
}
