package org.syrorio.irp.irplib.util;

import java.nio.charset.StandardCharsets;

/** Stand-in for the maker's IRP encoder: UTF-8 strings. */
public class EncoderUtils {
    public static byte[] encodeString(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static String decodeString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
