package cn.norrovia.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The rank POST payload's encoding: Base64 of the UTF-8 text.
 */
public class EncipherUtil {
    public static String encipher(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
