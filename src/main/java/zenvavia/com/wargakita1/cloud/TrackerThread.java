/*
 * Periodically reports this device's stored position as a TRACKER_REPORT message while track mode
 * is on. run waits 5 seconds, then calls SendTracker every two minutes. SendTracker rereads
 * ConfigStorage on each cycle: it ends the loop when the mode is NO and skips the cycle while the
 * position is 0,0. Otherwise it sends "lat,long" through NetService, either to one recipient found
 * by email or to a group found by id. Kill stops the loop from another thread.
 */
package zenvavia.com.wargakita1.cloud;

import android.content.Context;

import com.google.gson.Gson;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class TrackerThread extends Thread {

    private Logger logger = null;
    Context ctx;
    NetService netsvc;
    Dbase db;
    /**
     * Volatile, so a Kill from another thread is seen by the loop.
     */
    volatile boolean running=true;
    /**
     * The value is in milliseconds: 2*60*1000 = 120000.
     */
    int iidle=2*60*1000; // 2 menit
    String currLat="";
    String currLong="";
    public TrackerThread(Context ctx, NetService netsvc) {
        this.ctx = ctx;
        this.netsvc = netsvc;
        if (logger==null) this.logger = ALogger.getLogger(TrackerThread.class);
        db = new Dbase(this.ctx);
    }

    /**
     * The flag is cleared before the interrupt. The interrupt wakes the sleep, the caught
     * exception falls through, and the while check sees false and exits. An interrupt during the
     * first 5-second wait ends the thread before any report.
     */
    public void Kill() {
        running=false;
        interrupt();
    }

    @Override
    public void run() {
        logger.info("Running in 5 seconds...");
        try {
            sleep(5*1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (running) {
            logger.info("TrackerThread run...");
            // continue skips the sleep, so the thread exits at once.
            if (SendTracker()==false) { running=false; continue;}
            try {
                sleep(iidle);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("Exit...");
    }

    // Kirim posisi lewat pesan chat.
    private boolean SendTracker() {

        // Returns false only when the mode is NO. A zero position or a mode other than PRIVATE or
        // GROUP returns true, so polling goes on.
        logger.info("SendTracker...");

        // Verifikasi apakah masih mode Tracker
        ConfigStorage st = new ConfigStorage(ctx);

        // Jika sudah tidak dalam mode Tracker tolong service dishutdown.
        if (st.IsTrackModeActive().equals("NO")) { logger.info("SendTracker(not in mode)...Shutting down..."); return false; }

        // Apakah sudah dapat latlong
        // Test Baca dari currLAT
        logger.info("SendTracker.CurrentLatlong=" + currLat +","+currLong);

        // Sendiri Config
        logger.info("SendTracker.CfgLatlong=" + st.GetMyLatitude() + "," + st.GetMyLongitude());

        // Both coordinates must read exactly "0" to count as no fix. The cycle is skipped, but the
        // thread keeps waiting for a position.
        if (st.GetMyLatitude().equals("0") && st.GetMyLongitude().equals("0"))                 {     logger.info("SendTracker(zero latlong)..."); return true; }

        // Buat StringMsg_ latlong
        String strLatlong = st.GetMyLatitude() + "," + st.GetMyLongitude();

        // SendPakeChat
        if (st.GetTrackModePrivateOrGroup().equals("PRIVATE")) {
            SendTrackerPosChat(strLatlong);
        } else
        if (st.GetTrackModePrivateOrGroup().equals("GROUP")) {
            SendTrackerPosChatGroup(strLatlong);
        }

        currLat = st.GetMyLatitude();
        currLong = st.GetMyLongitude();

        return true;
    }

    private void SendTrackerPosChat(String strLatlong) {
        logger.info("SendTrackerPosChat...");

        // Buat MessageDetails dengan MsgType "TRACKER_REPORT".
        ConfigStorage st = new ConfigStorage(ctx);
        Dbase db = new Dbase(ctx);

        if (st.GetTrackModePrivateOrGroup().equals("PRIVATE")) {
            // A target id shorter than 3 characters aborts without sending; otherwise the id is
            // looked up as an email.
            if (st.GetTrackModeSendToId().length() < 3) {
                logger.info("SendTrackerPosChat...Abort.PRIVATE.SendToId.Too Short...");

                return;
            }
        }

        Warga wg = db.GetWargaByEmail(st.GetTrackModeSendToId());
        Warga wgfrom = st.GetMyProfile();
        MessageDetails mdt = new MessageDetails("TRACKER_REPORT","NO","NO","YES",MessageDetails.STATUS_INPROGRESS);
        mdt.MsgText = strLatlong;
        mdt.WFrom = wgfrom;  // Ini Saya
        mdt.WTo = wg;
        mdt.IsOutgoing = "YES";
        mdt.IsGroupMsg = "NO";
        // The message date is local time in yyyy-MM-dd HH:mm:ss form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        mdt.MsgDate = sdf.format(new Date());

        mdt.IsFile = "NO";
        mdt.FileStatus = MessageDetails.STATUS_DELIVERED;

        Gson gs = new Gson();
        // Serialized only after every field is set, so the JSON reflects the full message.
        mdt.Json = gs.toJson(mdt);
        logger.info("BuildMessage.json=" + mdt.Json);

        // Panggil send Mesage FCM
        if (netsvc!=null) { logger.info("Sending..."); netsvc.QueueToFcmManager(mdt); }

    }

    private void SendTrackerPosChatGroup(String strLatlong) {
        logger.info("SendTrackerPosChatGroup...");

        // Buat MessageDetails dengan MsgType "TRACKER_REPORT".
        ConfigStorage st = new ConfigStorage(ctx);
        Dbase db = new Dbase(ctx);

        // Parsed before any check, so a non-numeric id throws NumberFormatException, which is
        // uncaught and ends the thread. Ids of 0 or below abort.
        int iGrpId = Integer.parseInt(st.GetTrackModeSendToId());
        if (st.GetTrackModePrivateOrGroup().equals("GROUP")) {
            if (iGrpId <= 0 ) {
                logger.info("SendTrackerPosChat...Abort.GROUP.SendToId.INVALID=" + iGrpId);
                return;
            }
        }

        // Proses ambil data TGroup berdsar ID nya.
        TGroup tgroup = db.GetGroupById(st.GetTrackModeSendToId());

        // An id with no local TGroup row aborts without sending.
        if (tgroup==null) {
            logger.info("SendTrackerPosChat...Abort.GROUP.Id.INVALID=" + st.GetTrackModeSendToId());
            return;
        }

        Warga wgfrom = st.GetMyProfile();
        MessageDetails mdt = new MessageDetails("TRACKER_REPORT","YES","NO","YES",MessageDetails.STATUS_INPROGRESS);
        mdt.MsgText = strLatlong;
        mdt.WFrom = wgfrom;  // Ini Saya
        mdt.WTo = null;
        mdt.IsOutgoing = "YES";
        mdt.IsGroupMsg = "YES";
        mdt.XGroup = tgroup;
        mdt.GroupId = tgroup.GroupId;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        mdt.MsgDate = sdf.format(new Date());

        mdt.IsFile = "NO";
        mdt.FileStatus = MessageDetails.STATUS_DELIVERED;

        Gson gs = new Gson();
        mdt.Json = gs.toJson(mdt);
        logger.info("BuildMessage.json=" + mdt.Json);

        // Panggil send Mesage FCM
        if (netsvc!=null) {logger.info("Sending..."); netsvc.SvcFcmSendToGroup(mdt); }

    }
}
