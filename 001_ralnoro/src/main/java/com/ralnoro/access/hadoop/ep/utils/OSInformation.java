package com.ralnoro.access.hadoop.ep.utils;

import java.io.File;
import java.nio.ByteOrder;

/**
 * Facts about the operating system and JVM this process runs on.
 */
public class OSInformation {

    /** Byte order codes as the embedded process takes them: 1 little endian, 2 big endian. */
    public static final int LITTLE_ENDIAN = 1;
    /**
     * The embedded process reads these values, so they must not be renumbered.
     */
    public static final int BIG_ENDIAN = 2;

    private OSInformation() {
    }

    public static String getFileSeparator() {
        return File.separator;
    }

    public static String getPathSeparator() {
        return File.pathSeparator;
    }

    public static String getJavaTempDir() {
        return System.getProperty("java.io.tmpdir");
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getOsArchitecture() {
        return System.getProperty("os.arch");
    }

    /**
     * @return 1 when the hardware is little endian, 2 when it is big endian
     */
    public static int getNativeByteOrder() {
        // Java knows only these two orders, so anything not little endian is big endian.
        return ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? LITTLE_ENDIAN : BIG_ENDIAN;
    }

    public static long getCurrentProcessID() {
        // ProcessHandle requires Java 9 or later.
        return ProcessHandle.current().pid();
    }
}
