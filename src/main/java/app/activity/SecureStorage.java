/*
 * Keeps a login token in the "yila_secure_storage" SharedPreferences, encrypted with AES-GCM under
 * an Android Keystore key when that key can be created and read. The application constructor
 * creates the key if it is absent and sets useKeystore from whether the key could be fetched.
 * saveToken then writes either Base64 of the IV plus cipher text or the plain token, and the
 * use_keystore flag records which of the two was written. decrypt reverses encrypt's IV-first
 * layout.
 */
package app.activity;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Base64;
import android.util.Log;

import com.telrirel.bledemo.YiLaApplication;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SecureStorage {
    public static SecureStorage instance;
    public boolean useKeystore;
    /**
     * Held as Object and cast to SharedPreferences wherever it is used, so the Object constructor
     * must be given SharedPreferences for saveToken to work.
     */
    public final Object store;

    /**
     * Any failure to build the key becomes a RuntimeException, which the application constructor
     * catches and treats as the keystore being unavailable.
     */
    public static void createKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("yila_token_key", 3).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            Log.e("SecureStorage", "创建加密密钥失败: " + e.getMessage(), e);
            throw new RuntimeException("无法创建加密密钥", e);
        }
    }

    /** Expects the 12-byte IV followed by the GCM cipher text. */
    public static byte[] decrypt(byte[] data) throws Exception {
        // Input shorter than 12 bytes makes the cipher-text array size negative and throws; with a
        // 128-bit tag, even an empty plaintext produces 28 bytes (12 of IV and 16 of tag).
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey("yila_token_key", null);
        if (secretKey == null) {
            throw new Exception("无法获取解密密钥");
        }
        byte[] iv = new byte[12];
        byte[] cipherText = new byte[data.length - 12];
        System.arraycopy(data, 0, iv, 0, 12);
        System.arraycopy(data, 12, cipherText, 0, cipherText.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(2, secretKey, new GCMParameterSpec(128, iv));
        return cipher.doFinal(cipherText);
    }

    /** Returns the IV followed by the GCM cipher text. */
    public static byte[] encrypt(byte[] data) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey("yila_token_key", null);
        if (secretKey == null) {
            throw new Exception("无法获取加密密钥");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher creates its own and getIV returns it; that IV has to be
        // stored with the cipher text for decrypt to work.
        cipher.init(1, secretKey);
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(data);
        byte[] result = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, result, 0, iv.length);
        System.arraycopy(cipherText, 0, result, iv.length, cipherText.length);
        return result;
    }

    public boolean isKeystoreEnabled() {
        return this.useKeystore;
    }

    public void readKeystoreFlag() {
        if (this.useKeystore) {
            ((SharedPreferences) this.store).getBoolean("use_keystore", false);
        }
    }

    public void saveToken(String token) {
        SharedPreferences sharedPreferences = (SharedPreferences) this.store;
        // A null or empty token removes the stored token and resets the flag, using two separate
        // edits.
        if (token == null || token.isEmpty()) {
            sharedPreferences.edit().remove("encrypted_token").apply();
            sharedPreferences.edit().putBoolean("use_keystore", false).apply();
            return;
        }
        try {
            if (this.useKeystore) {
                // Base64 turns the encrypted bytes into a string so they can be stored as a string
                // preference.
                String encoded = Base64.encodeToString(encrypt(token.getBytes(StandardCharsets.UTF_8)), 2);
                sharedPreferences.edit().putString("encrypted_token", encoded).putBoolean("use_keystore", true).apply();
            } else {
                sharedPreferences.edit().putString("encrypted_token", token).putBoolean("use_keystore", false).apply();
            }
        } catch (Exception e) {
            // On any encryption failure the token is stored unencrypted with the flag set to
            // false, so in every branch the flag matches what was written.
            Log.w("SecureStorage", "加密存储失败，降级到SharedPreferences: " + e.getMessage());
            sharedPreferences.edit().putString("encrypted_token", token).putBoolean("use_keystore", false).apply();
        }
    }

    public SecureStorage(YiLaApplication application) {
        application.getApplicationContext();
        this.store = application.getSharedPreferences("yila_secure_storage", 0);
        boolean keystoreAvailable = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias("yila_token_key")) {
                createKey();
            }
            if (((SecretKey) keyStore.getKey("yila_token_key", null)) == null) {
                Log.w("SecureStorage", "无法获取密钥，降级到SharedPreferences");
            } else {
                keystoreAvailable = true;
            }
        } catch (Exception e) {
            Log.w("SecureStorage", "Android Keystore不可用，降级到SharedPreferences: " + e.getMessage());
        }
        // Only a key that was found or created, and then fetched as non-null, turns on the
        // keystore path.
        this.useKeystore = keystoreAvailable;
    }

    /**
     * This constructor leaves useKeystore false, so saveToken stores the token unencrypted.
     */
    public SecureStorage(Object store) {
        this.store = store;
    }

}
