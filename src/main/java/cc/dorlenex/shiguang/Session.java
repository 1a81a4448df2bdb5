/*
 * The signed-in account and its bearer token, kept in private preferences with the token sealed by
 * LocalVault. Both read as "" when signed out.
 */
package cc.dorlenex.shiguang;

import android.content.Context;
import android.content.SharedPreferences;

final class Session {
    private final SharedPreferences preferences;

    Session(Context context) {
        preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    String load() {
        return LocalVault.read(preferences, "token", "session:" + account(), "");
    }

    String account() {
        return preferences.getString("account", "");
    }

    void save(String account, String token) {
        preferences.edit().putString("account", account)
            .putString("token", LocalVault.seal("session:" + account, token)).commit();
    }

    void forget() {
        preferences.edit().clear().commit();
    }
}
