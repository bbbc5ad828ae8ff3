/*
 * Runs a background worker thread that logs in to the server, keeps the session alive and sends
 * queued ReqResp requests one at a time through Http, then broadcasts each result inside the app.
 * In session mode the loop ticks about once a second. It counts passes into seconds and minutes,
 * and those counts trigger token sync, session checks, guest cleanup, data renewal and
 * security-score reports. Each pass first drains the queue, then refills it from pending group
 * messages and pending uploads stored in Dbase. In no-session mode it registers once, drains the
 * queue and stops. The queue, IsProcessingRequest, IsSessionOK and the report flags are shared by
 * the loop, by outside callers of AddRequest and by the report thread.
 */
package zenvavia.com.wargakita1.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import zenvavia.com.wargakita1.MyApplication;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.CPZone;
import zenvavia.com.wargakita1.model.FileUploader;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class ThConnection  extends Thread {

    /**
     * Client used to create the registration or session and to execute every queued request.
     */
    Http http;
    Context ctx;

    /**
     * Mode constants: session mode loops until stopped, while MODE_NOSESSION does a single
     * registration pass and exits.
     */
    public static int MODE_SESSION_REQUIRED = 0;
    public static int MODE_NOSESSION = 1;

    /**
     * Time units in milliseconds; DAY_MILLIS is 86,400,000, which still fits in an int.
     */
    private static final int SECOND_MILLIS = 1000;
    private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
    private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final int DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Wall-clock time of the last CheckOnline that actually ran; 0 means it has never run, so the
     * first call always proceeds.
     */
    long lLastCheckOnline = 0;
    String CurrentUID = "EMPTY";
    /**
     * Gates the 15-minute CheckSession(true) in run; it is set back to true every time the minute
     * counter wraps at 60.
     */
    boolean PerformCheckSession = true;
    /**
     * When true, each pass scans Dbase for pending group messages or uploads; a scan that finds
     * nothing clears the flag until ShouldCheck... turns it on again.
     */
    boolean DoGetPendingMessageGroup = true;
    boolean DoGetPendingFileUploader = true;
    /**
     * Cleared by SendToken once the stored Firebase token equals the profile's FCMID, which stops
     * the periodic token resends.
     */
    boolean PerformDoTokenSync = true;
    private int mode = MODE_SESSION_REQUIRED;

    /**
     * Polled at the top of every loop pass; Kill clears it from another thread, and volatile makes
     * that write visible here.
     */
    public volatile boolean running = true;
    /**
     * Credentials passed to Http.CreateSession; in session mode they need to be set before
     * start(). sSessionID holds the id returned by a successful login.
     */
    public String sUserId;
    public String sUserEmail;
    public String sPassword;
    public String sSessionID;
    /**
     * Start time formatted as "yyyy-MM-dd HH:mm:ss" in the default zone; DoRenewData measures
     * elapsed hours from it and resets it after a renewal.
     */
    String sBeginDT;

    /**
     * Filled by RequestLocation from the two ints that follow a zero status code in the response.
     */
    public int myLatitude;
    public int myLongitude;
    private Logger logger = null;

    /**
     * Pending request queue. AddRequest puts entries in, and ProcessRequest sends each entry and
     * then removes it by ReqId.
     */
    private List<ReqResp> lrr = new ArrayList<ReqResp>();

    /**
     * Set by HttpSessionInit on an OK login. A request that fails with SESSION_ERROR clears it,
     * and the next pass then logs in again.
     */
    public boolean IsSessionOK = false;

    /**
     * Sleep per loop pass in ms. A login ERROR raises it to 15000, and it drops back to 1000 after
     * any pass that runs with a session.
     */
    int ithreadidle = 1000;
    /**
     * Counts minute-55 markers; the 2nd triggers the job request, the 3rd the news update, and the
     * 4th resets the cycle.
     */
    int ihour = 0;
    boolean updatenews = false;
    boolean updatewarga = false;
    /**
     * When false, token sync, the 15-minute session check, the renew broadcast, security reports
     * and hour counting are all skipped; guest cleanup still runs.
     */
    private boolean DoJob = true;

    /**
     * Keeps ProcessRequest from re-entering and keeps the pending scans from adding work while the
     * queue is being drained.
     */
    public boolean IsProcessingRequest = false;

    /**
     * Counts SendToken calls made while the token is not yet uploaded; once it passes 5, the token
     * is fetched again from Firebase.
     */
    int iTokenSendTry = 0;
    /**
     * IsRunReportSecurity marks a report as requested or started; IsReportingSecurity is true
     * while ReportSecurityScore is running.
     */
    boolean IsRunReportSecurity = false;
    boolean IsReportingSecurity = false;

    /**
     * Set through SetFcmMan; the successful-upload path calls fcm.StartWorking(), so it has to be
     * set before any upload succeeds.
     */
    FcmManager fcm = null;

    /**
     * Builds the Http client, the logger and the start time; the thread does nothing until start()
     * is called.
     */
    public ThConnection(Context ctx, int iMode) {
        http = new Http(ctx);
        this.ctx = ctx;
        this.mode = iMode;

        if(logger == null) {
            logger =  ALogger.getLogger(ThConnection.class);
        }
        // Records the construction time in the same pattern and zone that getTimeAgo parses, so
        // DoRenewData's four-hour check measures from here.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        TimeZone zone = TimeZone.getDefault();
        dateFormat.setTimeZone(zone);
        sBeginDT = dateFormat.format(new Date());
    }

    /**
     * Only clears the flag and does not interrupt, so the loop stops after its current pass and
     * sleep, which can take up to ithreadidle ms.
     */
    public void Kill(){
        running = false;
    }

    /**
     * Turns off the periodic jobs gated by DoJob; the argument b is not read.
     */
    public void SetRoutine(boolean b){
        DoJob = false;
    }

    public void run() {
        // iretry counts loop passes. isec and im form a seconds/minutes clock counted in passes
        // rather than wall time, so slow network passes stretch it.
        int iretry = 0;
        int isec = 0;
        int im = 0;
        LogToRT("ThConnection.START");
        while (running) {
            try {
                // No-session path: register, send whatever is queued, then break out; the
                // session-exit broadcast after the loop is skipped for this mode.
                if(mode == MODE_NOSESSION) {
                    // create the registration ID
                    http.CreateRegistration();
                    ProcessRequest();
                    running = false;
                    break;
                }else {
                    // Retries login on every pass while the session is not OK; after an ERROR the
                    // 15 s sleep slows the retries down.
                    if(IsSessionOK == false) {
                        logger.info("Creating Session...");
                        ConfigStorage cs = new ConfigStorage(this.ctx);
                        HttpSessionInit(http);
                    }
                    if (IsSessionOK == true) {

                        // isec runs 0..59 and im runs 0..59. When im reaches 60 it goes back to 0
                        // and the hourly session check is re-armed.
                        isec = isec + 1;

                        if (isec >= 60) {
                            im = im + 1;
                            isec = 0;
                        }
                        if (im >= 60) {
                            {
                                im = 0;
                                PerformCheckSession = true;
                                im = 0;
                            }

                        }

                        // SEND TOKEN Alone and First
                        if (iretry == 0) {
                            SendToken();
                            CheckSession(false);
                        }

                        // With isec in 0..59 and im in 0..59, this fires at seconds 15, 30 and 45
                        // of minutes 3, 6, ... 57, for example m=3,s=15, until the token matches.
                        if((im != 0) && ((im % 3) == 0) && ((isec % 15) == 0) && (isec!=0) && (PerformDoTokenSync)) {
                            if(DoJob) {
                                LogToRT("PerformDoTokenSync.Con. m3s15.m=" + im + ",s=" + isec);
                                SendToken();
                            }
                        }

                        // isec%55==0 with isec!=0 matches only second 55, so this runs at minutes
                        // 15, 30 and 45, three times per 60-minute cycle.
                        if ((im != 0) && ((im % 15) == 0) && ((isec % 55) == 0) && (isec!=0) && (PerformCheckSession)) {
                            if(DoJob) {
                                logger.info("TIMEX. Timer.iminute=" + im + ",isec=" + isec + ",PC=" + PerformCheckSession);
                                CheckSession(true);
                                LogToRT("PerformCheckSession.Con. m15s55.m=" + im + ",s=" + isec);
                            }
                        }

                        // Since im never reaches 90, only minute 45 matches: guest cleanup runs
                        // once per cycle and is not gated by DoJob.
                        if ((im != 0) && ((im % 45) == 0) && ((isec % 55) == 0) && (isec!=0)) {
                            LogToRT("Clean Out Guest. m45s55.m=" + im + ",s=" + isec);
                            GuestClean();
                        }

                        // Only minute 55 matches, so the renew broadcast goes to the service once
                        // per cycle unless a security report is running.
                        if ((im != 0) && ((im % 55) == 0) && ((isec % 55) == 0)&& (isec!=0)) {
                            if(!IsReportingSecurity) {
                                if(DoJob) {
                                    LogToRT("Renew SL Data.Con. m55s55.m=" + im + ",s=" + isec);
                                    ReqResp rr = new ReqResp();
                                    rr.ReqCode = Constant.REQUEST_RENEWSLDATA;
                                    BroadcastResult(Constant.RECEIVER_ACTIVITYID_SERVICE, rr);
                                }
                            }
                        }

                        // IsRunReportSecurity is set here and cleared at the end of
                        // ReportSecurityScore on the runner thread, or by the runner thread when
                        // the report fails. This stops a second report
                        // from starting while one is still going.
                        if ((im != 0) && ((im % 59) == 0) && ((isec % 55) == 0)&& (isec!=0)) {
                            // Runs at minute 59, second 55. The nested checks of both flags make
                            // sure a report thread is started only when none is requested or
                            // running.
                            if(!IsReportingSecurity) {
                                if(DoJob) {
                                    LogToRT("NOT.IsReportingSecurity.Con. m59s55.m=" + im + ",s=" + isec);
                                    if(!IsRunReportSecurity) {
                                        if(!IsReportingSecurity) {
                                            IsRunReportSecurity = true;
                                            RunnerReportSL();
                                        }
                                    }
                                }
                            }
                        }

                        // This check matches only isec 55 of minute 55, so ihour rises by one per
                        // 60-minute cycle.
                        if ((im != 0) && ((im % 55) == 0) && ((isec % 55) == 0) && (isec!=0)) {
                            // Hour counting is skipped while a report runs or DoJob is off. For
                            // example, markers 1 through 4 give ihour 1 (nothing), 2 (job
                            // request), 3 (news request) and 4 (reset to 0).
                            if(!IsReportingSecurity) {
                                if(DoJob) {
                                    ihour = ihour + 1;
                                    LogToRT("Hours m55s55, H=" + ihour);
                                    if (ihour == 2) {
                                        if (!updatewarga) {
                                            LogToRT("Equal 2 Hours. REQUEST_JOBEXEC.");
                                            updatewarga = true;
                                            ReqResp rr = new ReqResp();
                                            rr.ReqCode = Constant.REQUEST_JOBEXEC;
                                            BroadcastResult(Constant.RECEIVER_ACTIVITYID_SERVICE, rr);
                                            // Marks the job as not done in ConfigStorage after
                                            // broadcasting the request to the service.
                                            new ConfigStorage(ctx).SetJobDone(false);
                                        }
                                    }
                                    if (ihour == 3) {
                                        if (!updatenews) {
                                            LogToRT("Equal 3 Hours. REQUEST_NEWSUPDATE.");
                                            ReqResp rr = new ReqResp();
                                            rr.ReqCode = Constant.REQUEST_NEWSUPDATE;
                                            BroadcastResult(Constant.RECEIVER_ACTIVITYID_SERVICE, rr);

                                            updatenews = true;
                                        }
                                    }

                                    // The reset also clears IsReportingSecurity and both
                                    // once-per-cycle flags, so the next four-marker cycle can fire
                                    // both requests again.
                                    if (ihour > 3) {
                                        LogToRT("More than 3 Hours. RESET.");
                                        ihour = 0;
                                        updatenews = false;
                                        updatewarga = false;

                                        IsReportingSecurity = false;
                                    }
                                }
                            }
                        }

                        // Sends everything queued first; the scans after it only add new work when
                        // the queue is empty.
                        ProcessRequest();

                        if(DoGetPendingMessageGroup) {
                            GetPendingMessageGroup();
                        }

                        if(DoGetPendingFileUploader) {
                            GetPendingFileUploader();
                        }

                        // Undoes the 15 s login backoff after any pass that runs with a live
                        // session.
                        ithreadidle = 1000;

                    }
                }
                Thread.sleep(ithreadidle);

            } catch (InterruptedException e) {
                // Restore the interrupted status
                Thread.currentThread().interrupt();
                running = false;
                logger.info("-----< INTERRUPTED >---------");
                e.printStackTrace();

            }
            // Incremented on every pass, including failed logins, so the iretry == 0 block can run
            // at most once.
            iretry++;
        }
        // Once the loop ends in session mode, the stored login state is cleared and SESSION_EXIT
        // is broadcast to the service receiver.
        if(mode == MODE_SESSION_REQUIRED) {
            ConfigStorage cs = new ConfigStorage(this.ctx);
            cs.SetLoggedIn(false);
            ReqResp rr = new ReqResp();
            rr.ReqCode = "SESSION_EXIT";
            BroadcastSessionResult(Constant.RECEIVER_ACTIVITYID_SERVICE, rr);
            LogToRT("MODE_SESSION_REQUIRED.SESSION_EXIT");
        }
        LogToRT("Session Exit.");
        logger.info("Session Exit.");

    }

    /**
     * Deletes only when at least one guest exists: removes guests older than 1 hour and flags that
     * the warga list needs a refresh.
     */
    private void GuestClean() {
        Dbase dbase = new Dbase(ctx);
        int i = dbase.GetListGuestByGroupId("ALL");
        if(i > 0) {
            dbase.DeleteGuestOutLastXHour(1);
            ConfigStorage cs = new ConfigStorage(ctx);
            cs.SetRefreshWargaNeeded(true);
            LogToRT("Clean Out Guest. Executed.");
        }
    }

    /**
     * Logs in with the stored credentials and broadcasts the result to the service, and also to
     * the login screen when the login came from the UI.
     */
    private void HttpSessionInit(Http http) {
        ConfigStorage cs = new ConfigStorage(this.ctx);
        ReqResp rr = http.CreateSession(sUserId, sUserEmail, sPassword);
        if (rr.RespCode.equals("OK")) {
            logger.info("Login.New.Session.OK");
            this.IsSessionOK = true;
            this.sSessionID = rr.SessionID;
            cs.SetLoggedIn(true);
            if(cs.IsLoginViaUI()) {
                BroadcastSessionResult(Constant.RECEIVER_ACTIVITYID_LOGIN, rr);
            }
            BroadcastSessionResult(Constant.RECEIVER_ACTIVITYID_SERVICE, rr);
        }
        // On ERROR the loop backs off to 15 s. The four listed error codes stop the thread for
        // good, and a UI-started login stops on any error; other errors keep retrying. A response
        // that is neither OK nor ERROR changes nothing, so the next pass simply retries.
        if (rr.RespCode.equals("ERROR")) {
            ithreadidle = 15000;
            if((rr.ErrorCode.equals("EMAIL_NOT_EXIST")) || (rr.ErrorCode.equals("INVALID_PASSWORD")) ||
                    (rr.ErrorCode.equals("DBASE_LINK_ERROR")) || (rr.ErrorCode.equals("DBASE_SELECT_ERROR"))){
                running = false;
            }
            if(cs.IsLoginViaUI()) {
                BroadcastSessionResult(Constant.RECEIVER_ACTIVITYID_LOGIN, rr);
                running = false;
            }
            BroadcastSessionResult(Constant.RECEIVER_ACTIVITYID_SERVICE, rr);
        }
    }

    /**
     * Runs the report on its own thread after 250 ms so the loop keeps ticking.
     * ReportSecurityScore clears both report flags when it finishes.
     */
    private void RunnerReportSL() {
        Thread t = new Thread() {
            public void run() {
                try {
                    LogToRT("RunnerReportSL.Start.");
                    sleep(250);
                    ReportSecurityScore();
                    LogToRT("RunnerReportSL.Stop.");

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    IsReportingSecurity = false;
                    IsRunReportSecurity = false;
                }
            }
        };
        t.start();
    }

    /**
     * Writes a runtime log row only when MyApplication.USE_LOG_RUNTIME is on, opening a new Dbase
     * each time.
     */
    private void LogToRT(String smsg) {
        if(MyApplication.USE_LOG_RUNTIME) {
            Dbase dbase = new Dbase(ctx);
            dbase.AddRuntime(this.getClass().getName(), smsg);
        }
    }

    /**
     * Returns how many files were deleted, or 0 when the directory does not exist. Age is counted
     * in whole days with integer division, and a file goes only when that count is greater than
     * daysBack.
     */
    private int deleteFilesOlderThanNdays(int daysBack, String dirWay) {
        logger.info("deleteFilesOlderThanNdays >" + daysBack);
        int iret = 0;
        File directory = new File(dirWay);

        if(directory.exists()){
            Date now = new Date();
            File[] listFiles = directory.listFiles();
            int counter = 0;
            for(File listFile : listFiles) {
                // With daysBack 7, a file 7.9 days old becomes 7 and is kept, while an 8.1-day-old
                // file becomes 8 and is deleted.
                int lastModified = (int)((now.getTime() - listFile.lastModified()) / DAY_MILLIS);
                if(lastModified > daysBack){
                    if(!listFile.delete()){
                        logger.info("Unable to delete file: " + listFile);
                    }else{
                        counter++;
                    }
                }
            }
            iret = counter;
        }
        return iret;
    }

    /**
     * Removes files older than the 7-day threshold from the app's audio folder under external
     * storage.
     */
    private void CleanFiles() {
        LogToRT("CleanFiles");
        logger.info("<INTERNAL> CleanFiles...");
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kawalo/audio/";
        int i = deleteFilesOlderThanNdays(7, filename);
        logger.info("<INTERNAL> CleanFiles:" + filename + ", Count =" + i );

    }

    /**
     * Called with false on the first pass (no online check) and with true from the 15-minute
     * timer; it always cleans old files and checks whether data renewal is due.
     */
    private void CheckSession(boolean IsInit){
        CleanFiles();
        if(IsInit) {
            CheckOnline();
        }
        DoRenewData();
    }

    // Skipped when the last check was less than 15 minutes ago
    public void CheckOnline(){
        LogToRT("CheckOnline");
        boolean bstep = true;
        if(lLastCheckOnline != 0) {
            long ltick = System.currentTimeMillis();
            // The value is in seconds, not minutes: 900 seconds is the 15-minute window. For
            // example, 600 s since the last run aborts, and 1200 s proceeds.
            double lminute = (ltick - lLastCheckOnline) / (double)1000;
            logger.info("<INTERNAL> TIMEX.CheckOnline..ELAPSED FROM LAST=" + lminute + " seconds");
            if(lminute < (double)900) {
                logger.info("<INTERNAL> TIMEX.CheckOnline...Abort.Recently Checked.");
                LogToRT("CheckOnline.Abort.Recent");
                bstep = false;
            }
        }
        if(bstep) {
            LogToRT("CheckOnline.Execute");
            // Stores the timestamp before queuing, so calls within the next 15 minutes are skipped
            // even while these requests are still pending.
            lLastCheckOnline = System.currentTimeMillis();
            PerformCheckSession = false;
            logger.info("<INTERNAL> TIMEX.CheckOnline");
            ReqResp rr = new ReqResp();
            // Queues two requests: the online list is delivered to the main activity and the
            // warga-status list to the service, each tagged with the Dbase operation and table
            // name.
            rr.SetRequest(Constant.RECEIVER_ACTIVITYID_MAIN, Constant.REQUEST_GET_LIST_ONLINE);
            rr.SetDbaseOps(Constant.DBASEOPS_UPDATE, "Warga");
            AddRequest(rr);
            PerformCheckSession = true;

            logger.info("<WEBSVC> SvcGetListWargaStatus");
            ReqResp rrm = new ReqResp();
            rrm.SetRequest(Constant.RECEIVER_ACTIVITYID_SERVICE, Constant.REQUEST_GET_LIST_WARGASTATUS);
            rrm.SetDbaseOps(Constant.DBASEOPS_REFILL, "WargaStatus");
            AddRequest(rrm);
        }

    }

    /**
     * Starts one thread per queued entry; each thread executes its entry and removes it by ReqId
     * when done.
     */
    private void ProcessRequestOld() {
        if (lrr != null) {
            if (lrr.size() > 0) {
                for (Integer ic = 0; ic < lrr.size(); ic++) {
                    ReqResp rr = lrr.get(ic);
                    this.RunnerProcessRequest(rr);

                }
            }
        }
    }

    /**
     * Drains the queue in order on the loop thread. Entries added while draining are picked up in
     * the same call, because the loop re-reads lrr.size().
     */
    private void ProcessRequest() {
        if(IsProcessingRequest){
            return;
        }
        if (lrr != null) {
            if (lrr.size() > 0) {
                this.IsProcessingRequest = true;
                if (lrr.size() > 0) {
                    for (Integer ic = 0; ic < lrr.size(); ic++) {

                        ReqResp rr = lrr.get(ic);

                        CheckRR(rr,"begin<");
                        String sUID = rr.ReqId;
                        logger.info("--------- < Processing.ID=" + sUID + "\n");
                        logger.info("Session.Alive=" + this.sSessionID);
                        // The status checks below read RespCode, ErrorCode and ErrorMsg from rr,
                        // while rqr is the object that gets broadcast.
                        ReqResp rqr = http.Execute(rr);
                        if(rr.ReqCode.equals(Constant.REQUEST_FCMSEND_TOGROUP)){
                            logger.info("This is ChatGroupMsg.with.UID=" + rr.Data1);
                        }
                        if(rr.RespCode.equals("OK") &&
                                (rr.ReqCode.equals(Constant.REQUEST_FCMSEND_TOGROUP))){
                            logger.info("ChatGroupMsg.Updating status.UID=" + rr.Data1);
                            Dbase dbase = new Dbase(ctx);
                            dbase.ChatMsgUpdateMessageStatus(rr.Data1, MessageDetails.STATUS_DELIVERED);
                            rr.RespCode =  MessageDetails.STATUS_DELIVERED;
                            String s = rr.Data1;
                            // A UID containing "LONG" marks a continuation part: its text is
                            // appended to the message whose UID has "LONG" removed, the part row
                            // is deleted, and the chat screen is told. For example, "abcLONG" is
                            // merged into "abc".
                            if(s.contains("LONG")){
                                String sOld = s.replace("LONG","");
                                String sNewText = dbase.GetChatMsgTextByUID(sOld);
                                String sOldText = dbase.GetChatMsgTextByUID(s);
                                dbase.ChatMsgUpdateMessageText(sOld, sNewText + sOldText);
                                dbase.RemoveChatMsg(s,"EMPTY");
                                rr.ReqCode = Constant.REQUEST_SEND_FCM_LONG;
                                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);
                            }
                        }
                        // Upload outcome. OK marks the row delivered, starts the FCM manager and
                        // notifies the profile or group-info screen. Failed uploads for profile,
                        // groupinfo or feed are marked permanently undelivered; any other failed
                        // upload is set back to in-progress.
                        if(rr.ReqCode.equals(Constant.REQUEST_UPLOAD_FILE)) {
                            if(rr.RespCode.equals("OK")){
                                Dbase dbase = new Dbase(ctx);
                                dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_DELIVERED);
                                fcm.StartWorking();
                                if(rr.Data1.contains("profile")) {
                                    BroadcastResult(Constant.RECEIVER_ACTIVITYID_MYPROFILE, rqr);
                                }else{
                                    if(rr.Data1.contains("groupinfo")) {
                                        BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO, rqr);
                                    }
                                }
                            }else{
                                Dbase dbase = new Dbase(ctx);
                                if(rr.Data1.contains("profile")) {
                                    dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                                    BroadcastResult(Constant.RECEIVER_ACTIVITYID_MYPROFILE, rqr);
                                }else{
                                    if (rr.Data1.contains("groupinfo")) {
                                        dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                                        BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO, rqr);
                                    }else {
                                        if(rr.Data1.contains("feed") || rr.Data1.contains("FEED")){
                                            dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                                        }else {
                                            dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_INPROGRESS);
                                        }
                                    }
                                }
                            }
                        }

                        // After SESSION_ERROR the next pass logs in again, but this request is
                        // still removed below and is not resent.
                        if (rr.RespCode.equals("ERROR")) {
                            if (rr.ErrorCode.equals("SESSION_ERROR")) {
                                logger.info("WARNING!! SESSION_ERROR. Maybe Expired.");
                                this.IsSessionOK = false;

                            }
                            if(rr.ErrorMsg.equals("TIMED_OUT")){
                                BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO, rqr);
                            }
                        }
                        CheckRR(rr,"end>");
                        // Every request's result goes to its own Requestor, whatever happened
                        // above, and the entry is then removed from the queue.
                        BroadcastResult(rr.Requestor, rqr);
                        RemoveRequest(rr.ReqId);
                        // RemoveRequest took out the entry at index ic, which shifts the next
                        // entry into that slot; stepping back keeps it from being skipped.
                        ic--;
                    }
                }
            }
        }
        // Cleared on every exit path, including when the queue was empty, so the pending scans can
        // run later in the same pass.
        this.IsProcessingRequest = false;
    }

    /**
     * Runs RequestAction on a new thread after a 50 ms delay, so the caller does not wait for the
     * network.
     */
    private void RunnerProcessRequest(ReqResp rr){
        Thread t = new Thread() {
            public void run() {
                try {
                    sleep(50);
                    RequestAction(rr);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Handles a single request with the same outcome rules as the body of ProcessRequest, but on
     * the caller's thread; null is ignored.
     */
    private void RequestAction(ReqResp rr) {
        if(rr == null){
            return;
        }

        CheckRR(rr,"begin<");
        String sUID = rr.ReqId;
        logger.info("--------- < Processing.ID=" + sUID + "\n");
        logger.info("Session.Alive=" + this.sSessionID);
        ReqResp rqr = http.Execute(rr);
        if(rr.ReqCode.equals(Constant.REQUEST_FCMSEND_TOGROUP)){
            logger.info("This is ChatGroupMsg.with.UID=" + rr.Data1);
        }
        if(rr.RespCode.equals("OK") &&
                (rr.ReqCode.equals(Constant.REQUEST_FCMSEND_TOGROUP))){
            logger.info("ChatGroupMsg.Updating status.UID=" + rr.Data1);
            Dbase dbase = new Dbase(ctx);
            dbase.ChatMsgUpdateMessageStatus(rr.Data1, MessageDetails.STATUS_DELIVERED);
            rr.RespCode =  MessageDetails.STATUS_DELIVERED;
            String s = rr.Data1;
            if(s.contains("LONG")){
                String sOld = s.replace("LONG","");
                String sNewText = dbase.GetChatMsgTextByUID(sOld);
                String sOldText = dbase.GetChatMsgTextByUID(s);
                dbase.ChatMsgUpdateMessageText(sOld, sNewText + sOldText);
                dbase.RemoveChatMsg(s,"EMPTY");
                rr.ReqCode = Constant.REQUEST_SEND_FCM_LONG;
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);
            }
        }
        if(rr.ReqCode.equals(Constant.REQUEST_UPLOAD_FILE)) {
            if(rr.RespCode.equals("OK")){
                Dbase dbase = new Dbase(ctx);
                dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_DELIVERED);
                fcm.StartWorking();
                if(rr.Data1.contains("profile")) {
                    BroadcastResult(Constant.RECEIVER_ACTIVITYID_MYPROFILE, rqr);
                }else{
                    if(rr.Data1.contains("groupinfo")) {
                        BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO, rqr);
                    }
                }
            }else{
                Dbase dbase = new Dbase(ctx);
                if(rr.Data1.contains("profile")) {
                    dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                    BroadcastResult(Constant.RECEIVER_ACTIVITYID_MYPROFILE, rqr);
                }else{
                    if (rr.Data1.contains("groupinfo")) {
                        dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                        BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO, rqr);
                    }else {
                        if(rr.Data1.contains("feed") || rr.Data1.contains("FEED")){
                            dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                        }else {
                            dbase.FileUploaderUpdateStatus(rr.Data1, MessageDetails.STATUS_INPROGRESS);
                        }
                    }
                }
            }
        }

        if (rr.RespCode.equals("ERROR")) {
            if (rr.ErrorCode.equals("SESSION_ERROR")) {
                logger.info("WARNING!! SESSION_ERROR. Maybe Expired.");
                this.IsSessionOK = false;

            }
            if(rr.ErrorMsg.equals("TIMED_OUT")){
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO, rqr);
            }
        }
        CheckRR(rr,"end>");
        BroadcastResult(rr.Requestor, rqr);
        RemoveRequest(rr.ReqId);

    }

    public void AddRequest_old(ReqResp rr){
        logger.info("--------- < START.AddRequest() > ---------");
        lrr.add(rr);
        logger.info("ADDED.");
        logger.info("--------- < END.AddRequest() > ---------");
    }

    /**
     * A fresh ListIterator sits at index 0, so lbi.add inserts at the front. When three requests
     * A, B and C are added to an empty queue, it ends up as [C, B, A].
     */
    public void AddRequest(ReqResp rr){
        logger.info("--------- > Adding.ID=" + rr.ReqId + "\n");
        ListIterator<ReqResp> lbi = lrr.listIterator();
        if(lrr.size() > 0) {
            lbi.add(rr);
            logger.info("--------- > EXIST.ADDED.");
        }else{
            lrr.add(rr);
            logger.info("--------- > EMPTY.ADDED.");
        }
    }

    /**
     * Removes only the first entry with a matching ReqId and stops there; a
     * ConcurrentModificationException from the removal is logged, not rethrown.
     */
    private void RemoveRequest(String u){
        Iterator<ReqResp> lbi = lrr.iterator();
        while (lbi.hasNext()) {
            ReqResp rro = lbi.next();
            if(rro.ReqId.equals(u)) {
                logger.info("--------- > Removing.ID=" + u.toString() + "\n");
                try {
                    lbi.remove();
                }catch(ConcurrentModificationException cme){
                    logger.info("--------- > [ CME ] W A R N I N G!!!!! For.ID=" + u.toString() + "\n");
                }
                break;
            }
        }
    }

    /**
     * Re-enables the per-pass group-message scan that GetPendingMessageGroup switches off when it
     * finds nothing.
     */
    public void ShouldCheckPendingMsgGroup(boolean b){
        this.DoGetPendingMessageGroup = b;
    }

    /**
     * Returns how many messages were queued. It does nothing while the queue is busy, so messages
     * still queued are not added twice, and it turns itself off when the database has none.
     */
    private int GetPendingMessageGroup() {
        logger.info("GetPendingMessageGroup().lrr.count=" + this.lrr.size());
        if((this.IsProcessingRequest == true) || (this.lrr.size() > 0)) {
            logger.info("GetPendingMessageGroup().CANCEL.Still Processing.");
            return 0;
        }

        Dbase dbase = new Dbase(ctx);
        List<MessageDetails> lmds = dbase.GetListChatMsgPendingGroup();
        if(lmds.size() <= 0) {
            logger.info("GetPendingMessageGroup...NO PENDING GROUP MESSAGE.\n\n ");
            DoGetPendingMessageGroup = false;
            return 0;
        }
        // Because AddRequest inserts at the front, pending messages are sent in reverse of the
        // order Dbase returned them.
        for(Integer ic=0; ic<(lmds.size()); ic++) {
                PutRequest(lmds.get(ic));
        }
        logger.info("GetPendingMessageGroup...Count=" + lmds.size());
        return lmds.size();

    }

    /**
     * Re-enables the per-pass upload scan that GetPendingFileUploader switches off when it finds
     * nothing.
     */
    public void ShouldCheckPendingFileUploader(boolean b){
        this.DoGetPendingFileUploader = b;
    }

    /**
     * It runs on every pass until no pending upload is left or ShouldCheckPendingFileUploader(false)
     * is called. Like GetPendingMessageGroup, it waits for an empty queue, so an upload still queued
     * is not added twice.
     */
    private int GetPendingFileUploader() {
        logger.info("GetPendingFileUploader()");
        if((this.IsProcessingRequest == true) || (this.lrr.size() > 0)) {
            return 0;
        }

        Dbase dbase = new Dbase(ctx);
        // Each pending row becomes one queued upload. Rows whose file cannot be read are marked
        // permanently undelivered inside PutFileUploaderRequest and are not queued.
        List<FileUploader> larr = dbase.GetListFileUploadPending();
        if(larr.size() <= 0) {
            logger.info("GetPendingFileUploader...NO PENDING FILE UPLOADER.\n\n ");
            DoGetPendingFileUploader = false;
            return 0;
        }
        for(Integer ic=0; ic<(larr.size()); ic++) {
            PutFileUploaderRequest(larr.get(ic));
        }
        logger.info("GetPendingFileUploader...Count=" + larr.size());
        return larr.size();

    }

    /**
     * Builds a group-send request whose JSON carries the group name as title, the text, the Gson
     * form of the whole message and its UID. It needs XGroup to be set on the message.
     */
    public void PutRequest(MessageDetails fcmMessageDetails){
        Gson g = new Gson();

        logger.info("<WEBSVC> SvcSendToGroup");
        ReqResp rr = new ReqResp();
        rr.SetRequest(Constant.RECEIVER_ACTIVITYID_CHATTING, Constant.REQUEST_FCMSEND_TOGROUP);
        rr.JsonAdd("Message","MsgDetailsGroup");
        rr.JsonAdd("Title",fcmMessageDetails.XGroup.GroupName);
        rr.JsonAdd("Body",fcmMessageDetails.MsgText);
        rr.JsonAdd("GroupId",fcmMessageDetails.GroupId);
        rr.JsonAdd("FcmMessageDetails",g.toJson(fcmMessageDetails));
        rr.JsonAdd("ClassName","class zenvavia.com.wargakita1.model.MessageDetails");
        rr.JsonAdd("UID",fcmMessageDetails.UID);
        // Only audio/amr file messages go out with HIGH priority; every other message is NORMAL.
        if((fcmMessageDetails.IsFile.equals("YES")) && (fcmMessageDetails.FileMime.equals("audio/amr"))) {
            rr.JsonAdd("FcmPriority", "HIGH");
        }else{
            rr.JsonAdd("FcmPriority", "NORMAL");
        }
        logger.info("PutRequest()...Adding Request.");
        AddRequest(rr);

    }

    /**
     * Reads the file behind the stored URI, Base64-encodes it and queues an upload request. When
     * the path cannot be resolved it returns without queuing or changing the row's status.
     */
    public void PutFileUploaderRequest(FileUploader fu){
        logger.info("<WEBSVC> PutFileUploaderRequest");
        ReqResp rr = new ReqResp();
        rr.SetRequest(Constant.RECEIVER_ACTIVITYID_SERVICE, Constant.REQUEST_UPLOAD_FILE);
        Uri uri = Uri.parse(fu.URIString);
        logger.info("<WEBSVC> PutFileUploaderRequest.uri=" + uri.toString());
        String SImageData = "";
        // Images are decoded with orientation applied and re-encoded as quality-100 JPEG, so the
        // bytes sent are not the original file. A null bitmap leaves ImageData empty, and the
        // request is still queued.
        if (fu.Mime.contains("image")) {
            logger.info("<WEBSVC> PutFileUploaderRequest.Image Found.");
            try {
                Bitmap bmp = MyUtils.GetCorrectlyOrientedImage(this.ctx,uri,"URI");
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (bmp != null) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] imageBytes = baos.toByteArray();
                    SImageData = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                }
            }catch(FileNotFoundException fnfe){
                logger.info("FILE NOT FOUND.");
                Dbase dbase = new Dbase(ctx);
                dbase.FileUploaderUpdateStatus(fu.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                return;
            } catch (IOException e) {
                logger.info("IO FILE NOT FOUND.");
                Dbase dbase = new Dbase(ctx);
                dbase.FileUploaderUpdateStatus(fu.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                return;
            }catch(SecurityException se){
                logger.info("Security Exception.");
                Dbase dbase = new Dbase(ctx);
                dbase.FileUploaderUpdateStatus(fu.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                return;
            }
        }else {
            if ((fu.Mime.contains("pdf")) || (fu.Mime.contains("amr")) ||
                    (fu.Mime.contains("mp4")) || (fu.Mime.contains("mpeg")) ||
                    (fu.Mime.contains("avi")) || (fu.Mime.contains("3gpp")) ||
                    (fu.Mime.contains("3gp")) || (fu.Mime.contains("flac")) ||
                    (fu.Mime.contains("mp3")) || (fu.Mime.contains("m4v")) ||
                    (fu.Mime.contains("excel")) || (fu.Mime.contains("msword")) ||
                    (fu.Mime.contains("officedocument.spreadsheetml.sheet")) ||
                    (fu.Mime.contains("officedocument.wordprocessingml.document"))
                    ) {
                logger.info("<WEBSVC> PutFileUploaderRequest.LISTED FILE Found.");
                String filePath = MyUtils.getPath(ctx, uri);
                if (filePath == null) {
                    return;
                }

                File file = new File(filePath);
                // The buffer size comes from File.length() cast to int, and the whole buffer is
                // filled with a single read call.
                byte[] b = new byte[(int) file.length()];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {

                    BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
                    fileInputStream.read(b, 0, b.length);
                    fileInputStream.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    logger.info("FileNotFoundException Exception.");
                    Dbase dbase = new Dbase(ctx);
                    dbase.FileUploaderUpdateStatus(fu.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.info(" ERROR Exception=" + e.toString());
                    Dbase dbase = new Dbase(ctx);
                    dbase.FileUploaderUpdateStatus(fu.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                    return;
                }

                SImageData = Base64.encodeToString(b, Base64.DEFAULT);
                logger.info("Any file OK.");
            }else{
                // Unlisted MIME types take the same read-and-encode path as the listed ones.
                logger.info("<WEBSVC> PutFileUploaderRequest.ANY FILE Found.");
                String filePath = MyUtils.getPath(ctx, uri);
                if (filePath == null) {
                    return;
                }

                File file = new File(filePath);
                byte[] b = new byte[(int) file.length()];
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {

                    BufferedInputStream fileInputStream = new BufferedInputStream(new FileInputStream(file));
                    fileInputStream.read(b, 0, b.length);
                    fileInputStream.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    logger.info("FileNotFoundException Exception.");
                    Dbase dbase = new Dbase(ctx);
                    dbase.FileUploaderUpdateStatus(fu.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.info(" ERROR Exception=" + e.toString());
                    Dbase dbase = new Dbase(ctx);
                    dbase.FileUploaderUpdateStatus(fu.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                    return;
                }

                SImageData = Base64.encodeToString(b, Base64.DEFAULT);
                logger.info("pdf OK.");

            }
        }

        // Payload fields for the upload; FileName is the name to use on the server and UID ties
        // the result back to the upload row.
        rr.JsonAdd("ImageData", SImageData);
        rr.JsonAdd("FileName", fu.FNOnServer);
        rr.JsonAdd("Mime",fu.Mime);
        rr.JsonAdd("UID", fu.UID);
        rr.JsonAdd("IsProfile",fu.IsProfile);
        logger.info("<WEBSVC> SvcUploadImage.FileName=" + fu.FNOnServer);
        logger.info("PutFileUploaderRequest()...Adding Request.");
        AddRequest(rr);

    }

    /**
     * Logs the request's id, codes and error fields with a tag, so the begin and end states of
     * each request can be compared.
     */
    private void CheckRR(ReqResp rr, String exten){
        logger.info(exten + ".chk.rr.ReqId=" + rr.ReqId);
        logger.info(exten + ".chk.rr.ReqCode=" + rr.ReqCode);
        logger.info(exten + ".chk.rr.RespCode=" + rr.RespCode);
        logger.info(exten + ".chk.rr.ErrCode=" + rr.ErrorCode);
        logger.info(exten + ".chk.rr.ErrMsg=" + rr.ErrorMsg);
    }

    /**
     * Clears the JSON body from rr, which changes the caller's object, before wrapping it.
     * setPackage limits delivery to receivers in this app.
     */
    private void BroadcastSessionResult(String sActivityName, ReqResp rr) {
        BroadcastData bcd = new BroadcastData(sActivityName);
        rr.ClearJson();
        bcd.SetRR(rr);
        Intent intent = new Intent();
        intent.setAction(Constant.BCASTACTION_WARGAKITA);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(Constant.EXTRA_BROADCASTDATA, bcd);
        ctx.sendBroadcast(intent);
    }

    /**
     * Same as BroadcastSessionResult: strips the JSON, wraps rr in BroadcastData for the named
     * receiver and sends an in-app broadcast.
     */
    private void BroadcastResult(String sActivityName, ReqResp rr) {
        BroadcastData bcd = new BroadcastData(sActivityName);
        rr.ClearJson();
        bcd.SetRR(rr);
        Intent intent = new Intent();
        intent.setAction(Constant.BCASTACTION_WARGAKITA);
        intent.setPackage(ctx.getPackageName());
        intent.putExtra(Constant.EXTRA_BROADCASTDATA, bcd);
        ctx.sendBroadcast(intent);
    }

    /**
     * Returns true only when the stored token already equals the profile's FCMID; in that case it
     * also stops further token syncs.
     */
    private boolean SendToken() {
        LogToRT("SendToken");
        boolean isUpdate = false;
        ConfigStorage cs = new ConfigStorage(ctx);
        // Not uploaded yet. A real token is trimmed if needed, then either marked as matched or
        // queued for upload; an "EMPTY" token is fetched again from Firebase once more than 5
        // tries have passed.
        if (cs.GetFirebaseTokenUploaded().equals("NO")) {
            iTokenSendTry = iTokenSendTry + 1;
            if (!cs.GetFirebaseToken().equals("EMPTY")) {
                if (cs.GetFirebaseToken().contains("token")) {
                    // A stored value containing "token" is cut to characters 10 through 161, a
                    // 152-character slice; the stored value has to be at least 162 characters
                    // long.
                    cs.SetFirebaseToken(cs.GetFirebaseToken().substring(10, 162));
                }
                logger.info("Token look OK. Matching...");
                if (cs.GetMyProfile().FCMID.equals(cs.GetFirebaseToken())) {
                    logger.info("Token already MATCH.");
                    isUpdate = true;
                    cs.SetFirebaseTokenUploaded("YES");
                    PerformDoTokenSync = false;
                    iTokenSendTry = 0;
                } else {
                    logger.info("Token uploading...");
                    ReqResp rr = new ReqResp();
                    rr.SetRequest(Constant.RECEIVER_ACTIVITYID_SERVICE, Constant.REQUEST_UPDATEFCMTOKEN);
                    rr.JsonAdd("FcmDevId", cs.GetFirebaseToken());
                    AddRequest(rr);
                }
            } else {
                logger.info("Still in local. Token NOT VALID=" + cs.GetFirebaseToken());
                if(iTokenSendTry > 5){
                    String token = FirebaseInstanceId.getInstance().getToken();
                    cs.SetFirebaseToken(token);
                    logger.info("Still in local. FORCING TOKEN=" + cs.GetFirebaseToken());

                }
            }
        } else {
            if (!cs.GetFirebaseToken().equals("EMPTY")) {
                logger.info("Token look OK. Matching...");
                if (cs.GetMyProfile().FCMID.equals(cs.GetFirebaseToken())) {
                    logger.info("Token Sync OK.");
                    isUpdate = true;
                    PerformDoTokenSync = false;
                } else {
                    logger.info("Token NOT MATCH. Scheduled for update...");
                    cs.SetFirebaseTokenUploaded("NO");
                }
            } else {
                logger.info("Uploaded.Token INVALID.");
            }
        }
        return isUpdate;
    }

    /**
     * Posts the binary request built by WriteData and skips a short and a byte of response header.
     * A status int of 0 means latitude and longitude ints follow. Only an IOException is caught.
     */
    private Boolean RequestLocation(int CID, int LAC){
        logger.info("RequestLocation... CID=" + CID + ", LAC=" + LAC);
        Boolean bisok = false;

        try {
            HttpURLConnection httpConnection = (HttpURLConnection) new URL(
                    "http://www.google.com/glm/mmap").openConnection();
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoOutput(true);
            httpConnection.setDoInput(true);
            httpConnection.connect();

            WriteData(httpConnection.getOutputStream(), CID, LAC);

            InputStream inputStream = httpConnection.getInputStream();
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            dataInputStream.readShort();
            dataInputStream.readByte();
            int code = dataInputStream.readInt();
            if (code == 0) {

                myLatitude = dataInputStream.readInt();
                myLongitude = dataInputStream.readInt();
                bisok =true;
                logger.info("RequestLocation. Lat=" + myLatitude + " , Long=" + myLongitude);
            }else{
                logger.info("RequestLocation. FAILED. Code=" + code);
            }

        } catch (IOException e) {
            e.printStackTrace();
            logger.info("RequestLocation.error=" + e.toString());
        }
        return bisok;
    }

    /**
     * DataOutputStream writes every value big-endian and each writeUTF as a 2-byte length followed
     * by modified UTF-8, so the order and types here fix the byte layout sent.
     */
    private void WriteData(OutputStream out, int CID, int LAC) throws IOException {
        DataOutputStream dataOutputStream = new DataOutputStream(out);
        dataOutputStream.writeShort(21);
        dataOutputStream.writeLong(0);
        dataOutputStream.writeUTF("en");
        dataOutputStream.writeUTF("Android");
        dataOutputStream.writeUTF("1.0");
        dataOutputStream.writeUTF("Web");
        dataOutputStream.writeByte(27);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(3);
        dataOutputStream.writeUTF("");

        dataOutputStream.writeInt(CID);
        dataOutputStream.writeInt(LAC);

        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.writeInt(0);
        dataOutputStream.flush();
    }

    /**
     * Scores every group with EnableFeaSecurity "YES" as the average of its checkpoint score and
     * its guest score, and stores the result as the group's secure level. For example, a
     * checkpoint score of 75 with a guest score of 0 (treated as 50) gives "62.50".
     */
    private void ReportSecurityScore(){
        // Set at the start so that, while the report runs, the run loop skips its renew, report
        // and hour-counting blocks.
        IsReportingSecurity = true;
        LogToRT("ReportSecurityScore");
        float scorecp = 0;
        float scoreguest = 0;
        float totscore = 0;
        Dbase dbase = new Dbase(ctx);
        List<TGroup> groups = dbase.GetListGroup();
        if((groups != null) && (groups.size() > 0)) {
            boolean bfea = false;
            for (Integer ic = 0; ic < groups.size(); ic++) {
                if (groups.get(ic).EnableFeaSecurity.equals("YES")) {
                    logger.info("ReportSecurityScore().FEA ENABLED.Name=" + groups.get(ic).GroupName);
                    bfea = true;

                    scorecp = ReportCPGroup(groups.get(ic));
                    scoreguest = ReportGuestGroup(groups.get(ic));
                    if(scoreguest <= 0){
                        scoreguest = 50;
                    }
                    totscore = (scorecp + scoreguest) / 2;
                    // Locale.US makes sure the stored score uses a dot as the decimal separator
                    // whatever the device locale.
                    String sscore = String.format(Locale.US, "%.2f", totscore);
                    dbase.UpdateGroupSecureLevel(groups.get(ic).GroupId,sscore);
                    logger.info("scorecp=" + scorecp + ",scoreguest=" + scoreguest + ", totalscore=" +  sscore);
                    LogToRT("GRP=" + groups.get(ic).GroupName + ",SL=" + sscore);
                }
            }
            // Only when at least one group was scored: the main screen gets EVENT_REPORTCP and the
            // group list is flagged for refresh.
            if(bfea) {
                ReqResp rc = new ReqResp();
                rc.ReqCode = Constant.EVENT_REPORTCP;
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN, rc);
                ConfigStorage cs = new ConfigStorage(ctx);
                cs.SetRefreshGroupNeeded(true);
            }
        }else{
            logger.info("NOT JOINING TO ANY GROUP");
        }
        IsReportingSecurity = false;
        IsRunReportSecurity = false;
    }

    /**
     * Guest score over the last 3 hours: total guest score divided by guest count, times 100. For
     * example, a score of 3 across 4 guests gives 75, and a score of 0 gives 0 without dividing.
     */
    private float ReportGuestGroup(TGroup tGroup) {
        Float fsummaryguest = Float.valueOf(0.0f);
        Dbase dbase = new Dbase(ctx);
        Float itotalguest = Float.valueOf((float)dbase.GetGuestCountLastXHour(tGroup.GroupId, 3));
        Float itotalscore = Float.valueOf((float)dbase.GetGuestScoreByGroupIdLastXHour(tGroup.GroupId, 3));

        Float fsummary = 0f;
        if(itotalscore == 0){
            fsummary = 0f;
        }else{
            fsummary = (itotalscore / itotalguest) * 100;
        }
        Log.i("zenvavia","GuestSummary=" + Float.toString(fsummary));

        return fsummary;
    }

    /**
     * Returns 0 for a group with no zones; otherwise it scores the group's zones.
     */
    private float ReportCPGroup(TGroup tGroup) {
        float fret = 0;
        Dbase dbase = new Dbase(ctx);
        List<CPZone> zones = dbase.GetListZoneByGroupId(tGroup.GroupId);
        if(zones.size() > 0) {
            fret = ReportCPZoneEx(zones, tGroup);
        }
        return fret;
    }

    private float ReportCPZoneEx(List<CPZone> zones, TGroup tGroup) {
        List<Integer> li = new ArrayList<Integer>();
        List<Integer> ltarget = new ArrayList<Integer>();
        Float RI = 0f;
        Dbase dbase = new Dbase(ctx);
        // Only the first five zones count; with 8 zones, itot becomes 5. The caller passes a
        // non-empty list, so li.size() is at least 1 at the final division.
        float itot = zones.size();
        int iflag = 5;
        if(itot > iflag){
            itot = (float)iflag;
        }

        for(int ix=0; ix < itot; ix++){
            int icount = dbase.GetListTCheckPointLastXHour(zones.get(ix).ZoneDesc, 2,tGroup.GroupId);
            li.add(icount);
            // TargetCP must parse as an int; a NumberFormatException propagates up to the report
            // thread's handler.
            ltarget.add(Integer.parseInt(zones.get(ix).TargetCP));
            logger.info("SL.Zone=" + zones.get(ix).ZoneDesc + ",count=" + icount);
        }

        List<Float> lfval = new ArrayList<Float>();
        Float ftot = 0f;
        for(int il=0; il<li.size(); il++){
            Float ival = (float)li.get(il);
            Float ifitur = (float)ltarget.get(il);
            Float fval = 0f;
            // Each zone scores its checkpoints from the last 2 hours against its target, and the
            // zone scores are averaged. For example, counts 2 and 4 against targets 4 and 4 give
            // 50 and 100, so 75. A zone with no checkpoints or a target of 0 scores 0 without
            // dividing. Scores are not capped: 6 against a target of 4 gives 150.
            if(ival > 0 && ifitur > 0){
                fval = (ival / ifitur)  * 100;
            }
            logger.info("li.count=" + li.get(il) + ",lval.percent=" + Float.toString(fval));
            lfval.add(fval);
            ftot = ftot + fval;
        }
        RI = ftot / li.size();

        return RI;
    }

    /**
     * Alternative checkpoint score over the first six zones in the last hour. Each zone's share of
     * all checkpoints is compared with the top share, and zones above 90% of it count as
     * qualifying. For example, counts 5, 5 and 1 give ratios 100, 100 and 20, so 2 of 3 qualify
     * and the score is 66.67.
     */
    private float ReportCPZone(List<CPZone> zones, TGroup tGroup) {
        List<Integer> li = new ArrayList<Integer>();
        Float RI = 0f;
        Dbase dbase = new Dbase(ctx);
        float itot = zones.size();
        Log.i("zenvavia","itot=" + itot);
        int iflag = 6;
        if(itot > iflag){
            itot = (float)iflag;
        }
        int icount = 0;
        for(int ix=0; ix < itot; ix++){
            int izone = dbase.GetListTCheckPointLastXHour(zones.get(ix).ZoneDesc, 1,tGroup.GroupId);
            icount = icount + izone;
            li.add(izone);
        }

        List<Float> lfval = new ArrayList<Float>();
        Float ftop = 0f;
        for(int il=0; il<li.size(); il++){
            Float ival = (float)li.get(il);
            Float icont = (float)icount;
            Float fval = (ival / icont)  * 100;
            Log.i("zenvavia","li=" + li.get(il) + ",icount=" + icount + ",ival=" + Float.toString(fval));
            lfval.add(fval);
            if(fval > ftop){
                ftop = fval;
            }
        }

        Log.i("zenvavia","top=" + Float.toString(ftop));

        Float fqual = 0f;
        for(int il=0; il<lfval.size(); il++){
            Float fthres = (lfval.get(il) / ftop) * 100;
            Log.i("zenvavia","thres=" + Float.toString(fthres));
            if(fthres > 90) {
                fqual = fqual + 1;
            }
        }

        RI = (fqual / itot) * 100;
        Log.i("zenvavia","score=" + Float.toString(RI));

        Log.i("zenvavia","CPSummary=" + RI);

        return RI;
    }

    /**
     * Passes 1 to Dbase.CleanGuest to clear guest records.
     */
    public void DoDeleteGuest(){
        logger.info("DoDeleteGuest....");
        Dbase dbase = new Dbase(ctx);
        dbase.CleanGuest(1);
    }

    /**
     * When getTimeAgo reports 4 or more hours since sBeginDT, it flags a warga data renewal, moves
     * the baseline to now and deletes guests. Because getTimeAgo gives 0 from 24 hours on, the
     * check only fires for gaps of 4 to 23 hours.
     */
    public void DoRenewData(){
        LogToRT("DoRenewData");
        logger.info("DoRenewData.Check...");
        long lhour = getTimeAgo(this.sBeginDT);
        if(lhour >= 4){
            LogToRT("DoRenewData.NEEDED.");
            logger.info("DoRenewData.Needed.");

            ConfigStorage cs = new ConfigStorage(this.ctx);
            cs.SetRenewDataWargaNeeded(true);

            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            TimeZone zone = TimeZone.getDefault();
            dateFormat.setTimeZone(zone);
            this.sBeginDT = dateFormat.format(new Date());

            DoDeleteGuest();
        }
    }

    // Whole hours elapsed since the given time when between 90 minutes and 24 hours, otherwise 0
    private long getTimeAgo(String sParam1){
        SimpleDateFormat dateFormat;
        java.util.Date d;
        long l = 0;
        dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            // Parses in the default zone, matching how sBeginDT was formatted; a parse failure
            // leaves l at 0, and the method then returns 0.
            d = dateFormat.parse(sParam1);
            l = d.getTime();
        } catch (ParseException e) {
            logger.info("getTimeAgo.error=" + e.toString());
            e.printStackTrace();
        }
        final long lconvert = l;
        final long lloop = 10000000000000L;
        if(lconvert < lloop){
            final long lcm = System.currentTimeMillis();
            if (lconvert == 0) {
                return 0;
            }
            if (lconvert <= lcm && lconvert > 0) {
                final long diff = lcm - lconvert;
                if(diff < MINUTE_MILLIS){
                    return 0;
                }
                if (diff < 2 * MINUTE_MILLIS) {
                    return 0;
                }
                if (diff < 50 * MINUTE_MILLIS) {
                    return 0;
                }
                // Every gap under 90 minutes returns 0 through the branches above.
                if (diff < 90 * MINUTE_MILLIS) {
                    return 0;
                }
                if (diff < 24 * HOUR_MILLIS) {
                    // Integer division truncates, so a gap of 5 hours 30 minutes returns 5.
                    return  diff / HOUR_MILLIS;
                }
                if (diff < 48 * HOUR_MILLIS) {
                    return 0;
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Has to be called before any upload succeeds, because that path calls fcm.StartWorking().
     */
    public void SetFcmMan(FcmManager fcm) {
        this.fcm = fcm;
    }

    /**
     * Only sets IsRunReportSecurity. While it stays true, the run loop's minute-59 check will not
     * start a report; a finished or failed report clears it.
     */
    public void RunReportSecurity(){
        IsRunReportSecurity = true;
    }

    /**
     * Starts a report thread right away without checking or setting IsRunReportSecurity;
     * ReportSecurityScore clears both flags when it finishes.
     */
    public void RunReportSecurityNow(){
        RunnerReportSL();
    }
}
