/*
 * Copies a native library bundled as a classpath resource onto disk, under a folder chosen for the
 * running platform. The static initializer reads the isCover flag from /IIIDllList.properties
 * through getDllOrSoList. initRelativePath picks the resource folder from JVM bitness, OS name and
 * CPU/distribution. copyFileFromJar then copies one library from that folder, overwriting an
 * existing file only when isCover is true.
 */
package com.hikvision.hik.crypt.util;

import com.hikvision.bamboo.common.adapter.CpuArch;
import com.hikvision.bamboo.common.adapter.CpuArchUtil;
import com.hikvision.bamboo.common.adapter.LinuxOsID;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IIIUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(IIIUtil.class);

    /**
     * Overwrite flag shared by every copyFileFromJar call; it becomes false only when the
     * properties value parses to an integer other than 1.
     */
    private static boolean isCover = true;

    static {
        try {
            Map<String, String[]> dllsoMap = getDllOrSoList("/IIIDllList.properties");
            if (dllsoMap == null || dllsoMap.get("isCover") == null || dllsoMap.get("isCover").length == 0) {
                isCover = true;
            } else {
                // Only the first comma-separated element counts, so "1,0" gives true and "0" gives
                // false.
                isCover = Integer.parseInt(dllsoMap.get("isCover")[0]) == 1;
            }
        } catch (Exception e) {
            // A non-numeric value such as "yes" makes parseInt throw, which lands here and keeps
            // overwriting on.
            isCover = true;
        }
    }

    /**
     * Loads a classpath properties resource into a map of key to comma-split values; returns null
     * instead of throwing when reading fails.
     */
    public static Map<String, String[]> getDllOrSoList(String filePath) {
        Map<String, String[]> dllsoMap = new HashMap<>();
        InputStream inputStream = null;
        InputStream in = null;
        try {
            Properties prop = new Properties();
            inputStream = IIIUtil.class.getResourceAsStream(filePath);
            in = new BufferedInputStream(inputStream);
            prop.load(in);
            Iterator<String> it = prop.stringPropertyNames().iterator();
            while (it.hasNext()) {
                String key = it.next();
                // "a,b" becomes ["a","b"]; trailing empty pieces are dropped by split.
                dllsoMap.put(key, prop.getProperty(key).split(","));
            }
        } catch (Exception e) {
            LOGGER.warn("- get url.Properties err", e);
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return dllsoMap;
    }

    /**
     * 基于操作系统位数和类型确定库文件的相对路径
     */
    public static String initRelativePath() {
        Properties props = System.getProperties();
        String strSystemBits = String.valueOf(props.get("sun.arch.data.model"));
        // Only "32" selects x86; any other value, including the text "null" from an absent
        // property, selects x64.
        String relativePath = strSystemBits.equals("32") ? "iii/dll/x86" : "iii/dll/x64";
        if (props.getProperty("os.name").indexOf("Linux") != -1) {
            relativePath = strSystemBits.equals("32") ? "iii/so/foreign/x86" : "iii/so/foreign/x64";
            CpuArchUtil cpuArch = new CpuArchUtil();
            // AArch64 on CentOS replaces the bitness-based Linux folder entirely.
            if (CpuArch.AARCH64.equals(cpuArch.getCpuArch()) && LinuxOsID.CENTOS.equals(cpuArch.getLinuxOsId())) {
                relativePath = "iii/so/domestic/armHuaWei";
            }
        }
        LOGGER.info("- Load iii filePath is {}.", relativePath);
        return relativePath;
    }

    /**
     * 把动态库从jar包中拷贝到目标目录
     */
    public static void copyFileFromJar(String classpath, String relativePath, String dllName, String copyNumPath)
            throws IOException {
        // Parts are joined with no separators added, so each argument must carry its own slashes.
        String targetPath = classpath + relativePath + copyNumPath;
        File dllFile = new File(targetPath, dllName);
        InputStream in = null;
        in = IIIUtil.class.getResourceAsStream("/" + relativePath + "/" + dllName);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("- bic-iii AESUtil copyFileFromJar in:" + in);
        }
        // A missing resource leaves the target untouched and raises nothing.
        if (in != null) {
            if (dllFile.exists()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("- file has exite,isCover = " + isCover);
                }
                if (isCover) {
                    // If the delete fails it is only logged; the exists check below then skips the
                    // copy and the old file stays.
                    boolean result = dllFile.delete();
                    if (!result) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("- bic-iii AESUtil copyFileFromJar delete dllFile failed. targetPath" + targetPath);
                        }
                    }
                } else {
                    in.close();
                    return;
                }
            }
            if (!dllFile.exists()) {
                File target = new File(targetPath);
                if (!target.exists()) {
                    boolean result = target.mkdirs();
                    if (!result) {
                        LOGGER.debug("- bic-iii AESUtil copyFileFromJar create directory failed!");
                    }
                }
                byte[] buffer = new byte[1024];
                int readed = -1;
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(dllFile));
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((readed = in.read(buffer)) > -1) {
                        out.write(buffer, 0, readed);
                    }
                    LOGGER.debug("- bic-iii AESUtil copyFileFromJar end");
                } catch (Exception e) {
                    // Copy errors are logged and not rethrown, so the caller gets no exception.
                    LOGGER.warn("- bic-iii copy dll from jar file error." + e);
                } finally {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                }
            }
            // Closes the stream on the path where the copy was skipped because the old file could
            // not be deleted.
            if (in != null) {
                in.close();
            }
        }
    }


}
