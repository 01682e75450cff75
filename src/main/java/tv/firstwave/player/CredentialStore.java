/*
 * Keeps one remembered login as JSON (host, username, password) under "login" in the saved_login
 * preferences, sealed by a Cryptography. The static read and write helpers do the Base64 and
 * encryption work and are shared with other stores. DeviceCryptography creates a 32-byte AES key
 * on first use and keeps it Base64-encoded in the device_key preferences. Each value is sealed as
 * a fresh 12-byte random IV followed by the AES-GCM ciphertext and its 128-bit tag.
 */
package tv.firstwave.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** The remembered managed sign-in, encrypted with the device key. */
final class CredentialStore {
    interface Cryptography {
        byte[] encrypt(byte[] plain) throws Exception;
        byte[] decrypt(byte[] sealed) throws Exception;
    }

    /**
     * AES-GCM with a random key kept in this app's private preferences, so data copied off the
     * device can't be read elsewhere. Callers (AppAccess, the recording service) pass no Context,
     * so the key file is reached through the running application.
     */
    static final class DeviceCryptography implements Cryptography {
        static final Object LOCK = new Object();

        static SecretKeySpec key() throws Exception {
            // The application Context is reached by reflection on
            // ActivityThread.currentApplication; any failure here is thrown to the caller, as the
            // method declares.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            // The lock makes the check-and-create step atomic within the process, so two
            // first-time callers cannot each generate and store a different key.
            synchronized (LOCK) {
                SharedPreferences prefs = app.getSharedPreferences("device_key", Context.MODE_PRIVATE);
                String stored = prefs.getString("aes", "");
                if (stored.isEmpty()) {
                    byte[] raw = new byte[32]; new SecureRandom().nextBytes(raw);
                    stored = Base64.encodeToString(raw, Base64.NO_WRAP);
                    // The key is committed synchronously, and a failed write throws rather than
                    // handing out a key that would not survive a restart.
                    if (!prefs.edit().putString("aes", stored).commit()) throw new IOException("Key not stored");
                }
                return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
            }
        }

        @Override public byte[] encrypt(byte[] plain) throws Exception {
            byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            // For example, 20 plaintext bytes give a 36-byte body (20 plus the 16-byte tag) and a
            // 48-byte result once the IV is prefixed.
            byte[] body = cipher.doFinal(plain), out = new byte[12 + body.length];
            System.arraycopy(iv, 0, out, 0, 12); System.arraycopy(body, 0, out, 12, body.length);
            return out;
        }

        @Override public byte[] decrypt(byte[] sealed) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read back as the IV and the rest as ciphertext plus tag;
            // altered data or a different key makes doFinal throw.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, sealed, 0, 12));
            return cipher.doFinal(sealed, 12, sealed.length - 12);
        }
    }

    /** Encrypted string value in prefs; null when absent. */
    static String read(SharedPreferences prefs, String key, Cryptography crypto) throws Exception {
        String sealed = prefs.getString(key, "");
        // An empty string, the preference default, is treated as absent and gives null without
        // calling decrypt.
        return sealed.isEmpty() ? null : new String(crypto.decrypt(Base64.decode(sealed, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    static void write(SharedPreferences prefs, String key, Cryptography crypto, String value) throws Exception {
        SharedPreferences.Editor edit = prefs.edit();
        // A null value removes the entry, so hasSaved() turns false after clear().
        if (value == null) edit.remove(key);
        else edit.putString(key, Base64.encodeToString(crypto.encrypt(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        // Both save and clear commit synchronously and throw IOException when the write is not
        // stored.
        if (!edit.commit()) throw new IOException("Not saved");
    }

    final SharedPreferences prefs;
    final Cryptography crypto = new DeviceCryptography();

    CredentialStore(Context context) { prefs = context.getSharedPreferences("saved_login", Context.MODE_PRIVATE); }

    /**
     * Only checks that the entry exists; a value that no longer decrypts still counts, and saved()
     * would then throw.
     */
    boolean hasSaved() { return prefs.contains("login"); }

    void save(String host, String user, String password) throws Exception {
        write(prefs, "login", crypto, new JSONObject().put("host", host).put("username", user).put("password", password).toString());
    }

    void clear() throws Exception { write(prefs, "login", crypto, null); }

    /** {"host","username","password"}, or null when nothing is remembered. */
    JSONObject saved() throws Exception { String value = read(prefs, "login", crypto); return value == null ? null : new JSONObject(value); }
}
