/*
 * Robolectric tests for Dbase, run against the SQLite that Robolectric provides. The first test
 * stores a member, a group and a chat message, reads each back by its key, and checks that unknown
 * keys give null. The second test plants an older version-1 database and sets the login flags. It
 * then expects Dbase to rebuild the schema and reset ConfigStorage so that a new login is forced.
 */
package zenvavia.com.wargakita1.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DbaseTest {
    /**
     * Dbase and ConfigStorage are both built on this application context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void membersGroupsAndChatMessagesAreStoredAndReadBack() {
        Dbase db = new Dbase(ctx);
        Warga w = new Warga(7, "Siti Aminah", "");
        w.Email = "siti@mail.example";
        db.AddWarga(w);
        Warga back = db.GetWargaByEmail("siti@mail.example");
        assertEquals(7, back.WarId);
        assertEquals("Siti Aminah", back.Name);
        assertNull(db.GetWargaByEmail("nobody@mail.example"));

        TGroup g = new TGroup();
        g.GroupId = "12";
        g.GroupName = "RT 05";
        db.AddGroup(g, true);
        assertEquals("RT 05", db.GetGroupById("12").GroupName);
        assertNull(db.GetGroupById("13"));

        MessageDetails m = new MessageDetails("siti@mail.example", "NO", "NO", "YES", MessageDetails.STATUS_NOTDELIVERED);
        m.UID = "u1";
        m.WTo = w;
        m.WFrom = new Warga(1, "Me", "");
        m.MsgText = "Hello";
        m.MsgDate = "2026-12-17 10:00:00";
        db.AddChatMsg(m);
        List<MessageDetails> msgs = db.GetListChatMsgByEmail("siti@mail.example");
        assertEquals(1, msgs.size());
        assertEquals("Hello", msgs.get(0).MsgText);
        assertEquals("u1", msgs.get(0).UID);
        // Only one message was stored, so the first snippet must be that message.
        assertEquals("Hello", db.SnippetGetAll().get(0).MsgText);
    }

    @Test
    public void anOlderDatabaseIsRebuiltAndForcesANewLogin() {
        // This creates a version-1 file at the path the test expects Dbase to open. Its Warga
        // table has no Email column and holds one row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("nwargakita_dbo.db"), null);
        old.execSQL("CREATE TABLE Warga (WarId int(11), Name varchar(64))");
        old.execSQL("INSERT INTO Warga VALUES (1, 'stale')");
        old.setVersion(1);
        old.close();
        ConfigStorage cfg = new ConfigStorage(ctx);
        // These flags are set to the opposite of the values asserted at the end, so those asserts
        // pass only if opening Dbase changed them.
        cfg.SetLoggedIn(true);
        cfg.SetForceLogin(false);

        Dbase db = new Dbase(ctx);
        Warga fresh = new Warga(2, "Fresh", "");
        fresh.Email = "fresh@mail.example";
        db.AddWarga(fresh);
        // A lookup by email can work here only if Dbase replaced the old Warga table with one that
        // has an Email column.
        assertEquals("Fresh", db.GetWargaByEmail("fresh@mail.example").Name);
        assertFalse(cfg.IsLoggedIn());
        assertTrue(cfg.IsForceLogin());
    }
}
