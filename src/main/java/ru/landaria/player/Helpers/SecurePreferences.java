package ru.landaria.player.Helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import ru.landaria.player.App;

/**
 * String store on top of SharedPreferences whose names and values are kept obscured: names are
 * hashed and values encrypted (AES) with a key derived from this device's ANDROID_ID and the
 * package name. An absent or unreadable value reads as null.
 */
public class SecurePreferences {
    private static SecurePreferences instance;

    private final SharedPreferences preferences;
    private final byte[] key;

    public SecurePreferences(Context context) {
        preferences = context.getSharedPreferences("secure_pref", Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        key = Arrays.copyOf(sha256(androidId + ":" + context.getPackageName()), 16);
    }

    public static synchronized SecurePreferences getInstance() {
        if (instance == null)
            instance = new SecurePreferences(App.getInstance());
        return instance;
    }

    public String getString(String name) {
        String stored = preferences.getString(hashName(name), null);
        if (stored == null)
            return null;
        try {
            byte[] data = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            AppLog.logError(e);
            return null;
        }
    }

    public String get(String name) {
        return getString(name);
    }

    /** A null value removes the entry. */
    public void putString(String name, String value) {
        if (value == null) {
            preferences.edit().remove(hashName(name)).apply();
            return;
        }
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] data = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, data, 16, encrypted.length);
            preferences.edit().putString(hashName(name), Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String name, String value) {
        putString(name, value);
    }

    private String hashName(String name) {
        return Base64.encodeToString(sha256(Base64.encodeToString(key, Base64.NO_WRAP) + name),
                Base64.NO_WRAP | Base64.URL_SAFE);
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
