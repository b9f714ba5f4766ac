/*
 * Contract for running one complete patch job through its single method.
 */
package com.hikvision.security.patch.core;

/**
 * 补丁处理器：一次完整的补丁任务。
 */
public interface PatchProcessor {

	void run();
}
