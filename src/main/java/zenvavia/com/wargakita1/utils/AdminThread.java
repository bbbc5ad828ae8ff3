package zenvavia.com.wargakita1.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.google.gson.Gson;

import org.apache.log4j.Logger;

import java.util.List;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;

/**
 * Strict mode worker, started and stopped by NetService.StricModeStartStop. While force-show is on
 * it checks every few seconds that the app is on screen; when it is not, it sends one
 * STRICT_MODE_REPORT to the patrol group and brings the app back to the front.
 */
public class AdminThread extends Thread {
    private Logger logger = null;
    Context ctx;
    volatile boolean running = true;
    volatile boolean started = false;
    volatile boolean forceShow = false;
    boolean reported = false;
    int iidle = 5 * 1000;

    public AdminThread(Context ctx) {
        this.ctx = ctx;
        if (logger == null) this.logger = ALogger.getLogger(AdminThread.class);
    }

    public void SetForceShow(boolean b) {
        forceShow = b;
    }

    public boolean isStarted() {
        return started;
    }

    public void Kill() {
        running = false;
        interrupt();
    }

    @Override
    public void run() {
        started = true;
        while (running) {
            if (forceShow && !IsAppInFront()) {
                // One report per absence: it is sent again only after the app was back in front.
                if (!reported) SendReport();
                reported = true;
                BringToFront();
            } else if (forceShow) {
                reported = false;
            }
            try {
                sleep(iidle);
            } catch (InterruptedException e) {
                // Kill() wakes the thread up to end it.
            }
        }
        logger.info("Exit...");
    }

    private boolean IsAppInFront() {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs == null) return false;
        for (ActivityManager.RunningAppProcessInfo p : procs) {
            if (p.pid == Process.myPid())
                return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        }
        return false;
    }

    private void BringToFront() {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (i == null) return;
        // An existing task is brought to the front rather than started again.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ctx.startActivity(i);
    }

    // The report goes to the patrol group as a group chat message, the way TrackerThread sends
    // its positions; receivers show it unless they muted strict reports.
    private void SendReport() {
        ConfigStorage st = new ConfigStorage(ctx);
        TGroup tgroup = st.GetPatrolGroup();
        if (tgroup == null || !(ctx instanceof NetService)) {
            logger.info("SendReport...Abort.No patrol group.");
            return;
        }
        MessageDetails mdt = new MessageDetails("STRICT_MODE_REPORT", "YES", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        mdt.MsgText = "Strict mode: the app was left.";
        mdt.WFrom = st.GetMyProfile();
        mdt.XGroup = tgroup;
        mdt.GroupId = tgroup.GroupId;
        mdt.FileStatus = MessageDetails.STATUS_DELIVERED;
        mdt.Json = new Gson().toJson(mdt);
        logger.info("SendReport.GroupId=" + tgroup.GroupId);
        ((NetService) ctx).SvcFcmSendToGroup(mdt);
    }
}
