/*
 * Checks that a purchase's JSON was signed by the private key matching the embedded RSA public
 * key. verifyPurchase rejects empty input, then turns the Base64 text into an X.509 public key.
 * verify decodes the Base64 signature and runs SHA1withRSA over the data's bytes. Every failure
 * path logs and returns false, except a missing algorithm, which is rethrown unchecked.
 */
package org.garlebex.google.billing.pay;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/** we simply protect against attackers
 * trying to generate fake responses to your app's purchase requests.
 */
class Security {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Base64 text of an X.509 encoded RSA public key. It is parsed again on every verification.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjmQaoo/wOtIsYQrxHdt3HdKsuimg4yhRJfBb4SIRPMCawKhig5sshyDT3hCOQTdDJ1C12pf/I3DlZrKF8oBdIbWoWmkquamGzXnBEMJIW0zWZ+AuwZTXY/P2R67yQF0LuRQ6cyc/05n4PmxQA6SWNHkD/q753i4ejnW9YGDENt1qC5FF5WNsa3zAxwHFm2t+xzq4bL2ybp/ajGEGUqftp8DbM8rjBzrmbddKPGi+BL3LbKX5MPbNMTZjrDrNFaDM1zGjYBZJo2ySwRV8T0jNLYRxa0mNLEMcHJN3qDUkWGFKoBzJ1sVD/lyMKGytIupiCzd158qStlW3gRz7GDdWsQIDAQAB";
    private static final String TAG = "IABUtil/Security";

    public static boolean verifyPurchase(String signedData, String signature) {
        // TextUtils.isEmpty treats null as empty, so null or empty data, key or signature fails
        // before any cryptographic work.
        if ((TextUtils.isEmpty(signedData)) || (TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY))
                || (TextUtils.isEmpty(signature))) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        final String base64PublicKey = BASE_64_ENCODED_PUBLIC_KEY;
        PublicKey key = null;
        try {
            key = generatePublicKey(base64PublicKey);
        } catch (IOException e) {
            Log.e(TAG, "Error generating PublicKey from encoded key: " + e.getMessage());
            return false;
        }

        return verify(key, signedData, signature);
    }


    /**
     * Wraps a key parse error in IOException so that verifyPurchase can turn it into false. An
     * unavailable RSA key factory is rethrown as a RuntimeException.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey , Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {

            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {

            String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            throw new IOException(msg);
        }
    }


    /**
     * Returns a boxed Boolean that verifyPurchase unboxes into its result. It is never null,
     * because every path returns true or false or throws.
     */
    private static Boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] decodedSignature = null;
        try {
            decodedSignature = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }

        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // String.getBytes uses the default charset, which is UTF-8 on Android. These bytes
            // must be exactly the ones that were signed.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(decodedSignature)) {
                Log.w(TAG, "Signature verification failed...");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.e(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e(TAG, "Signature exception.");
        }
        return false;
    }
}
