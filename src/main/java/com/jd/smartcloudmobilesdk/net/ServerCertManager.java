/*
 * Pins the TLS server certificate by subject name and public key, and refreshes the pin from the
 * server. fetchServerCert sends an RSA-wrapped AES key with a SHA-256 signature. It then verifies
 * and decrypts the answer and stores the certificate's subject, its hex public key and a
 * check-enabled flag in the "server_cert" store. verifyServerCert compares a presented chain
 * against those stored values, or against built-in defaults when the store is empty. On a mismatch
 * it wipes the store, starts a new fetch and rejects the chain.
 */
package com.jd.smartcloudmobilesdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jd.smartcloudmobilesdk.init.JDSmartSDK;
import com.jd.smartcloudmobilesdk.utils.AesUtil;
import com.jd.smartcloudmobilesdk.utils.CommonUtil;
import com.jd.smartcloudmobilesdk.utils.HexUtil;
import com.jd.smartcloudmobilesdk.utils.PrefsUtil;
import com.jd.smartcloudmobilesdk.utils.Sha256Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONObject;

public final class ServerCertManager {

    private ServerCertManager() {
    }

    public static final class ServerCertHolder {
        public static ServerCertManager getInstance() {
            return INSTANCE;
        }

        private static final ServerCertManager INSTANCE = new ServerCertManager();
    }

    /**
     * Returns silently when checking has been switched off by a fetched "lower" value; by default,
     * checking is on. Only the first certificate whose subject DN string equals the pinned subject
     * is compared. If none matches, serverPublickeyHex stays null and the check fails.
     */
    final void verifyServerCert(X509Certificate[] chain) throws CertificateException {
        boolean isCheck = PrefsUtil.get(JDSmartSDK.getInstance().getContext(), "server_cert", "need_check_cert", true);
        if (!isCheck) return;

        // Public key of the first certificate whose subject matches the pinned subject
        String serverPublickeyHex = null;
        for (X509Certificate certificate : chain) {
            String serverSubjectName = certificate.getSubjectDN().getName();
            String localSubjectName = PrefsUtil.get(JDSmartSDK.getInstance().getContext(), "server_cert", "cert_subject_name", "");
            if (TextUtils.isEmpty(localSubjectName)) {
                localSubjectName = "CN=*.vendor.example,O=Example Vendor Co.\\, Ltd.,L=city,ST=state,C=CN";
            }
            if (localSubjectName.equals(serverSubjectName)) {
                byte[] serverPublickey = certificate.getPublicKey().getEncoded();
                serverPublickeyHex = HexUtil.toHexString(serverPublickey);
                break;
            }
        }

        String localPublickeyHex = PrefsUtil.get(JDSmartSDK.getInstance().getContext(), "server_cert", "cert_public_key", "");
        if (TextUtils.isEmpty(localPublickeyHex)) {
            localPublickeyHex = "30820122300D06092A864886F70D01010105000382010F003082010A0282010100D09D0F2744D0478159DC771A3BCAC2F9F45069D4862DC3AB5A8D5922D56E2482DE7515B2C6DE081F79C7D3A5791F4D1E0EA76E9A817D6DD3748C166E0A5B00587EDEA35784043F99D9F19C8BA7C2D0A9C3137D85CE515297773AF0BD3C3FF836C51280420B426DA992AB8C81E2F6102990AA36F76F6969F99290FD4DD627B9583405844FE9E4967114629CBB3D411F659FC62AE5DE2980D2E4C4867895F21EB295815D519252F5BC2C7CD160BEA0CE1B496D90FAD09C2930E0ED2C6BE346A6003128F543D47C54DE1BFDB890F797BE32862F9C32E51A88DB5751E20D55537A87A7243ABEAF5D360C96FA63691B3E61FEFAB7CA22E66A8F273229E4DFF14AEEAD0203010001";
        }
        // Line breaks are stripped from the stored value. The comparison is an exact string match,
        // so both hex strings must also use the same letter case.
        localPublickeyHex = localPublickeyHex.replaceAll("\n", "");

        // Clearing the whole store also drops need_check_cert and the stored subject, so later
        // checks use the defaults until a fetch succeeds. The new fetch runs asynchronously, so
        // this chain is still rejected.
        if (!localPublickeyHex.equals(serverPublickeyHex)) {
            Context applicationContext = JDSmartSDK.getInstance().getContext();
            if (applicationContext != null) {
                SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("server_cert", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    sharedPreferences.edit().clear().commit();
                }
            }
            fetchServerCert();
            throw new CertificateException("Certificate validation failed");
        }
    }

