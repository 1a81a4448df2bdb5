/*
 * Seals short texts with AES-GCM under one app key: each seal draws a fresh 12-byte IV, and the
 * label is bound as associated data, so a value opens only under the label it was sealed with. The
 * key is random, kept in the app's private files and loaded by Keys when the process starts.
 */
package cc.dorlenex.shiguang;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LocalVault {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec key;

    static synchronized void load(Context context) {
        File file = new File(context.getFilesDir(), "vault.key");
        try {
            byte[] bytes;
            if (file.length() == 32) bytes = Files.readAllBytes(file.toPath());
            else {
                bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                try (FileOutputStream output = new FileOutputStream(file)) {
                    output.write(bytes);
                }
            }
            key = new SecretKeySpec(bytes, "AES");
        } catch (Exception exception) {
            throw new IllegalStateException("无法读取本机密钥", exception);
        }
    }

    static String seal(String label, String text) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, label, iv);
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
        } catch (Exception exception) {
            throw new IllegalStateException("无法加密本地数据", exception);
        }
    }

    /** Throws IllegalStateException when the text was altered or sealed under another label. */
    static String open(String label, String sealed) {
        try {
            byte[] bytes = Base64.getDecoder().decode(sealed);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, label, Arrays.copyOf(bytes, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            throw new IllegalStateException("无法解密本地数据", exception);
        }
    }

    static String read(SharedPreferences preferences, String name, String label, String fallback) {
        String sealed = preferences.getString(name, null);
        return sealed == null ? fallback : open(label, sealed);
    }

    private static Cipher cipher(int mode, String label, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        return cipher;
    }

    /** The application class named in the manifest: loads the key before any component runs. */
    public static final class Keys extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            load(this);
        }
    }
}
