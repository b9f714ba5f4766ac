/*
 * Command-line entry point. It checks that the second argument is a web root by looking for
 * WEB-INF/web.xml, then resolves the patch package named by the first argument under the working
 * directory. It runs ProcessWithConfigFile when a security context loads, and
 * ProcessWithoutConfigFile otherwise. The JVM exits with 1 on any exception from run and with 0
 * otherwise, while a wrong argument count only prints usage.
 */
package com.hikvision.security.patch;

import com.hikvision.security.patch.context.ConfigContextLoader;
import com.hikvision.security.patch.context.SecurityContext;
import com.hikvision.security.patch.core.PatchProcessor;
import com.hikvision.security.patch.core.ProcessWithConfigFile;
import com.hikvision.security.patch.core.ProcessWithoutConfigFile;
import com.hikvision.security.patch.io.StringUtils;

import java.io.File;

import org.springframework.util.Assert;

public class Main {

	public static void main(String[] args) {
		PatchProcessor patch=null;
		if (args.length==2) {
			String upgradeFile = StringUtils.trim(args[0]);
			File target = new File(args[1]);
			// The web.xml check rejects a non-web directory before any package is read or
			// extracted.
			File testFile = new File(target,"WEB-INF/web.xml");
			if (!testFile.isFile()) {
				throw new IllegalArgumentException("目标路径["+target.getAbsolutePath()+"]不是一个有效的Web项目的根目录！");
			}
			File source = new File(System.getProperty("user.dir"),upgradeFile);	//查找把jar包当作压缩包的情形
			if (!source.exists()) {	//查找把jar包当作解压后的文件夹的情形
				source=new File(System.getProperty("user.dir"),upgradeFile+".zip");
			}
			SecurityContext context=ConfigContextLoader.load(source,target);
			
			if (context!=null) {		//处理包含securityConfig.xml的情形
				patch = new ProcessWithConfigFile(context);
			}else{
				patch = new ProcessWithoutConfigFile();
			}
			try{
				Assert.notNull(patch);
				patch.run();
			}catch(Exception e){
				System.err.println("执行错误!");
				e.printStackTrace();
				System.exit(1);
			}
			System.exit(0);
		}else{
			System.err.println("参数不正确！正确格式为\r\n" +
					"\r\n" +
					"\tdo-patch <ivms8700_v1> e:\\tomcat\\webapps\\cms" +
					"\r\n" +
					"\r\n" +
					"第一个参数为补丁包的目录名，第二个参数为目标web根目录。");
		}
		
		
	}

}
