/*
 * Runs the patch when the servlet container starts the web application. ConfigContextLoader
 * supplies a configuration context, and whether it returns one decides between the config-file
 * processor and the fixed processor for known layouts. Nothing is done on shutdown.
 */
package com.hikvision.security.patch.web;

import com.hikvision.security.patch.context.ConfigContextLoader;
import com.hikvision.security.patch.context.SecurityContext;
import com.hikvision.security.patch.core.PatchProcessor;
import com.hikvision.security.patch.core.ProcessWithConfigFile;
import com.hikvision.security.patch.core.ProcessWithoutConfigFile;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Web应用启动时执行补丁：读取WEB-INF/classes下的securityConfig.xml，没有时按已知产品版本处理。
 * 失败只记录日志，不影响应用启动。
 */
public class PatchListener implements ServletContextListener {
	private static final Log log = LogFactory.getLog(PatchListener.class);

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			// Both arguments are null; a null result selects ProcessWithoutConfigFile.
			SecurityContext context = ConfigContextLoader.load(null, null);
			PatchProcessor patch = context != null ? new ProcessWithConfigFile(context) : new ProcessWithoutConfigFile();
			patch.run();
		} catch (Exception e) {
			log.error("执行补丁出错！", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}
}
