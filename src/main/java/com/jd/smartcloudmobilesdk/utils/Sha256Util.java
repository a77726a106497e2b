/*
 * Hashes with SHA-256 the bytes decoded from a hex string, not its characters, and returns the
 * digest as uppercase hex; any failure, including empty input, yields an empty string.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.security.MessageDigest;

public final class Sha256Util {

    public static String sha256Hex(String content) {
        String res = "";
        byte[] buf;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            buf = HexUtil.fromHexString(content);
            digest.update(buf);
            res = HexUtil.toHexString(digest.digest());
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }
}