    /**
     * Request layout, all in hex: message is the fixed text AES-encrypted under a fresh key,
     * secret is that key RSA-encrypted with the embedded public key, and signature is the SHA-256
     * hex of messageHex followed by secretHex. If any step throws, the partly filled JSON object
     * is still sent.
     */
    public final void fetchServerCert() {
        JSONObject jsonObject = new JSONObject();
        try {
            String message = "vendorapp";
            String version = "2.0";

            String stringKey = "30820122300D06092A864886F70D01010105000382010F003082010A0282010100A583415D2C3E75F81B8A05167BB8A7DD62B3DC4353C2AB92121F1E65E826F71CCCFAB16778D4658603F5DF34CE46DA2D0B54EBAE4BDDD5731B374C9C9414C98BEC4D70C82A2E266846587644FB81E62636608985DADC50199EF6F939BECD85D3E4FAB6DFDF9DF209AA6E88985CE81734EDCB923F8CA176BAB62810E9CD919C200CF1FA825B1101AE48578A797E6BEDC750F00ACFDE6453FEC90440AD4B0AEAB49816FBD27A9486B19656620A60FAEA987ACE44FB457A37A97CE9BD30E6236633AC34880A83E832B52573D009C90E4B29DF2C8C37413A55ACA889FD925A2B1D9D1F96B9EA2B3D1EA49923412D4209D1031BF8E5539E75DD7DA2AFD2EE10D9EA9D0203010001";
            byte[] publickey = HexUtil.fromHexString(stringKey);

            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publickey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey pubKey = keyFactory.generatePublic(x509EncodedKeySpec);

            // A new AES key is made on every call; only its RSA-encrypted form is put in the
            // request.
            byte[] aesKey = AesUtil.generateKey();
            byte[] encryptMSG = AesUtil.encrypt(aesKey, message);
            String messageHex = HexUtil.toHexString(encryptMSG);

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);

            byte[] encryptKey = cipher.doFinal(aesKey);
            String secretHex = HexUtil.toHexString(encryptKey);

            String signStr = messageHex + secretHex;
            String certificateSignature = Sha256Util.sha256Hex(signStr);

            jsonObject.put("version", version);
            jsonObject.put("message", messageHex);
            jsonObject.put("secret", secretHex);
            jsonObject.put("signature", certificateSignature);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String domain = "api.vendor.example";

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("domain", domain);
        params.put("json", jsonObject.toString());
        HttpApi.getWithParams(false, "https://api.vendor.example/c/service/getLastCertificateByDomainV2", params, new ResponseCallback() {
            @Override
            public void onSuccess(String responseInfo) {
                // Responses that CommonUtil.isSuccess rejects, and network failures, leave the
                // stored pin untouched.
                if (!CommonUtil.isSuccess(responseInfo)) {
                    return;
                }

                try {
                    JSONObject result = new JSONObject(responseInfo);
                    JSONObject jsonObject = result.optJSONObject("result");
                    String version = jsonObject.optString("version");
                    String secretHex = jsonObject.optString("secret");
                    String certificateSignature = jsonObject.optString("signature");
                    String certificateContentHex = jsonObject.optString("certificate");
                    String lowerHex = jsonObject.optString("lower");
                    // The response signature covers secret followed by certificate; the "lower"
                    // field is not part of it. On a mismatch, nothing is stored.
                    String signStr = secretHex + certificateContentHex;
                    String certificateSignatureLocal = Sha256Util.sha256Hex(signStr);

                    if (!certificateSignature.equals(certificateSignatureLocal)) return;

                    String stringKey = "30820122300D06092A864886F70D01010105000382010F003082010A0282010100A583415D2C3E75F81B8A05167BB8A7DD62B3DC4353C2AB92121F1E65E826F71CCCFAB16778D4658603F5DF34CE46DA2D0B54EBAE4BDDD5731B374C9C9414C98BEC4D70C82A2E266846587644FB81E62636608985DADC50199EF6F939BECD85D3E4FAB6DFDF9DF209AA6E88985CE81734EDCB923F8CA176BAB62810E9CD919C200CF1FA825B1101AE48578A797E6BEDC750F00ACFDE6453FEC90440AD4B0AEAB49816FBD27A9486B19656620A60FAEA987ACE44FB457A37A97CE9BD30E6236633AC34880A83E832B52573D009C90E4B29DF2C8C37413A55ACA889FD925A2B1D9D1F96B9EA2B3D1EA49923412D4209D1031BF8E5539E75DD7DA2AFD2EE10D9EA9D0203010001";
                    byte[] publickey = HexUtil.fromHexString(stringKey);
                    X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publickey);
                    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                    PublicKey pubKey = keyFactory.generatePublic(x509EncodedKeySpec);

                    byte[] encryptKey = HexUtil.fromHexString(secretHex);

                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    // Decrypting with the public key recovers data produced with the matching
                    // private key, which ties the response's AES key to the embedded key.
                    cipher.init(Cipher.DECRYPT_MODE, pubKey);

                    byte[] aesKey = cipher.doFinal(encryptKey);

                    byte[] decodeData = HexUtil.fromHexString(certificateContentHex);
                    byte[] certificateContentDecoded = AesUtil.decrypt(aesKey, decodeData);

                    byte[] lowerData = HexUtil.fromHexString(lowerHex);
                    byte[] lowerDecoded = AesUtil.decrypt(aesKey, lowerData);
                    // Only the exact text "1" keeps checking on; any other decrypted value turns
                    // it off. The flag is saved before the certificate is parsed, so it is kept
                    // even if parsing fails.
                    if (lowerDecoded != null) {
                        String isCheckValue = new String(lowerDecoded);
                        boolean isCheck = "1".equals(isCheckValue);
                        PrefsUtil.put(JDSmartSDK.getInstance().getContext(), "server_cert", "need_check_cert", isCheck);
                    }

                    InputStream inputStream = new ByteArrayInputStream(certificateContentDecoded);

                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(inputStream);

                    // Subject and public key are stored in the same form verifyServerCert
                    // computes: getSubjectDN().getName(), and the hex of the public key's
                    // getEncoded() bytes.
                    String subjectName = x509Cert.getSubjectDN().getName();
                    PrefsUtil.put(JDSmartSDK.getInstance().getContext(), "server_cert", "cert_subject_name", subjectName);
                    byte[] publickeybyte = x509Cert.getPublicKey().getEncoded();
                    String publickeyHex = HexUtil.toHexString(publickeybyte);

                    PrefsUtil.put(JDSmartSDK.getInstance().getContext(), "server_cert", "cert_public_key", publickeyHex);

                    // The stream is closed only on the success path; an exception earlier in the
                    // block skips this line.
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String responseInfo) {

            }
        });
    }

}
