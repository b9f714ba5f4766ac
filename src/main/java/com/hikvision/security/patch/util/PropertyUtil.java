/*
 * Encrypts database connection settings and other chosen values inside .properties and XML files,
 * using HexConvertUtil both to produce encrypted values and to recognize ones already encrypted.
 * replaceProperties and replaceCommonProperties copy a file line by line to a timestamped
 * temporary file, encrypting recognized URL, user and password entries, and swap it over the
 * original only when the copy finished. replaceSecurityProperties and replaceSecurityXml take a
 * SecurityProperty naming a relative file and the keys or XPath expressions to encrypt, resolve it
 * against a root directory, skip values already reported as encrypted, and write the file back.
 * saveProperties stores one encrypted key into a properties file, by default one under the web
 * application's classes directory, computed once in the static initializer. isEnable decides from
 * a mode string whether a feature is on for a listener or non-listener caller.
 */
package com.hikvision.security.patch.util;

import com.hikvision.security.patch.context.SecurityProperty;
import com.hikvision.security.patch.io.XMLUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class is replacing some specific files, e.g. replace keys which encryption
 * configured in a certain file as their encrypted value.<br>
 */
public class PropertyUtil {

    private static final Logger log =
        LoggerFactory.getLogger(PropertyUtil.class);

    /** Values shorter than this are treated as not yet encrypted */
    private static final int AES_LENGTH = 32;

    /** jdbc driver url key */
    public static final String KEY_URL = "jdbc.connection.url";

    /** jdbc driver user key */
    public static final String KEY_USER = "jdbc.connection.username";

    /** jdbc driver password key */
    public static final String KEY_PASSWD = "jdbc.connection.password";

    /**
     * These eighteen keys, together with KEY_URL, KEY_USER and KEY_PASSWD, are matched by
     * substring in replaceCommonPropertiesFile; each family has a URL, a user and a password key,
     * checked in that order.
     */
    private static final String HIBERNATE_URL_KEY="hibernate.connection.url";

    private static final String HIBERNATE_USER_KEY="hibernate.connection.username";

    private static final String HIBERNATE_PASSWD_KEY="hibernate.connection.password";

    private static final String JDBC_JDBCURL_KEY="jdbc.jdbcUrl";

    private static final String JDBC_USER_KEY="jdbc.user";

    private static final String JDBC_PASSWD_KEY="jdbc.password";

    private static final String MYSQL_URL_KEY="mysql.url";

    private static final String MYSQL_USER_KEY="mysql.username";

    private static final String MYSQL_PASSWD_KEY="mysql.password";

    private static final String ORACLE_URL_KEY="oracle.url";

    private static final String ORACLE_USER_KEY="oracle.username";

    private static final String ORACLE_PASSWD_KEY="oracle.password";

    private static final String MYSQL_PROXOOL_URL_KEY="mysql_proxool.driverUrl";

    private static final String MYSQL_PROXOOL_USER_KEY="mysql_proxool.user";

    private static final String MYSQL_PROXOOL_PASSWD_KEY="mysql_proxool.password";

    private static final String SQLSERVER_URL_KEY="sqlServer.url";

    private static final String SQLSERVER_USER_KEY="sqlServer.username";

    private static final String SQLSERVER_PASSWD_KEY="sqlServer.password";

    /**
     * connection message file name in WEB-INF/classes/jdbc5250.properties
     */
    public static String FILE_NAME_8700_5250 = "jdbc5250.properties";

    private static final Pattern pattern = Pattern
        .compile("^((.*?))(=)(.*?)");

    /**
     * Base directory ending in '/', computed once below; the two-argument saveProperties call
     * appends FILE_NAME_8700_5250 to it directly.
     */
    private static final String WEB_BASE_PATH;

    static {
        // Starts from the code source location of the IOUtils class, such as a jar or classes
        // directory, given in URL-encoded form.
        String path =
            IOUtils.class.getProtectionDomain().getCodeSource()
                .getLocation().getFile();
        if (path != null) {
            if (path.indexOf("WEB-INF") >= 0) {
                // Cuts everything from WEB-INF onward and points at the classes directory, e.g.
                // /opt/app/WEB-INF/lib/x.jar becomes /opt/app/WEB-INF/classes/; a path without
                // WEB-INF keeps the code source location.
                path =
                    path.substring(0, path.indexOf("WEB-INF"))
                        + "WEB-INF/classes/";
            }
        }
        try {
            // Location paths are URL-encoded, so a space appears as %20 and must be decoded before
            // File can use it; if UTF-8 is unsupported the encoded path is kept.
            path = URLDecoder.decode(path, "utf-8");
        } catch (UnsupportedEncodingException e) {
            log.error("init rootPath failed.", e);
        }
        // Guarantees the trailing separator, so file names can be appended by plain concatenation.
        if (!path.endsWith("/")) {
            path = path + "/";
        }
        WEB_BASE_PATH = path;

        log.info(String.format("init rootPath:[%s]", WEB_BASE_PATH));

    }

