/*
 * One account's queue of local changes, kept sealed in private preferences so that edits made
 * offline survive until AgendaJob sends them. Each action is {key, kind, body}, plus "issue" once
 * the server rejected it. Every read-modify-write holds one lock, and drain posts outside it, so the
 * activity can queue on the main thread while the job drains on its worker.
 */
package cc.dorlenex.shiguang;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PendingAgenda {
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private final SharedPreferences preferences;
    private final String account;

    interface Post {
        JSONObject send(String path, JSONObject body) throws Exception;
    }

    PendingAgenda(Context context, String account) {
        preferences = context.getSharedPreferences("pending", Context.MODE_PRIVATE);
        this.account = account;
    }

    List<JSONObject> list() throws JSONException {
        synchronized (LOCK) {
            JSONArray queue = new JSONArray(LocalVault.read(preferences, account, "pending:" + account, "[]"));
            List<JSONObject> actions = new ArrayList<>();
            for (int index = 0; index < queue.length(); index++) actions.add(queue.getJSONObject(index));
            return actions;
        }
    }

    /** Queues a change and returns its key: 16 random hex digits. */
    String add(String kind, JSONObject body) throws JSONException {
        synchronized (LOCK) {
            String key = String.format(Locale.ROOT, "%016x", RANDOM.nextLong());
            List<JSONObject> actions = list();
            actions.add(new JSONObject().put("key", key).put("kind", kind).put("body", body));
            save(actions);
            return key;
        }
    }

    /** Replaces the body of the queued action with this key, as for a row not yet sent. */
    void replace(String key, JSONObject body) throws JSONException {
        synchronized (LOCK) {
            List<JSONObject> actions = list();
            for (JSONObject action : actions) if (key.equals(action.getString("key"))) action.put("body", body);
            save(actions);
        }
    }

    /**
     * Posts each action without an issue in queue order until current answers false. A posted
     * action is removed; a 4xx rejection other than 401 marks it with the server's message; any
     * other exception stops the drain and leaves the rest queued.
     */
    void drain(Post post, BooleanSupplier current) throws Exception {
        for (JSONObject action : list()) {
            if (!current.getAsBoolean()) return;
            if (action.has("issue")) continue;
            String path = "note".equals(action.getString("kind")) ? "notes" : "events";
            String issue = null;
            try {
                post.send(path, action.getJSONObject("body"));
            } catch (CalendarApi.Failure failure) {
                if (failure.status < 400 || failure.status > 499 || failure.status == 401) throw failure;
                issue = failure.getMessage();
            }
            synchronized (LOCK) {
                List<JSONObject> actions = list();
                for (int index = actions.size() - 1; index >= 0; index--) {
                    if (!action.getString("key").equals(actions.get(index).getString("key"))) continue;
                    if (issue == null) actions.remove(index);
                    else actions.get(index).put("issue", issue);
                }
                save(actions);
            }
        }
    }

    private void save(List<JSONObject> actions) {
        preferences.edit().putString(account, LocalVault.seal("pending:" + account, new JSONArray(actions).toString())).commit();
    }
}
