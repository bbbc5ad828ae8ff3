package zenvavia.com.wargakita1;

import android.app.Activity;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Map;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.MyEncrDecr;
import zenvavia.com.wargakita1.utils.MyNFC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Jobs 5-13: profiles, cards, ratings, residents in and out, statuses, people and their links.
@RunWith(RobolectricTestRunner.class)
public class PeopleJobsTest {
    final AppHost host = new AppHost(null);

    <T extends Activity> T start(Intent in, Class<T> cls) {
        host.app.startActivity(in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.step();
        return host.top(cls);
    }

    ActivityFriendDetails profile(Warga w) {
        ActivityFriendDetails a = start(new Intent(host.app, ActivityFriendDetails.class)
                .putExtra(ActivityFriendDetails.KEY_FRIEND, w), ActivityFriendDetails.class);
        assertTrue(host.runUntil(5000, () -> a.MyService != null));
        return a;
    }

    // A group made by the other member, with me in it.
    static String group(AppHost.Member m, Warga me, String name) {
        String gid = AppHost.Member.check(m.call("ws_addgroup", "GroupName", name, "Address", "Jl. Kenanga 3",
                "GroupPhoto", "g.jpg", "PICEmail", m.email, "PICName", m.name)).optString("NewInsertId");
        AppHost.Member.check(m.call("ws_sendtogroup", "WargaId", Long.toString(me.WarId), "GroupId", gid));
        return gid;
    }

    static Map<String, String> push(AppHost.Member m, String message) {
        for (Map<String, String> p : m.pushes()) if (message.equals(p.get("message"))) return p;
        return null;
    }

    // A writable NDEF tag as the NFC service hands it over; what is written to it lands in written[0].
    final NdefMessage[] written = new NdefMessage[1];

    Tag tag(byte[] id) {
        Bundle ndef = new Bundle();
        ndef.putInt("ndefmaxlength", 1024);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        INfcTag svc = (INfcTag) java.lang.reflect.Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (p, m, args) -> {
                    if (m.getName().equals("ndefWrite")) written[0] = (NdefMessage) args[1];
                    if (m.getName().equals("ndefRead")) return written[0];
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) true : r == int.class ? (Object) 0 : null;
                });
        Tag t = new Tag(id, new int[]{6}, new Bundle[]{ndef}, 1, 0L, svc);
        t.setConnectedTechnology(6);   // Robolectric's shadow of connect() leaves it unset
        return t;
    }

    // The tag held to the phone: the NFC service sends it to the screen's foreground dispatch.
    void touch(Tag t, String action) throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).getIntent()
                .send(host.app, 0, new Intent(action).putExtra(NfcAdapter.EXTRA_TAG, t));
        host.step();
    }

    static void nfcOn(AppHost host) {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(host.app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(host.app)).setEnabled(true);
    }

    @Test
    public void myProfileEditIsSavedOnTheServerAndToldToMyGroup() throws Exception {
        Warga me = host.signIn("Ana");
        AppHost.Member budi = new AppHost.Member("Budi");
        group(budi, me, "RT 01");
        ActivityFriendDetails a = profile(me);
        ((EditText) a.findViewById(R.id.edAboutPhone)).setText("0812-555");
        ((EditText) a.findViewById(R.id.edAboutVehicle)).setText("B 1234 XY");
        a.findViewById(R.id.butAboutSave).performClick();
        ConfigStorage cfg = new ConfigStorage(host.app);
        assertTrue(host.runUntil(10000, () -> "0812-555".equals(cfg.GetMyProfile().Phone)));
        Warga stored = cfg.GetMyProfile();
        assertEquals("B 1234 XY", stored.Vehicle);
        assertEquals("pw-Ana", stored.Password);
        JSONObject w = new JSONObject(push(budi, "M_WARGA_UPDATE").get("classjson"));
        assertEquals("0812-555", w.getString("Phone"));
    }

    @Test
    public void aMemberCardIsWrittenOnATagAndItsIdSavedInTheProfile() throws Exception {
        nfcOn(host);
        Warga me = host.signIn("Citra");
        ActivityFriendDetails a = profile(me);
        a.findViewById(R.id.imgButCardId).performClick();
        host.step();
        ActivityWriteTag w = host.top(ActivityWriteTag.class);
        touch(tag(new byte[]{0x0a, (byte) 0xb2, 0x7f, 0x01}), NfcAdapter.ACTION_TAG_DISCOVERED);
        w.findViewById(R.id.butCPWrite).performClick();
        host.step();
        assertTrue(w.isFinishing());
        String text = new String(written[0].getRecords()[0].getPayload(), "UTF-8").substring(3);
        assertEquals("Citra;Card:" + me.Address + ";0", new MyEncrDecr().decrypt(text, MyNFC.sKey));
        assertEquals("0x0ab27f01", ((TextView) a.findViewById(R.id.tvNFCID)).getText().toString());
        a.findViewById(R.id.butAboutSave).performClick();
        ConfigStorage cfg = new ConfigStorage(host.app);
        assertTrue(host.runUntil(10000, () -> "0x0ab27f01".equals(cfg.GetMyProfile().NFCID)));
    }
}
