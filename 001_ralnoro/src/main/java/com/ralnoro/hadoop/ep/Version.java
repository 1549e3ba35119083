package com.ralnoro.hadoop.ep;

import com.ralnoro.access.hadoop.ep.client.InputParms;
import com.ralnoro.spark.ep.SparkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/** Determine the version of SAS/EP being used based on information
 * in the MANIFEST file.  If the configuration gives a version,
 * that one is used instead.
 */

public class Version {
    
    private static final Logger logger = Logger.getLogger(Version.class);
    
    public static int     SAS_EP_LOCAL_VERSION;
    public static String  SAS_EP_LOCAL_VERSION_IMPLEMENTATION;
    public static String  SAS_EP_LOCAL_VERSION_IMPLEMENTATION_TITLE;
    
    static {
        getVersionFromManifest();
        logger.info("SAS/EP implementation title:[" + SAS_EP_LOCAL_VERSION_IMPLEMENTATION_TITLE + "] Version:[" + SAS_EP_LOCAL_VERSION_IMPLEMENTATION + "]");
    }

    private Version() {}

    /** Parse version string (e.g., 2.6-2 => 26000)
     */

    private static int parseVersion(String serverImplementation) {
        // Both '.' and '-' separate the parts, and only the first two are used. For example,
        // "2.6-2" gives 2*10000 + 6*1000 = 26000. A minor number of 10 or more would overlap the
        // next major.
        String[] versionParts = serverImplementation.split("[.-]");
        // Throws on null, non-numeric or single-part strings.
        int major = Integer.parseInt(versionParts[0]) * 10000;
        int minor = Integer.parseInt(versionParts[1]) * 1000;
        return major + minor;
    }

    /** Extract version of SAS/EP from the package or the MANIFEST of the jarfile
     *
     */

    private static void getVersionFromManifest() {
        String sasepJar = SparkUtils.getJARPathForClass(Version.class);
        logger.info("SAS/EP JAR file: " + sasepJar);
        Package myPackage = Version.class.getPackage();
        // The manifest is read directly only when no Package object is available.
        if (myPackage != null) {
            SAS_EP_LOCAL_VERSION_IMPLEMENTATION_TITLE = myPackage.getImplementationTitle();
            SAS_EP_LOCAL_VERSION_IMPLEMENTATION = myPackage.getImplementationVersion();
        } else {
            // Asserts run only when the JVM enables them.
            assert sasepJar != null;
            try (FileInputStream fis = new FileInputStream(new File(sasepJar));
                 JarInputStream jarStream = new JarInputStream(fis)) {
                Manifest manifest = jarStream.getManifest();
                Attributes attr = manifest.getMainAttributes();
                SAS_EP_LOCAL_VERSION_IMPLEMENTATION_TITLE = attr.getValue("Implementation-Title");
                SAS_EP_LOCAL_VERSION_IMPLEMENTATION = attr.getValue("Implementation-Version");
            } catch (IOException e) {
                // If the JAR cannot be read, the version fields keep their defaults: 0 and null.
                logger.error("Exception occurred", e);
            }
        }
        // If the manifest has no implementation version, the version number keeps its default of 0.
        if (SAS_EP_LOCAL_VERSION_IMPLEMENTATION != null)
            SAS_EP_LOCAL_VERSION = parseVersion(SAS_EP_LOCAL_VERSION_IMPLEMENTATION);
    }

    /** Use the current version, unless the configuration contains a custom one
     *
     * @param config Hadoop configuration object
     * @return Version number of new EP
     */

    public static int getEPVersion(Configuration config) {
        String serverImplementation = config.get(InputParms.SAS_EP_VERSION_IMPLEMENTATION.getConfigParm(),
                "").trim();
        // An explicit implementation string wins; otherwise the major number alone is scaled as
        // parseVersion scales it, e.g. 3 becomes 30000.
        if (serverImplementation.length() > 0)
            return parseVersion(serverImplementation);
        else
            return config.getInt(InputParms.SAS_EP_VERSION_MAJOR.getConfigParm(),0) * 10000;
    }
}
