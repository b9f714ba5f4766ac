package com.hikvision.security.patch.io;

/**
 * The project's name for commons-lang3's StringUtils, which has every member its callers use.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
