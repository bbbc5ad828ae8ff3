package zenvavia.com.wargakita1.utils;

import android.content.Context;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Handler;
import android.os.Looper;

import org.apache.log4j.Logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Reads and writes the app's tag record: one NDEF text record holding the payload encrypted with
 * MyEncrDecr and sKey. A read is reported by a broadcast on "zenvavia.com.NFCTag.Action".
 */
public class MyNFC {
    // The app's own tag key (16 characters, the AES key length MyEncrDecr uses).
    public static String sKey = "NfcTagKey#0001ab";

    private static final String broadcastNFC = "zenvavia.com.NFCTag.Action";
    private Logger logger = null;
    Context ctx;
    Tag tag;

    public MyNFC(Context ctx, Tag tag) {
        this.ctx = ctx;
        this.tag = tag;
        if (logger == null) logger = ALogger.getLogger(MyNFC.class);
    }

    /**
     * Reads the tag's first record, decrypts it and broadcasts NFC_RESULT "NFCDATAOK" with
     * NFC_PLAIN_DATA, NFC_CPNAME and NFC_CPDESC, or NFC_RESULT "NFCDATAERROR" alone. The payload is
     * "name;marker+desc;groupId"; the name loses the guest prefix "KWG:" and the description its
     * marker ("Card:", "Tany:" or "Tguest:"), so both come back as they were typed. Tag I/O blocks,
     * so it runs on its own thread, and the result is sent from the main thread: a screen given the
     * tag in onNewIntent has its receiver back (onResume) by then.
     */
    public void StartReading() {
        new Thread(new Runnable() {
            public void run() {
                final Intent i = new Intent();
                i.setAction(broadcastNFC);
                String plain = null;
                try {
                    plain = new MyEncrDecr().decrypt(ReadText(), sKey);
                } catch (Exception e) {
                    logger.info("StartReading.failed=" + e);
                }
                String[] part = plain == null ? new String[0] : plain.split(";");
                if (part.length >= 3) {
                    i.putExtra("NFC_RESULT", "NFCDATAOK");
                    i.putExtra("NFC_PLAIN_DATA", plain);
                    i.putExtra("NFC_CPNAME", part[0].startsWith("KWG:") ? part[0].substring(4) : part[0]);
                    i.putExtra("NFC_CPDESC", part[1].replaceFirst("^(Card:|Tany:|Tguest:)", ""));
                } else {
                    i.putExtra("NFC_RESULT", "NFCDATAERROR");
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        ctx.sendBroadcast(i);
                    }
                });
            }
        }).start();
    }

    // The text of the tag's first record: an NDEF text record, or a text/plain mime record.
    private String ReadText() throws IOException, FormatException {
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) throw new FormatException("Tag is not NDEF");
        NdefMessage msg = ndef.getCachedNdefMessage();
        if (msg == null) {
            ndef.connect();
            try {
                msg = ndef.getNdefMessage();
            } finally {
                ndef.close();
            }
        }
        if (msg == null) throw new FormatException("Tag is empty");
        NdefRecord rec = msg.getRecords()[0];
        byte[] payload = rec.getPayload();
        if (rec.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(rec.getType(), NdefRecord.RTD_TEXT)) {
            // Status byte: bit 7 set means UTF-16, the low six bits are the language code length.
            Charset cs = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
            int start = 1 + (payload[0] & 0x3F);
            return new String(payload, start, payload.length - start, cs);
        }
        return new String(payload, Charset.forName("UTF-8"));
    }

    /**
     * Writes text as one NDEF text record; a blank tag that can take NDEF is formatted with it.
     */
    public void WriteNFC(String text) throws IOException, FormatException {
        NdefMessage msg = new NdefMessage(new NdefRecord[]{NdefRecord.createTextRecord("en", text)});
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            ndef.connect();
            try {
                ndef.writeNdefMessage(msg);
            } finally {
                ndef.close();
            }
            return;
        }
        NdefFormatable fmt = NdefFormatable.get(tag);
        if (fmt == null) throw new FormatException("Tag supports no NDEF");
        fmt.connect();
        try {
            fmt.format(msg);
        } finally {
            fmt.close();
        }
    }
}
