/*
 * Keeps the list of saved provider accounts as one JSON array that is read and written whole
 * through CredentialStore under the key "accounts". Every change reads the full array, builds a
 * new one and writes it back, and all methods are synchronized on the store, so two changes can't
 * interleave their read and write.
 */
package tv.firstwave.player;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved providers and playlists: {id, name, type "xtream"|"m3u", host, username, password, url},
 * one encrypted JSON array in the "playlist_accounts" prefs.
 */
final class PlaylistStore {
    final SharedPreferences prefs;
    final CredentialStore.Cryptography crypto;

    PlaylistStore(SharedPreferences prefs, CredentialStore.Cryptography crypto) { this.prefs = prefs; this.crypto = crypto; }

    /**
     * A missing value yields an empty array, so callers never see null here.
     */
    synchronized JSONArray accounts() throws Exception {
        String value = CredentialStore.read(prefs, "accounts", crypto);
        return value == null ? new JSONArray() : new JSONArray(value);
    }

    synchronized JSONObject find(String id) throws Exception {
        JSONArray all = accounts();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    /** Inserts or replaces by id. */
    synchronized void save(JSONObject account) throws Exception {
        // Builds a new array instead of editing the one read, keeping the original order; a
        // matching id is swapped in at its old position, otherwise the account is appended at the
        // end.
        JSONArray all = accounts(), next = new JSONArray(); boolean replaced = false;
        for (int i = 0; i < all.length(); i++) {
            boolean same = all.getJSONObject(i).optString("id").equals(account.getString("id"));
            next.put(same ? account : all.get(i)); replaced |= same;
        }
        if (!replaced) next.put(account);
        CredentialStore.write(prefs, "accounts", crypto, next.toString());
    }

    synchronized void remove(String id) throws Exception {
        JSONArray all = accounts(), next = new JSONArray();
        // An unknown id copies every entry and rewrites the same array; every entry with the id is
        // dropped, duplicates included.
        for (int i = 0; i < all.length(); i++) if (!all.getJSONObject(i).optString("id").equals(id)) next.put(all.get(i));
        CredentialStore.write(prefs, "accounts", crypto, next.toString());
    }
}
