/*
 * Adds decryption to Spring's placeholder resolution: PropertyPlaceholderConfigurer passes each
 * loaded property value through convertPropertyValue, and this override sends values shaped like
 * encryptValue output to decryptValue.
 */
package com.hikvision.security.patch.web;

import com.hikvision.security.patch.util.HexConvertUtil;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * 读取配置值时解密已加密的值，其他值不变。补丁后的Spring配置文件使用此类代替PropertyPlaceholderConfigurer。
 */
public class CustomPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	@Override
	protected String convertPropertyValue(String originalValue) {
		if (HexConvertUtil.isEncrypted(originalValue)) {
			return HexConvertUtil.getInstance().decryptValue(originalValue);
		}
		return originalValue;
	}
}
