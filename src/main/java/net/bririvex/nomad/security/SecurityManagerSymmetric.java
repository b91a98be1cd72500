/*
 * Encrypts and decrypts strings with an AES key held in the Android Keystore, one key per alias,
 * generated on first use. The SecurityManager methods forward straight to the Encryption methods.
 * Those build a new cipher on each call, load or generate the key, and use the caller's Base64 IV
 * with a 128-bit GCM tag. Ciphertext travels as a hex string. clear deletes the alias, so the next
 * call generates a fresh key and older ciphertext for that alias no longer decrypts.
 */
package net.bririvex.nomad.security;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

class SecurityManagerSymmetric implements SecurityManager, Encryption {

    /**
     * Provider name for both KeyStore and KeyGenerator, so generated keys live in the Android
     * Keystore.
     */
    private static final String AndroidKeyStore = "AndroidKeyStore";

    @Override
    public String getEncryptedValue(String alias, String clearValue, String iv) throws GeneralSecurityException, IOException {
        return encrypt(alias, clearValue, iv);
    }

    @Override
    public String getDecryptedValue(String alias, String encryptedString, String iv) throws GeneralSecurityException, IOException {
        return decrypt(alias, encryptedString, iv);
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void clear(String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
        // The Android Keystore must be loaded before use; it takes no stream or password, hence
        // null.
        keyStore.load(null);
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private Key getSecretKey(String alias) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
        keyStore.load(null);
        // A key is generated only when the alias is absent, so repeated calls reuse one key; the
        // spec limits it to GCM without padding, for encryption and decryption.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);

            keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    // the IV is supplied by the caller
                    .setRandomizedEncryptionRequired(false)
                    .build());
            return keyGenerator.generateKey();

        } else {

            // Android Keystore entries have no password, so null is passed.
            return keyStore.getKey(alias, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public String encrypt(String elementId, String value, String iv) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(transformation());
        // The IV string is Base64-decoded first; malformed Base64 makes Base64.decode throw
        // IllegalArgumentException.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(elementId), new GCMParameterSpec(128, getBytesFromString(iv)));
        byte[] encryptedData = cipher.doFinal(value.getBytes());
        // Output is hex via SecurityUtils; decrypt reverses it with hexToBytes.
        return SecurityUtils.byteArrayToHexString(encryptedData);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public String decrypt(String elementId, String encryptedString, String iv) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance(transformation());
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(elementId), new GCMParameterSpec(128, getBytesFromString(iv)));
        // doFinal checks the GCM tag, so a wrong key, a wrong IV or altered hex throws
        // AEADBadTagException.
        byte[] decryptedData = cipher.doFinal(SecurityUtils.hexToBytes(encryptedString));
        return new String(decryptedData);
    }

    /**
     * The cipher transformation name comes Base64-encoded from the native library and is decoded
     * on every call.
     */
    private String transformation() {
        return decode(transformationEncoded());
    }

    static {
        // Runs once, when the class is initialised; if the "sec" library cannot be found,
        // UnsatisfiedLinkError is thrown.
        System.loadLibrary("sec");
    }

    private native String transformationEncoded();

    private String decode(String encoded) {
        return new String(getBytesFromString(encoded));
    }

    /**
     * Shared by the IV and the transformation string; both use Base64.DEFAULT decoding.
     */
    private byte[] getBytesFromString(String iv) {
        return Base64.decode(iv, Base64.DEFAULT);
    }
}
