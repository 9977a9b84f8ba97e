/*
 * Stores string, int and boolean settings in a private SharedPreferences file. Each key is
 * replaced by its Base64 SHA-256 hash, and each value is AES/CBC encrypted under a key built from
 * the package name and ANDROID_ID. Ints and booleans go through their decimal or text form, so
 * every stored value is one encrypted string that decrypt reads back. Writes go through the inner
 * Editor, which wraps the file's own editor and must end with commit because apply throws. The
 * other SharedPreferences methods throw UnsupportedOperationException.
 */
package nl.mirilor.shopspaar;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences kept encrypted in the app's private preferences: keys are stored as their
 * SHA-256 hash, values AES-encrypted with a key derived from the package name and the device's
 * ANDROID_ID, each with its own random IV. Every instance reads the same file.
 */
public class SecurePreferences implements SharedPreferences {

    /**
     * Every instance opens this same file, so entries written through one instance are seen by any
     * other.
     */
    private static final String PREFS_NAME = "ShopSpaarPrefs";

    private final SharedPreferences mPreferences;
    private final SecretKeySpec mKey;

    public SecurePreferences(Context context) {
        mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The AES key is the first 16 bytes of SHA-256 over the package name followed by
        // ANDROID_ID, giving AES-128. If ANDROID_ID changes, so does the key, and entries written
        // under the old key no longer decrypt to what was stored.
        mKey = new SecretKeySpec(Arrays.copyOf(sha256(context.getPackageName() + androidId), 16), "AES");
    }

    /**
     * Both key hashing and key derivation use this. Every Java platform must provide SHA-256, so
     * the checked exception is only rewrapped unchecked.
     */
    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The hash is deterministic, so the same key always maps to the same stored name. NO_WRAP
     * keeps the result on one line.
     */
    private static String hashKey(String key) {
        return Base64.encodeToString(sha256(key), Base64.NO_WRAP);
    }

    /**
     * Output is the 16-byte random IV followed by the ciphertext, Base64-encoded. For example, a
     * 5-byte value pads to one 16-byte block, so 32 bytes are stored as 44 characters. A null
     * value makes getBytes throw, which surfaces as IllegalStateException.
     */
    private String encrypt(String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // copyOf widens the IV array to the full length, which leaves room for arraycopy to
            // append the ciphertext after byte 16.
            byte[] ivAndEncrypted = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, ivAndEncrypted, iv.length, encrypted.length);
            return Base64.encodeToString(ivAndEncrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns null when the key was never stored, so each getter can give the caller's default.
     */
    private String decrypt(String key) {
        // This looks up the same hashed name that putString wrote for this key.
        String stored = mPreferences.getString(hashKey(key), null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] ivAndEncrypted = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV written by encrypt and the rest is the ciphertext, so
            // the layout of both methods must match.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(ivAndEncrypted, 0, 16));
            return new String(cipher.doFinal(ivAndEncrypted, 16, ivAndEncrypted.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getString(String key, String defValue) {
        String value = decrypt(key);
        return value == null ? defValue : value;
    }

    @Override
    public int getInt(String key, int defValue) {
        String value = decrypt(key);
        // A stored value that is not decimal int text, such as one written with putString, makes
        // parseInt throw NumberFormatException.
        return value == null ? defValue : Integer.parseInt(value);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        String value = decrypt(key);
        // parseBoolean returns true only for the text true, in any case, so any other stored
        // string reads as false rather than as the default.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    @Override
    public Editor edit() {
        // Each call builds a new Editor, which takes its own editor from the underlying file.
        return new Editor();
    }

    public class Editor implements SharedPreferences.Editor {

        private final SharedPreferences.Editor mEditor = mPreferences.edit();

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            // Both the name and the value are transformed before they reach the underlying editor,
            // and nothing is persisted until commit.
            mEditor.putString(hashKey(key), encrypt(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            // The int is stored as decimal text: 42 is encrypted as the string 42, which getInt
            // parses back.
            return putString(key, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            // The key is hashed the same way putString hashes it, so the entry written for that
            // key is the one removed.
            mEditor.remove(hashKey(key));
            return this;
        }

        @Override
        public boolean commit() {
            // This is the only way to persist, since apply throws. It writes synchronously and
            // returns whether the write succeeded.
            return mEditor.commit();
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) { throw new UnsupportedOperationException(); }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) { throw new UnsupportedOperationException(); }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) { throw new UnsupportedOperationException(); }

        @Override
        public SharedPreferences.Editor clear() { throw new UnsupportedOperationException(); }

        @Override
        public void apply() { throw new UnsupportedOperationException(); }
    }

    @Override
    public Map<String, ?> getAll() { throw new UnsupportedOperationException(); }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) { throw new UnsupportedOperationException(); }

    @Override
    public long getLong(String key, long defValue) { throw new UnsupportedOperationException(); }

    @Override
    public float getFloat(String key, float defValue) { throw new UnsupportedOperationException(); }

    @Override
    public boolean contains(String key) { throw new UnsupportedOperationException(); }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw new UnsupportedOperationException(); }
}
