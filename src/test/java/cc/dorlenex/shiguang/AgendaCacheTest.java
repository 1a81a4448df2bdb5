package cc.dorlenex.shiguang;

import static cc.dorlenex.shiguang.Harness.context;
import static org.junit.Assert.*;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgendaCacheTest {
    private static final LocalDate DAY = LocalDate.of(2026, 3, 2);

    private static JSONObject event(LocalDate date) throws Exception {
        return new JSONObject().put("title", "课 " + date).put("date", date.toString());
    }

    @Test
    public void storeSplitsTheRangeIntoDaysAndDropsOthers() throws Exception {
        try (AgendaCache cache = new AgendaCache(context())) {
            cache.store("amy", DAY, DAY.plusDays(2), new JSONArray().put(event(DAY)).put(event(DAY.plusDays(2))).put(event(DAY.plusDays(5))));
            AgendaCache.Snapshot snapshot = cache.read("amy", DAY, DAY.plusDays(6));
            assertEquals(3, snapshot.days);
            assertEquals(2, snapshot.events.length());
            assertEquals(DAY.plusDays(2).toString(), snapshot.events.getJSONObject(1).getString("date"));
            assertEquals(0, cache.read("bob", DAY, DAY.plusDays(6)).days);
            cache.store("amy", DAY, DAY, new JSONArray());
            assertEquals(1, cache.read("amy", DAY, DAY.plusDays(6)).events.length());
        }
    }

    @Test
    public void storeTrimsAnOwnerTo63RowsKeepingTheLaterDays() throws Exception {
        try (AgendaCache cache = new AgendaCache(context())) {
            cache.store("bob", DAY, DAY, new JSONArray());
            cache.store("amy", DAY, DAY.plusDays(69), new JSONArray());
            assertEquals(63, DatabaseUtils.queryNumEntries(cache.getReadableDatabase(), "days", "owner='amy'"));
            assertEquals(0, cache.read("amy", DAY, DAY.plusDays(6)).days);
            assertEquals(63, cache.read("amy", DAY.plusDays(7), DAY.plusDays(69)).days);
            assertEquals(1, cache.read("bob", DAY, DAY).days);
        }
    }

    @Test
    public void upgradeFromVersion1SealsTheStoredItems() throws Exception {
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context().getDatabasePath("recent-agenda.db"), null)) {
            old.execSQL("CREATE TABLE days(owner TEXT,day TEXT,synced INTEGER,items TEXT,PRIMARY KEY(owner,day))");
            old.execSQL("INSERT INTO days VALUES('amy','" + DAY + "',5,'" + new JSONArray().put(event(DAY)) + "')");
            old.setVersion(1);
        }
        try (AgendaCache cache = new AgendaCache(context())) {
            AgendaCache.Snapshot snapshot = cache.read("amy", DAY, DAY);
            assertEquals("课 " + DAY, snapshot.events.getJSONObject(0).getString("title"));
            assertEquals(5, snapshot.oldest);
        }
    }

    @Test
    public void vaultOpensOnlyUnderTheLabelItWasSealedWith() {
        String sealed = LocalVault.seal("amy:" + DAY, "[]");
        assertNotEquals(sealed, LocalVault.seal("amy:" + DAY, "[]"));
        assertFalse(sealed.contains("[]"));
        assertEquals("[]", LocalVault.open("amy:" + DAY, sealed));
        assertThrows(IllegalStateException.class, () -> LocalVault.open("bob:" + DAY, sealed));
    }
}
