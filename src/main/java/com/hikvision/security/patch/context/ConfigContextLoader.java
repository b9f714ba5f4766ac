/*
 * Finds securityConfig.xml for a patch and builds an initialised SecurityContext from it. A zip
 * file is first unzipped into a temporary directory, and the context is flagged as temp. A null
 * location falls back to the classpath directory and flags the context as in-listener. A plain
 * directory is accepted only when the JVM property patch.debug is "true". A missing config file
 * gives null, which Main treats as the no-config path.
 */
package com.hikvision.security.patch.context;

import com.hikvision.security.patch.util.IOUtils;
import com.hikvision.security.patch.zip.ZipUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigContextLoader {
	private static final Logger log=LoggerFactory.getLogger(ConfigContextLoader.class);
	
	public static final String CONFIG_FILE="securityConfig.xml";

	/**
	 * 从指定的位置加载配置文件的上下文。<br>
	 * <ul>
	 * <li>对于文件夹类型，位于baseDirOrFile下的CONFIG_FILE文件生效；</li>
	 * <li>对于压缩包类型，位于baseDirOrFile的压缩包中的CONFIG_FILE文件生效；</li>
	 * <li>如果为空，则以当前classpath的位置生效；</li>
	 * </ul>
	 * <br>
	 * 
	 * @param baseDirOrFile 配置文件所属的文件夹或者压缩包。
	 * @param targetWebRoot 目标的Web根目录，将以此目录对应的Web项目为目标进行补丁操作。
	 * 
	 * @return 加载得到的上下文，配置文件不存在时为null。
	 */
	public static SecurityContext load(File baseDirOrFile,File targetWebRoot){
		File securityConfigFile;
		SecurityContext context;
		if (baseDirOrFile==null) {
			File baseDir = new File(IOUtils.getClassPath());		//用于存放补丁文件包
			securityConfigFile=new File(baseDir,CONFIG_FILE);
			//当补丁压缩文件放在补丁工具jar包所在目录时，支持智能寻找web根目录。
			//即使用jar包所在文件夹的上上级目录作为目标web根目录。
			targetWebRoot = baseDir.getParentFile().getParentFile();
			
			context = loadAsContext(baseDirOrFile,securityConfigFile,targetWebRoot);
			if (context!=null) {
				context.setInListener(true);
			}
		}else if(baseDirOrFile.isFile()){
			// From here on, baseDirOrFile names the extracted directory, so both the config lookup
			// and init see the unpacked contents.
			baseDirOrFile = extract(baseDirOrFile);
			securityConfigFile=new File(baseDirOrFile,CONFIG_FILE);
			context = loadAsContext(baseDirOrFile,securityConfigFile,targetWebRoot);
			if (context!=null) {
				context.setTempFile(true);
			}
		}else{
			//非调试模式，不允许将升级包放置在文件夹中。
			if (!"true".equals(System.getProperty("patch.debug"))) {
				String s="非调试模式下，不允许将升级文件放置在文件夹中，如果您是在调试模式，请加上JVM参数：-Dpatch.debug=true";
				System.out.println(s);
				throw new IllegalStateException(s);
			}
			
			securityConfigFile=new File(baseDirOrFile,CONFIG_FILE);
			context = loadAsContext(baseDirOrFile,securityConfigFile,targetWebRoot);
		}
		
		return context;
	}
	
	private static File extract(File baseDirOrFile) {
		File unzipFile = com.hikvision.security.patch.io.IOUtils.createTempDirectory("patc");
		ZipUtils.unzip(baseDirOrFile, unzipFile.getAbsolutePath(), null);
		return unzipFile;
	}

	/**
	 * Returns null, with only a warning logged, when the config file is missing. Otherwise it
	 * builds the context from the file and then calls init with the base directory and the web
	 * root.
	 */
	private static SecurityContext loadAsContext(File baseDirOrFile, File securityConfigFile,File targetWebRoot){
		SecurityContext context=null;
		if (securityConfigFile.exists()) {
			context=new SecurityContext(securityConfigFile);
			context.init(baseDirOrFile,targetWebRoot);
		}else{
			log.warn("The config file {} is not exist!",securityConfigFile.getAbsolutePath());
		}
		return context;
	}
}
