/*
 * Generates random AES keys and encrypts or decrypts with AES/CBC/PKCS5Padding. encrypt takes
 * UTF-8 text and decrypt returns raw bytes, so callers decode the result themselves. Both
 * directions build the IV from the same 16-character literal, so bytes from encrypt only decrypt
 * through this class with the same key. Every failure is logged and answered with null.
 */
package com.jd.smartcloudmobilesdk.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES对称加密算法工具类
 */

public final class AesUtil {
    /**
     * 生成本次会话的密钥
     */
    public static byte[] generateKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // 256 bits gives a 32-byte array from getEncoded.
            keyGenerator.init(256, new SecureRandom());
            SecretKey secretKey = keyGenerator.generateKey();
            return secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 使用AES加密原始数据
     * @param key
     * @param dataStr
     */
    public static byte[] encrypt(byte[] key, String dataStr) {
        try {
            // The key must be 16, 24 or 32 bytes long; any other length makes init throw, and the
            // method then returns null.
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            byte[] iv = "b70ec56326b24f39".getBytes();//使用CBC模式，需要一个向量iv
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
            // PKCS5 padding rounds up to the next 16-byte block: 5 bytes of text give 16 bytes of
            // output, and exactly 16 bytes give 32.
            byte[] encrypted = cipher.doFinal(dataStr.getBytes("UTF-8"));
            return encrypted;
        } catch (Exception e) {
            JLog.d("generateKey", "encrypt: " + e.toString());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 使用AES解密
     * @param encryptData AES加密数据
     */
    public static byte[] decrypt(byte[] key, byte[] encryptData) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            byte[] iv = "b70ec56326b24f39".getBytes();
            IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);
            byte[] original = cipher.doFinal(encryptData);
            return original;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
