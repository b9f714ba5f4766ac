/*
 * Runs the patch from a prepared SecurityContext: the constructor rejects a null context, and run
 * passes the context's source and target to SecurityExecutor, then deletes the source tree if the
 * context marks it as temporary.
 */
package com.hikvision.security.patch.core;

import com.hikvision.security.patch.context.SecurityContext;
import com.hikvision.security.patch.context.SecurityExecutor;
import com.hikvision.security.patch.io.IOUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.Assert;

/**
 * 运行时适配补丁处理类。
 */
public class ProcessWithConfigFile implements PatchProcessor {
	private static final Log log = LogFactory.getLog(ProcessWithConfigFile.class);
	private SecurityContext context;

	public ProcessWithConfigFile(SecurityContext context) {
		Assert.notNull(context);
		this.context=context;
	}

	@Override
	public void run() {
		log.info("开始执行升级!\n");
		SecurityExecutor.executeSecurity(context, context.getSource(), context.getTarget());
		// Cleanup happens only after executeSecurity returns normally; if it throws, the temporary
		// source stays and the success message is not logged.
		if(context.isTempFile()) {
			IOUtils.deleteTree(context.getSource(), true);
		}
		log.info("恭喜！所有补丁任务都已成功执行！");
	}
}
