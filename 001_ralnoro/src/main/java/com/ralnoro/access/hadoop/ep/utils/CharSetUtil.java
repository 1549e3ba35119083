package com.ralnoro.access.hadoop.ep.utils;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

/**
 * Maps between the character encoding identifiers (CEI) of the embedded process and Java
 * character sets. The identifiers are defined by the native engine; the table holds those the
 * Java side names (20, UTF-8, is the default session encoding of TaskContext and MetadataHelper).
 */
public class CharSetUtil {

    /** The CEI of UTF-8, also the default session encoding. */
    public static final int CEI_UTF8 = 20;

    /**
     * One immutable entry. Every other charset falls back to the defaults below.
     */
    private static final Map<Integer, Charset> CHARSETS = Collections.singletonMap(CEI_UTF8, StandardCharsets.UTF_8);

    private CharSetUtil() {
    }

    /**
     * @param javaEncoding a Java character set name or alias
     * @return the CEI of that character set, or the default session encoding when the table has
     *         no identifier for it
     */
    public static int getNativeEncoding(String javaEncoding) {
        // Aliases resolve to the same Charset, so "utf8" also gives 20. An unknown name throws,
        // and so does null.
        Charset charset = Charset.forName(javaEncoding);
        for (Map.Entry<Integer, Charset> entry : CHARSETS.entrySet()) {
            if (entry.getValue().equals(charset)) {
                return entry.getKey();
            }
        }
        // Any charset missing from the table, ISO-8859-1 for example, also gives 20.
        return CEI_UTF8;
    }

    /**
     * @param nativeEncoding a CEI
     * @return the name of the Java character set that decodes text in that encoding; the JVM
     *         default for an identifier the table does not hold
     */
    public static String getJavaCharacterSet(int nativeEncoding) {
        // An identifier the table lacks gives the platform default charset, which differs between
        // JVMs.
        return CHARSETS.getOrDefault(nativeEncoding, Charset.defaultCharset()).name();
    }
}