    /**
     * 把parameterName和parameterValue的值记录到文件jdbc5250.properties中，这个文件在WEB应用的目录WEB-INF/classes下
     * 
     * @param parameterName 属性名
     * @param parameterValue 属性值
     */
    public static void saveProperties(String parameterName,
        String parameterValue) {
        // Delegates with the default file under WEB_BASE_PATH; the value is encrypted in the
        // three-argument overload, not here.
        saveProperties(WEB_BASE_PATH + FILE_NAME_8700_5250, parameterName,
            parameterValue);
    }

    /**
     * 把parameterName和parameterValue的值记录到文件filePath中
     * 
     * @param filePath jdbc5250.properties文件路径
     * @param parameterName 属性名
     * @param parameterValue 属性值
     */
    public static void saveProperties(String filePath,
        String parameterName, String parameterValue) {
        Properties props = new Properties();

        // 检查文件是否存在
        File file = new File(filePath);
        // A missing file is created empty so there is something to load; if creation fails,
        // opening it below throws and the failure is only logged.
        if (!file.exists()) {
            log.info(String.format("file[name=%s] doesn't exist.",
                filePath));
            // 创建文件
            try {
                file.createNewFile();
            } catch (IOException e) {
                log.warn("saveProperties failed.", e);
            }
        }
        // Handles start null so the finally block can close whichever ones were opened before a
        // failure.
        InputStream is = null;
        Reader reader = null;
        Writer writer = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(filePath);
            reader = new InputStreamReader(is, "utf-8");
            // The whole file must be loaded before it is opened for output below, because opening a
            // FileOutputStream truncates it.
            props.load(reader);
            os = new FileOutputStream(filePath);
            writer = new OutputStreamWriter(os, "utf-8");
            // Only the given key is encrypted; every other entry is written back with its loaded
            // value, and an existing key is overwritten rather than duplicated.
            props.setProperty(parameterName, HexConvertUtil.getInstance().encryptValue(parameterValue));
            // The key name becomes the header comment of the stored file; Properties.store does
            // not keep earlier comments or entry order.
            props.store(writer, parameterName);
        } catch (Exception e) {
            // Any failure, including one from encryption, is only logged and callers get no
            // signal.
            log.warn("saveProperties failed.", e);
        } finally {
            IOUtils.closeQuiet(reader);
            IOUtils.closeQuiet(is);
            IOUtils.closeQuiet(writer);
            IOUtils.closeQuiet(os);
        }

    }

    /**
     * Rewrites a key/value text file line by line, splitting each line at the first occurrence of
     * splitter. Lines whose key contains one of the known URL, user or password keys get their
     * value encrypted, and other lines are copied. Output goes to a temporary file that replaces
     * the original only after the whole input was copied.
     */
    private static void replaceCommonPropertiesFile(String filePath,
        char splitter) {
        // 检查文件是否存在
        File file = new File(filePath);
        // As in saveProperties, a missing file is created, so an empty input yields an empty
        // rewritten file rather than an open failure.
        if (!file.exists()) {
            // 创建文件
            try {
                file.createNewFile();
            } catch (IOException e) {
                log.error("$$replaceCommonProperties failed.", e);
            }
        }

        InputStream is = null;
        Reader reader = null;
        BufferedReader br = null;
        Writer writer = null;
        OutputStream os = null;
        BufferedWriter bw = null;
        // The temporary file sits next to the original, named as the original path followed by the
        // current millisecond count, so the final rename stays within one directory.
        String tempPath = filePath + System.currentTimeMillis();
        // Set only after every line was written; it decides below whether the original is replaced
        // or the temporary file discarded.
        boolean copied = false;
        try {
            is = new FileInputStream(filePath);
            reader = new InputStreamReader(is, "utf-8");
            br = new BufferedReader(reader);
            os = new FileOutputStream(tempPath);
            writer = new OutputStreamWriter(os, "utf-8");
            bw = new BufferedWriter(writer);

            String line = null;
            while ((line = br.readLine()) != null) {

                // Only the first splitter counts, so a value may itself contain the splitter, e.g.
                // a URL with '=' in its query string.
                int index = line.indexOf(splitter);
                // Lines without the splitter, or starting with it, are left out of the output
                // instead of being copied; with '=' this includes blank lines and comment lines
                // without '='.
                if (index < 1) {
                    continue;
                }

                // The key is not trimmed but the value is: with splitter ' ', the line 'jdbc.user
                // secret' gives key 'jdbc.user' and value 'secret', and the rewritten line has a
                // single space.
                String key = line.substring(0, index);
                String value = line.substring(index + 1).trim();

                if (key.contains(KEY_URL) && (value.indexOf('/') >= 0
                    || value.indexOf(':') >= 0)) {
                    bw.write(key
                        + splitter
                        + HexConvertUtil.getInstance().encryptValue(value.replaceAll(
                            "\\\\", "")));
                } else if (key.contains(KEY_USER)
                    && value.length() < AES_LENGTH) {
                    // In this and every user or password branch, values of AES_LENGTH characters
                    // or more are treated as already encrypted and copied unchanged: a 6-character
                    // password is encrypted, a 32-character one is not.
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(KEY_PASSWD)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(HIBERNATE_URL_KEY) && (value.indexOf('/') >= 0
                    || value.indexOf(':') >= 0)) {
                    bw.write(key
                        + splitter
                        + HexConvertUtil.getInstance().encryptValue(value.replaceAll(
                            "\\\\", "")));
                } else if (key.contains(HIBERNATE_USER_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(HIBERNATE_PASSWD_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(JDBC_JDBCURL_KEY) && (value.indexOf('/') >= 0
                    || value.indexOf(':') >= 0)) {
                    bw.write(key
                        + splitter
                        + HexConvertUtil.getInstance().encryptValue(value.replaceAll(
                            "\\\\", "")));
                } else if (key.contains(JDBC_USER_KEY)
                        && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(JDBC_PASSWD_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(MYSQL_URL_KEY) && (value.indexOf('/') >= 0
                    || value.indexOf(':') >= 0)) {
                    bw.write(key
                        + splitter
                        + HexConvertUtil.getInstance().encryptValue(value.replaceAll(
                            "\\\\", "")));
                } else if (key.contains(MYSQL_USER_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(MYSQL_PASSWD_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(ORACLE_URL_KEY) && (value.indexOf('/') >= 0
                    || value.indexOf(':') >= 0)) {
                    bw.write(key
                        + splitter
                        + HexConvertUtil.getInstance().encryptValue(value.replaceAll(
                            "\\\\", "")));
                } else if (key.contains(ORACLE_USER_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(ORACLE_PASSWD_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(MYSQL_PROXOOL_URL_KEY) && (value.indexOf('/') >= 0
                    || value.indexOf(':') >= 0)) {
                    bw.write(key
                        + splitter
                        + HexConvertUtil.getInstance().encryptValue(value.replaceAll(
                            "\\\\", "")));
                } else if (key.contains(MYSQL_PROXOOL_USER_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(MYSQL_PROXOOL_PASSWD_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(SQLSERVER_URL_KEY) && (value.indexOf('/') >= 0
                    || value.indexOf(':') >= 0)) {
                    bw.write(key
                        + splitter
                        + HexConvertUtil.getInstance().encryptValue(value.replaceAll(
                            "\\\\", "")));
                } else if (key.contains(SQLSERVER_USER_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else if (key.contains(SQLSERVER_PASSWD_KEY)
                    && value.length() < AES_LENGTH) {
                    bw.write(key + splitter + HexConvertUtil.getInstance().encryptValue(value));
                } else {
                    // Unmatched lines are written exactly as read, including untrimmed whitespace.
                    bw.write(line);
                }
                // Line endings are rewritten with the platform separator that newLine uses,
                // whatever the input used.
                bw.newLine();
            }
            log.info(String.format("replaceProperties[%s] finish.",
                filePath));
            // Reached only after the last line was written; an exception from reading, writing or
            // encrypting any line skips this, so the original file stays untouched.
            copied = true;
        } catch (Exception e) {
            log.error("replaceProperties failed, because of:", e);
        } finally {
            IOUtils.closeQuiet(br);
            IOUtils.closeQuiet(reader);
            IOUtils.closeQuiet(is);
            IOUtils.closeQuiet(bw);
            IOUtils.closeQuiet(writer);
            IOUtils.closeQuiet(os);
        }

        // 复制失败时保留原始文件，丢弃不完整的临时文件
        if (!copied) {
            new File(tempPath).delete();
            return;
        }
        // 删除原始文件
        file.delete();
        // 重命名新生成的文件
        new File(tempPath).renameTo(file);
    }

    /**
     * 将properties配置文件中需要加密的key对应的值加密
     * 
     * @param securityInfo 配置文件相对路径及需要加密的key集合
     * @param targetFile 配置文件所在的根目录
     */
    public static void replaceSecurityProperties(SecurityProperty securityInfo, File targetFile) {
        // Resolves securityInfo.getFilePath() against targetFile, encrypts the values of keys
        // listed in getEncryptKeys that are present and not yet encrypted, and rewrites the whole
        // file. A null targetFile or a missing file ends the call with a warning, and a load
        // failure returns before anything is written.
        if (targetFile == null) {
            log.warn("Param targetFile is null, do not exec $$$$replaceSecurityProperties()!");
            return;
        }

        File absFile = new File(targetFile, securityInfo.getFilePath());

      //检查配置文件存在性
        if (!absFile.exists()) {
            log.warn("The SecurityProperty file {} is not exist!", absFile.getAbsolutePath());
            return;
        }

        String filePath = absFile.getAbsolutePath();

        log.info(String.format("$$replaceSecurityProperties[path=%s] start...", filePath));

        //加载文件配置信息
        Properties prop = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            // Properties.load from a byte stream reads ISO-8859-1 with unicode escapes, unlike
            // saveProperties, which reads UTF-8 through a Reader.
            prop.load(fis);
        } catch (Exception e) {
            log.error(String.format("$$loadSecurityProperties[path=%s] failed, because of:",
                    absFile.getAbsolutePath()), e);
            // 加载失败时不写回，原文件保持不变
            return;
        } finally {
            IOUtils.closeQuiet(fis);
        }

        //直接在已加载的属性中替换已有key的值，不增加新的key
        for (Object key : prop.keySet()) {
            // Keys are compared by exact name, unlike the substring matching in
            // replaceCommonPropertiesFile.
            if (securityInfo.getEncryptKeys().contains(key.toString())) {
                String value = prop.getProperty(key.toString());
                // Values that HexConvertUtil.isEncrypted reports as encrypted are skipped.
                if (canExecSecurity(value)) {
                    // Replacing the value of an existing key is not a structural change, so
                    // calling setProperty while iterating keySet does not disturb the iteration.
                    prop.setProperty(key.toString(), HexConvertUtil.getInstance().encryptValue(value));
                }
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(filePath);
            // The file is rewritten even when no value changed; Properties.store writes every
            // entry under the header 'update' plus a timestamp line, and original comments and
            // line order are not kept.
            prop.store(fos, "update");
        } catch (Exception e) {
            log.error(String.format("$$storeSecurityProperties[path=%s] failed, because of:",
                absFile.getAbsolutePath()), e);
        } finally {
            IOUtils.closeQuiet(fos);
        }
        log.info(String.format("$$replaceProperties[path=%s] completed.", filePath));

    }

    private static void replacePropertiesKey(Set<String> keys, File targetFile) {
    }

    /**
     * 加密xml文件中指定的key
     * 
     * @param securityInfo xml文件相对路径及需要加密节点的xpath集合
     * @param targetFile xml文件所在的根目录
     * @throws SAXException
     * @throws IOException
     */
    public static void replaceSecurityXml(SecurityProperty securityInfo, File targetFile)
            throws IOException, SAXException {

        // Resolves the XML file the same way as replaceSecurityProperties, treats each entry of
        // getEncryptKeys as an XPath expression, encrypts the matched node values not yet
        // encrypted, and saves the document. Failures for one expression or one node are logged
        // and skipped, and the document is still saved.
        if (targetFile == null) {
            log.warn("Param targetFile is null, do not exec $$replaceSecurityXml()!");
            return;
        }

        log.info(String.format("$$replaceSecurityXml[path=%s] start...", securityInfo.getFilePath()));

        File xmlFile = new File(targetFile, securityInfo.getFilePath());

        //加载文档树
        Document doc = XMLUtils.loadDocument(xmlFile, true);
        // A null document ends the call before any write, leaving the file as it was.
        if(doc == null){
            log.error(String.format("$$replaceSecurityXml can't find xmlDocment when the [path = %s].",
                    xmlFile.getAbsolutePath()));
            return;
        }

        for (String encryptKey : securityInfo.getEncryptKeys()) {

            XPath xpath = XPathFactory.newInstance().newXPath();
            NodeList nodeList = null;
            try {
                // Each expression is evaluated against the whole document and must select nodes;
                // one that does not compile or cannot yield a node set makes evaluate throw, and
                // that key is skipped.
                nodeList = (NodeList) xpath.evaluate(encryptKey, doc, XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                log.warn(String.format("$$replaceSecurityXml configure[xmlFileName=%s] "
                        + "can not get XmlNode[xpath=%s]",
                        xmlFile.getAbsolutePath(), encryptKey));
                e.printStackTrace();
                continue;
            }

            if (nodeList != null) {
                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node node = nodeList.item(i);
                    // An expression containing text() after its first character selects text
                    // nodes, whose content is replaced through setTextContent, e.g.
                    // /config/db/password/text(); any other, such as /config/db/@password, goes
                    // through getNodeValue and setNodeValue, which for an attribute is its value.
                    // An expression starting with text() takes the second path.
                    if (encryptKey.indexOf("text()") > 0) {
                        if (canExecSecurity(node.getTextContent())) {
                            // A node whose encryption throws keeps its old value, and the
                            // remaining nodes and keys are still processed.
                            try {
                                node.setTextContent(HexConvertUtil.getInstance().encryptValue(node.getTextContent()));
                            }catch (Exception e) {
                                log.warn("加密失败", e);
                            }
                        }
                    } else {
                        if (canExecSecurity(node.getNodeValue())) {
                            try {
                                node.setNodeValue(HexConvertUtil.getInstance().encryptValue(node.getNodeValue()));
                            }catch (Exception e) {
                                log.warn("加密失败", e);
                            }
                        }
                    }
                }
            }
        }

        try {
            // Saved even when nothing matched or changed; only an IOException from writing is
            // caught here.
            XMLUtils.saveDocument(doc, xmlFile);
            log.info(String.format("$$replaceSecurityXml[path=%s] completed.", securityInfo.getFilePath()));
        } catch (IOException e) {
            log.error(
                    String.format("$$replaceSecurityXml write xml file [path=%s] error:", xmlFile.getAbsolutePath()),
                    e);
        }

    }

    /**
     * Space-separated variant: each line splits at its first space, e.g. 'jdbc.connection.password
     * 123456' encrypts 123456.
     */
    public static void replaceCommonProperties(String filePath) {
        log.info(String.format("replaceCommonProperties[path=%s]...", filePath));
        replaceCommonPropertiesFile(filePath, ' ');
        log.info("replaceCommonProperties finish.");
    }

    public static void replaceProperties(String filePath) {
        log.info(String.format("replaceProperties[path=%s]...",
            filePath));
        replaceCommonPropertiesFile(filePath, '=');
        log.info("replaceProperties finish.");
    }

    /**
     * Inverse of isEncrypted; true means the value should still be encrypted.
     */
    public static boolean canExecSecurity(String content){
        return !isEncrypted(content);
    }

    /**
     * 判断是不是已经加密
     * @return true:是; false:不是
     */
    public static boolean isEncrypted(String content) {

        // Recognition is delegated entirely to HexConvertUtil, so what counts as encrypted is
        // decided there.
        return HexConvertUtil.isEncrypted(content);
    }

    /**
     * 判断是否启用
     *
     * @param enable 启用方式
     * @param def 为空时默认使用的值
     * @return
     */
    public static boolean isEnable(String enable, boolean isListener, String def) {

        // An empty mode falls back to def; e.g. enable null with def 'all' returns true.
        if (StringUtils.isEmpty(enable)) {
            enable = def;
        }

        // 'all', in any letter case, enables both listener and non-listener callers.
        if ("all".equalsIgnoreCase(enable)) {
            return true;
        }

        // Otherwise 'embedded' enables only listener callers and any other value only non-listener
        // ones: ('embedded', true) and ('x', false) return true, while ('embedded', false) and
        // ('x', true) return false.
        return isListener == ("embedded".equalsIgnoreCase(enable));
    }


}
