/*
 * Runs as a background thread that sends queued chat messages, group feeds, friend-link requests
 * (Wfromto) and guest notices as Firebase Cloud Messaging pushes over HTTP. It records each
 * delivery status in Dbase or ConfigStorage and broadcasts the outcome to the app's screens. Other
 * threads enqueue work through the Add methods, which also interrupt the thread's sleep. Each pass
 * of the run loop first drains the four in-memory lists, then refills any empty list from storage.
 * An item that fails stays queued and is retried on later passes until its Try limit is reached;
 * it is then marked permanently undelivered or handed over to the database.
 */
package zenvavia.com.wargakita1.cloud;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.Wfromto;
import zenvavia.com.wargakita1.utils.ALogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FcmManager extends Thread {

    /**
     * Context used to open Dbase and ConfigStorage and to send result broadcasts; it must be set
     * before the thread starts.
     */
    Context ctx=null;

    /**
     * Chat, feed and guest items are compared with this before their Try is incremented. An item
     * whose Try is 0 when first processed therefore leaves the in-memory retry on its eleventh
     * failure. Wfromto items use a limit of 3 inside their own send method instead.
     */
    public static int MAX_FCM_TRY=10;
    boolean firsttime=true;
    /**
     * Counts storage polls that found all queues empty and loaded nothing. Each GetPending method
     * except the Wfromto one adds one. It is reset to 0 when records are loaded or when any item
     * is processed. Once it exceeds 3, run stretches the idle sleep to 30 seconds.
     */
    int iPendingChekCount=0;

    /**
     * Volatile so that Kill, called from another thread, is seen by the loop in run at its next
     * check.
     */
    volatile boolean running=true;
    /**
     * Sleep in milliseconds between passes: 3000 by default, raised to 30000 by run when polls
     * keep coming back empty, and set back to 3000 by every Add method.
     */
    int ithreadidle=3000;

    /**
     * Assigned in the constructor; every method here logs through it, so it must not be null when
     * run starts.
     */
    private Logger logger = null;

    //WARNING. SHOULD BE CONCURRENT LIST
    private ArrayList<MessageDetails> lmm=new ArrayList<MessageDetails>();
    /**
     * A synchronized list makes single calls atomic, but any iteration over it must hold the
     * list's own lock, as RemoveFcmFeed does.
     */
    private List<Feed> lfeed=Collections.synchronizedList(new ArrayList<Feed>());
    private List<Wfromto> lwfromto=Collections.synchronizedList(new ArrayList<Wfromto>());
    private List<Guest> lwguest=Collections.synchronizedList(new ArrayList<Guest>());

    /**
     * True only while the loop is at, or about to enter, its idle sleep; StartWorking reads it to
     * decide whether to interrupt.
     */
    boolean IsIdle=false;


    public FcmManager(Context _ctx){
        // Only the context is taken here; the queues are already created as field initializers.
        ctx=_ctx;

        if(logger==null)
        {
            logger= ALogger.getLogger(FcmManager.class);
        }
    }

    public void Kill()
    {
        // Clearing running before interrupting means that, once the sleep is cut short, the loop
        // condition fails and run logs "Exit.".
        running=false;
        interrupt();
    }

    public void run(){

        // The first pass waits 5 seconds; an interrupt during this wait is only printed, and the
        // loop then starts early.
        logger.info("Running in 5 seconds...");

        try {
            sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        while (running) {

            // Cleared so that StartWorking does not interrupt while items are being sent.
            IsIdle =false;

            try {

                // Queued items are sent before any list is refilled. Each list is reloaded only
                // when empty, so an item still being retried is not loaded a second time from
                // storage in the same pass.
                ProcessMessageDetails();
                ProcessFeed();
                ProcessWfromto();
                ProcessGuest();

                if(lmm!=null) if(lmm.size()<=0) GetPendingMessage();
                if(lfeed!=null) if(lfeed.size()<=0) GetPendingFeed();
                if(lwfromto!=null) if(lwfromto.size()<=0) GetPendingWfromto();
                if(lwguest!=null)if(lwguest.size()<=0) GetPendingGuest();

                // Once the counter passes 3, the idle delay stays at 30 seconds until an Add
                // method sets it back to 3000.
                if(iPendingChekCount>3) ithreadidle=30000; //make it slower

                // The sleep of ithreadidle milliseconds follows. An interrupt from an Add method,
                // StartWorking or Kill ends it early. An interrupt that arrives mid-pass leaves
                // the flag set, so the next sleep throws at once and a new pass starts straight
                // away.
                IsIdle =true;


                //---------- Waiting in idle condition
                //let Master sleep for ... while waiting
                //incoming messages.
                sleep(ithreadidle);

            }catch(InterruptedException ei){
                // After an interrupt the loop continues, so new work is handled at once. It stops
                // only if Kill has cleared running.
                logger.info("-----< INTERRUPTED >---------");
            }
        }

        logger.info("Exit.");

    }

    /**
     * Builds the FCM payload for one chat message and returns it. Even when a JSONException
     * occurs, the possibly partly filled object is returned. The recipient token goes in "to" and
     * all message fields go in "data", so the receiving app handles it as a data message. The
     * classjson field is the Gson serialization of m taken before the try block. Callers must
     * therefore set m.Json before calling if they want that value in the payload.
     */
    private JSONObject GcmCheckLen(String sDevIdTo, MessageDetails m,boolean b_include_mlong_data)
    {

        Gson gson = new Gson();
        JSONObject GcmDataJson = new JSONObject();
        JSONObject jGcmMsg = new JSONObject();
        String mJson = gson.toJson(m);

        // A MsgText equal to the read, typing or group-approved code is sent as that code. Any
        // other text is sent as an ordinary chat message. The code therefore tells the receiver
        // what kind of event it is, not the text.
        try {

            //Also process STATUS for chat typing
            if(m.MsgText.equals(FcmInstanceIdService.FCM_MSG_CHATMSG_READ))
            {
                jGcmMsg.put("message", FcmInstanceIdService.FCM_MSG_CHATMSG_READ);
            }
            else
            if(m.MsgText.equals(FcmInstanceIdService.FCM_MSG_CHATMSG_TYPING))
            {
                jGcmMsg.put("message", FcmInstanceIdService.FCM_MSG_CHATMSG_TYPING);

            }else if(m.MsgText.equals(FcmInstanceIdService.FCM_MSG_GRP_APPROVED)){
                jGcmMsg.put("message", FcmInstanceIdService.FCM_MSG_GRP_APPROVED);
            }
            else {
                jGcmMsg.put("message", FcmInstanceIdService.FCM_MSG_CHATMSG);
            }


            jGcmMsg.put("title", m.WFrom.Name);
            // Notification body is at most 64 characters: a 100-character text gives its first 64;
            // a 40-character text is sent whole.
            jGcmMsg.put("body",          (m.MsgText.length()>=64?m.MsgText.substring(0,64):m.MsgText));
            jGcmMsg.put("classname", MessageDetails.class);
            jGcmMsg.put("classjson", mJson);
            GcmDataJson.put("to", sDevIdTo);
            GcmDataJson.put("data", jGcmMsg);

            //Realtime delivery
            if(b_include_mlong_data==true) {
                // Both callers pass false, so this priority field is never set on the chat
                // payloads built here.
                GcmDataJson.put("priority", "high");
            }

            int mSize = GcmDataJson.toString().length();

            // Size check here only logs; FCMSendToDevice measures the payload itself and does the
            // cutting.
            if (mSize >= 3995) {
                logger.info("GcmDataJson.TOO BIG=" + GcmDataJson.toString().length());
            }
            return GcmDataJson;


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return GcmDataJson;
    }


    //============ FCMSendToDevice ===========//
    private boolean FCMSendToDevice(MessageDetails m) {

        // Sends one chat message to the recipient's device and returns true when it was delivered,
        // or when it was dropped as unsendable. It returns false when the send failed, so
        // ProcessMessageDetails keeps the message queued for a retry. A payload over 3995
        // characters is split: the first part goes now, and the rest is sent afterwards as a
        // separate message through FCMSendToDevice_MessageLong.
        String TEXTLONG="YES";

        String sConvertedMsgText=m.MsgText; //original text, restored when the cut message fails

        logger.info("FCMSendToDevice.m.WTo.Email=" + m.WTo.Email);

        String  sDevIdTo    = m.WTo.FCMID;
        logger.info("FCMSendToDevice.m.WTo.FCMID=" + m.WTo.FCMID);
        String  key        = FcmInstanceIdService.FCM_API_KEY;
        // Result object that is broadcast to the chat screen. Data1 carries the message UID, and
        // RespCode is overwritten with the final status before each broadcast.
        ReqResp rr=new ReqResp();
        rr.ReqCode=Constant.REQUEST_SEND_FCM;
        rr.Data1=m.UID;
        rr.RespCode="ERROR";
        Dbase db=new Dbase(ctx);

        //Validate FCMID
        if(sDevIdTo==null || sDevIdTo.equals("EMPTY"))
        {
            logger.info("FCM ABORT. Invalid FCMDevId.");
            //Just remove... we dont have reason to tracking those invalid one.

            db.RemoveChatMsg(m.UID,m.WTo.Email); //Just remove always...

            return true; //Just mark as SUCCESS , no bother for retry delivered.
        }

        //Validate m.WFrom
        if(m.WFrom==null || m.WTo==null ){ //WFROM null issue
            logger.info("FCM ABORT. Invalid WForm.");
            //Just remove... we dont have reason to tracking those invalid one.
            db.RemoveChatMsg(m.UID,"EMPTY"); //Just remove always...

            return true; //Just mark as SUCCESS , no bother for retry delivered.
        }


        // Set only when the text was cut. It decides whether the remainder is sent after success
        // and whether the full text is put back after a failure.
        boolean bLongMessage=false;
        try {

            // The stored JSON copy is replaced with a short marker before serialization, so
            // classjson does not carry a second full copy of the message.
            m.Json = "ALTERED";

            JSONObject GcmDataJson = GcmCheckLen(sDevIdTo, m,false);
            // Payload length is measured as JSON text, including the escaped message serialized in
            // classjson, not only MsgText.
            int lenwithread = GcmDataJson.toString().length();

            MessageDetails mLong=null;
            if(lenwithread>3995) {

                // Worked example: a payload of 4195 characters with a 1000-character MsgText gives
                // over 200 and now 800. The first 800 characters plus "(...)" are sent and saved
                // as the stored text.
                String LongMessageText = m.MsgText;

                int over = lenwithread - 3995;
                //CUT TO... send now..

                int now = m.MsgText.length() - over;
                logger.info("GcmDataJson.MsgText=" + m.MsgText);
                logger.info("GcmDataJson.TOO LONG.OVER=" + over + ",msg.len.now=" + now);
                m.MsgText = m.MsgText.substring(0, now);
                m.MsgText = m.MsgText + "(...)";

                // The cut text is stored for this UID until the long part is delivered and
                // FCMSendToDevice_MessageLong writes the full text back.
                db.ChatMsgUpdateMessageText(m.UID,m.MsgText);

                m.IsLong="YES";

                // A direct message is addressed to the recipient's email; a group message uses
                // "GRPCHAT" with the group flag "YES". Either way, the fields of m are then copied
                // over by CopyMessageDetails.
                if(m.IsGroupMsg.equals("NO"))
                    mLong = new MessageDetails(m.WTo.Email, "NO", "NO", TEXTLONG, MessageDetails.STATUS_INPROGRESS);
                else
                    mLong = new MessageDetails("GRPCHAT", "YES", "NO", TEXTLONG, MessageDetails.STATUS_INPROGRESS);


                mLong.CopyMessageDetails(m);
                // The "LONG" suffix gives the continuation its own chat row.
                // FCMSendToDevice_MessageLong strips it again to find the parent row.
                mLong.UID=mLong.UID+"LONG";

                //The rest of the text is sent afterwards as a separate LONG message
                if(LongMessageText.length()<3000) {
                    // Since now equals length minus over, both branches start the remainder at
                    // index now. With a 5000-character original and over 1200, the else branch
                    // takes characters 3800 to 5000 and appends "(...)". A remainder is cut off at
                    // 3000 characters: with now 500 it takes characters 500 to 3500.
                    mLong.MsgText = LongMessageText.substring(LongMessageText.length() - over, LongMessageText.length());
                    logger.info("MsgText.Continue=" + mLong.MsgText);
                }
                else {
                    mLong.MsgText = LongMessageText.substring(now, Math.min(now + 3000, LongMessageText.length()));
                    mLong.MsgText = mLong.MsgText + "(...)";
                }

                //Rebuild the payload with the cut text
                GcmDataJson = GcmCheckLen(sDevIdTo, m,false);
                // The payload is rebuilt from m, whose MsgText and IsLong now hold the cut values.
                bLongMessage=true;
            }


            // Plain POST of the JSON body to the FCM send endpoint, authorized with the server key
            // from FcmInstanceIdService.
            HttpURLConnection conn = (HttpURLConnection) new URL("https://fcm.googleapis.com/fcm/send").openConnection();
            conn.setRequestProperty("Authorization", "key=" + key);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            logger.info("FCM sending...");
            conn.getOutputStream().write(GcmDataJson.toString().getBytes());
            // An HTTP error status makes getInputStream throw IOException, which the catch below
            // handles as a failed send. Otherwise, success is decided by whether the response text
            // contains "message_id".
            String result = ConvertResponseToString(conn.getInputStream());

            if(result.contains("message_id")) {
                logger.info("FCM Sent OK");

                // Delivery is recorded and broadcast before the continuation is sent. The
                // continuation's result is not checked, so true is returned even if that second
                // send fails.
                db.ChatMsgUpdateMessageStatus(m.UID, MessageDetails.STATUS_DELIVERED);
                rr.RespCode=MessageDetails.STATUS_DELIVERED;
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);

                if(bLongMessage) {
                    // Passes the full original text so the continuation, once delivered, can put
                    // it back on the parent row.
                    FCMSendToDevice_MessageLong(mLong, sConvertedMsgText);
                }
                return true;
            }
            else{

                logger.info("FCM Send Failed.");

                db.ChatMsgUpdateMessageStatus(m.UID, MessageDetails.STATUS_NOTDELIVERED);
                rr.RespCode = MessageDetails.STATUS_NOTDELIVERED;
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);

                if(bLongMessage) {
                    // Only the in-memory text is restored. The next retry then measures and cuts
                    // again from the full text, while the stored row keeps the cut version.
                    m.MsgText = sConvertedMsgText;
                }
                return false;
            }
        }catch(IOException e){

            // Network failures get the same not-delivered status and broadcast as a rejected send.
            db.ChatMsgUpdateMessageStatus(m.UID,MessageDetails.STATUS_NOTDELIVERED);
            rr.RespCode=MessageDetails.STATUS_NOTDELIVERED;
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING,rr);

            logger.info("Unable to send FCM message.");
            e.printStackTrace();

            if(bLongMessage) {
                m.MsgText = sConvertedMsgText;
            }
            return false;
        }
    }

    //=================FCMSendToDevice.Long ===========//
    private boolean FCMSendToDevice_MessageLong(MessageDetails m, String originalMsg) {
        // Sends the continuation of a split chat message. The continuation is first saved as its
        // own chat row, with Json set to its full serialization before the payload copy is marked
        // "ALTERED". On success the full original text is written back to both rows, and the
        // "LONG" row is deleted, so locally only the parent message remains, holding the whole
        // text. Returns true on delivery or on an unsendable recipient.
        logger.info("FCMSendToDevice_MessageLong.m.WTo.Email=" + m.WTo.Email);

        Dbase dbase=new Dbase(ctx);

        // save the modified id MsgLong.
        Gson gson=new Gson();
        // Json is filled before AddChatMsg so the stored row keeps a complete copy; it is
        // overwritten with the marker further down.
        m.Json = gson.toJson(m); dbase.AddChatMsg(m);


        String  sDevIdTo    = m.WTo.FCMID;
        String  key        = FcmInstanceIdService.FCM_API_KEY;
        ReqResp rr=new ReqResp();
        rr.ReqCode=Constant.REQUEST_SEND_FCM_LONG;
        rr.Data1=m.UID;
        rr.RespCode="ERROR";

        //Validate FCMID
        if(sDevIdTo==null || sDevIdTo.equals("EMPTY"))
        {
            logger.info("FCM ABORT. Invalid FCMDevId.");
            //Just remove... we dont have reason to tracking those invalid one.
            dbase.RemoveChatMsg(m.UID,m.WTo.Email); //Just remove always...
            return true; //Just mark as SUCCESS , no bother for retry delivered.
        }

        //Validate m.WFrom
        if(m.WFrom==null || m.WTo==null ){ //WFROM null issue
            logger.info("FCM ABORT. Invalid WForm.");
            //Just remove... we dont have reason to tracking those invalid one.
            dbase.RemoveChatMsg(m.UID,"EMPTY"); //Just remove always...
            return true; //Just mark as SUCCESS , no bother for retry delivered.

        }


        try {
            JSONObject jGcmData = new JSONObject();
            JSONObject jGcmMsg = new JSONObject();

            // Uses the long-message code so the receiver can join this part to its parent. The
            // title carries the UID, which ends in "LONG", instead of the sender name.
            jGcmMsg.put("message", FcmInstanceIdService.FCM_MSG_CHATMSG_LONG);
            jGcmMsg.put("title", m.UID);
            jGcmMsg.put("body",          m.MsgText.length()>=64? m.MsgText.substring(0,64): m.MsgText);

            logger.info("FCMSendToDevice.Alter Json Content for Sending...");

            m.Json = "ALTERED";

            String mJson=      gson.toJson(m);

            jGcmMsg.put("classname", MessageDetails.class);
            jGcmMsg.put("classjson",  mJson);
            jGcmData.put("to", sDevIdTo);
            jGcmData.put("data", jGcmMsg);

            int mSize=jGcmData.toString().length();
            logger.info("GcmDataJson.LENGTH=" + mSize);

            HttpURLConnection conn = (HttpURLConnection) new URL("https://fcm.googleapis.com/fcm/send").openConnection();
            conn.setRequestProperty("Authorization", "key=" + key);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            logger.info("FCM sending LONG...");
            conn.getOutputStream().write(jGcmData.toString().getBytes());
            String result = ConvertResponseToString(conn.getInputStream());

            if (result.contains("message_id")) {

                logger.info("FCM Sent OK");
                dbase.ChatMsgUpdateMessageStatus(m.UID, MessageDetails.STATUS_DELIVERED);
                // The continuation row first gets the full original text, then the parent row is
                // updated the same way and the continuation row is deleted.
                dbase.ChatMsgUpdateMessageText(m.UID, originalMsg); //Put back the original msg text.

                rr.RespCode = MessageDetails.STATUS_DELIVERED;
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);

                if(m.UID.contains("LONG")) {
                    // Deleting every "LONG" in the UID gives the parent UID: "abc123LONG" becomes
                    // "abc123".
                    String UID = m.UID.replace("LONG", "");

                    dbase.ChatMsgUpdateMessageText(UID, originalMsg);

                    //merge it to parent
                    dbase.RemoveChatMsg(m.UID, "EMPTY"); //Just remove always...
                }

                return true;
            } else {
                logger.info("FCM Send Failed.");

                // On failure the continuation row stays in the chat table with a not-delivered
                // status. It is not put back into the in-memory queue here.
                dbase.ChatMsgUpdateMessageStatus(m.UID, MessageDetails.STATUS_NOTDELIVERED);
                rr.RespCode = MessageDetails.STATUS_NOTDELIVERED;
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING, rr);

                return false;
            }
        }catch(IOException e){
            dbase.ChatMsgUpdateMessageStatus(m.UID,MessageDetails.STATUS_NOTDELIVERED);
            rr.RespCode=MessageDetails.STATUS_NOTDELIVERED;
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING,rr);

            logger.info("Unable to send FCM message.");
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Reached after an IOException, or after a JSONException that leaves the stored status
        // unchanged.
        return false;
    }


    //====FCMSENDFEEDTOGROUP
    private boolean FCMSendFeedToGroup(Feed f) {

        // Sends one feed to every member of its group in a single multicast request and stores the
        // result status. It returns true when the feed was delivered, or when there is no valid
        // device to send to. Broadcasts go to both the create-feed and main screens; this method
        // never sets RespCode on them, so receivers get only the request code and UID.
        ReqResp rr=new ReqResp();
        rr.ReqCode=Constant.REQUEST_SEND_FCM_FEED;
        rr.Data1=f.UID;
        Dbase db=new Dbase(ctx);

        List<Warga> lw=db.GetListWargaInGroup(false,f.FeedGroupId);
        List<String> lDevIdTo=new ArrayList<String>();

        // Members can share one device token; the set keeps each token once, so a device does not
        // get the same feed twice.
        HashSet<String> hsDevIdTo=new HashSet<String>(); //Solve duplicated warga with the same fcmid

        if(lw.size()>0){

            int Total=0;
            for(int iw=0;iw<lw.size();iw++){
                if(lw.get(iw).FCMID!=null) {
                    // Only tokens longer than 24 characters are kept, which drops empty values and
                    // short placeholders such as "EMPTY".
                    if(lw.get(iw).FCMID.length()>24) {
                        lDevIdTo.add(lw.get(iw).FCMID);
                        Total++;
                    }
                }
            }

            logger.info("FCMSendFeedToGroup.GetListWargaInGroup.VALID.FCMID="+Total);

            // Copying through the HashSet removes duplicates but does not keep the original member
            // order.
            hsDevIdTo.addAll(lDevIdTo);
            lDevIdTo.clear();
            lDevIdTo.addAll(hsDevIdTo);

        }else{ //Not Found
            //No row: mark as 'DELIVERED', so it counts as success.
            logger.info("FCMSendFeedToGroup.NO WARGA IN GROUP="+f.FeedGroupId);
            // An empty group counts as delivered. The size check below then finds no tokens,
            // records delivered once more and returns true.
            db.FeedUpdateStatus(f.UID, MessageDetails.STATUS_DELIVERED);
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_CREATEFEED, rr);
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);
        }

        String  key        = FcmInstanceIdService.FCM_API_KEY;

        if(lDevIdTo.size()<=0)
        {
            logger.info("Invalid FCMDevId");
            // Also reached when members exist but none has a token that passed the length filter;
            // then no broadcast is sent.
            db.FeedUpdateStatus(f.UID, MessageDetails.STATUS_DELIVERED);
            return true; //Just mark as SUCCESS , no bother for retry send to invalid devId.
        }


        try {

            JSONObject GcmDataJson = new JSONObject();
            JSONObject jGcmMsg = new JSONObject();

            jGcmMsg.put("message", FcmInstanceIdService.FCM_MSG_FEED);
            jGcmMsg.put("title", f.FeedGroupName);
            jGcmMsg.put("body",   f.FeedTitle);

            Gson gson=new Gson();

            logger.info("FCMSendFeedToGroup.Alter Json Content for Sending...");
            // The stored JSON copy is replaced before serialization so the payload does not embed
            // it a second time.
            f.Json = "ALTERED";

            String mJson= gson.toJson(f);

            logger.info("classjson="+gson.toJson(f));

            jGcmMsg.put("classname", Feed.class);
            jGcmMsg.put("classjson",  mJson);
            // registration_ids sends the same data to every collected token in one request,
            // instead of the single "to" used for chat.
            GcmDataJson.put("registration_ids", new JSONArray(lDevIdTo));
            GcmDataJson.put("data", jGcmMsg);

            logger.info("GcmDataJson="+GcmDataJson.toString());

            HttpURLConnection conn = (HttpURLConnection) new URL("https://fcm.googleapis.com/fcm/send").openConnection();
            conn.setRequestProperty("Authorization", "key=" + key);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            logger.info("FCM sending...");
            conn.getOutputStream().write(GcmDataJson.toString().getBytes());
            String result = ConvertResponseToString(conn.getInputStream());

            // =====> SUCCESS
            if (result.contains("message_id")) {

                logger.info("FCM Sent OK");

                db.FeedUpdateStatus(f.UID, MessageDetails.STATUS_DELIVERED);

                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CREATEFEED, rr);
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);
                return true;
            } else {
                logger.info("FCM Send Failed.");

                db.FeedUpdateStatus(f.UID,MessageDetails.STATUS_NOTDELIVERED);

                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CREATEFEED, rr);
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);
                return false;
            }
        } catch(IOException e){

            db.FeedUpdateStatus(f.UID,MessageDetails.STATUS_NOTDELIVERED);

            BroadcastResult(Constant.RECEIVER_ACTIVITYID_CREATEFEED, rr);
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN, rr);

            logger.info("Unable to send FCM message.");
            e.printStackTrace();
        }

         catch (JSONException e) {
            e.printStackTrace();
        }



        return false;
    }




    /**
     * Reads the whole HTTP response as UTF-8 text, adding a newline after each line, and closes
     * the stream. The first readLine is appended without a null check, so an empty body yields
     * "null\n". Any exception returns a "ConvertExceptionError: " string instead. Neither text
     * contains "message_id", so callers treat both as a failed send.
     */
    private String ConvertResponseToString (InputStream inputstream){

        try {

            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputstream,"UTF-8"),8);
            StringBuilder sb = new StringBuilder();
            String sLine = null;
            sb.append(bufReader.readLine() + "\n");
            while ((sLine = bufReader.readLine()) != null) {
                sb.append(sLine + "\n");
            }
            inputstream.close();

            return sb.toString();
        }
        catch (Exception e){
            try {
                inputstream.close();
            } catch (Exception ce) {
                logger.info("ConvertResponseToString.close.Error=" + ce.toString());
            }
            return "ConvertExceptionError: "+e.toString();
        }
    }


    /**
     * Wraps the result for one target screen in BroadcastData and sends it as an app broadcast
     * with the shared WargaKita action. The target screen id travels inside the payload, not in
     * the action.
     */
    private void BroadcastResult(String receiver_activity_id, ReqResp rr){
        BroadcastData b=new BroadcastData(receiver_activity_id);
        b.SetRR(rr);

        Intent intent = new Intent();
        intent.setAction(Constant.BCASTACTION_WARGAKITA);
        intent.putExtra(Constant.EXTRA_BROADCASTDATA,b);
        this.ctx.sendBroadcast(intent);
    }

    public void StartWorking(){
        // Interrupts only when the loop has reached its idle step, so a pass already in progress
        // is not disturbed. Nothing happens during the first 5-second wait, because IsIdle starts
        // false.
        if(IsIdle) {
            interrupt(); ///wake it up from idle
        }
    }

    /**
     * Queues a guest notice and wakes the thread. Unlike StartWorking, it interrupts without
     * checking IsIdle, so an interrupt during a pass makes the next sleep end at once.
     */
    public void AddFcmGuest(Guest m){

        lwguest.add(m);
        ithreadidle=3000; //make it fast
        interrupt(); ///trigger it from main

    }

    /**
     * Same queue-and-wake pattern for friend-link requests; the thread sends them on its next
     * pass.
     */
    public void AddFcmWfromto(Wfromto m){

        lwfromto.add(m);
        ithreadidle=3000; //make it fast
        interrupt(); ///trigger it from main

    }

    /**
     * Same queue-and-wake pattern for feeds. The synchronized list makes this add atomic against
     * the thread's own removals.
     */
    public void AddFcmFeed(Feed m){

        lfeed.add(m);
        ithreadidle=3000; //make it fast
        interrupt(); ///trigger it from main

    }

    /**
     * Removes only the first feed whose UID matches. The loop holds the list lock because
     * iterating a synchronized list is not atomic by itself.
     */
    private void RemoveFcmFeed(String ID) {

        synchronized (lfeed) {
            Iterator<Feed> iterator = lfeed.iterator();
            while(iterator.hasNext()){
                Feed m = iterator.next();
                if(m.UID.equals(ID)){
                    logger.info("--------- > Feed.Removing.ID="+ID+"\n");
                    iterator.remove();
                    break;
                }
            }
        }
    }

 /**
  * Same first-match removal as RemoveFcmFeed, applied to the guest queue under that list's lock.
  */
 private void RemoveFcmGuest(String ID) {

        synchronized (lwguest) {
            Iterator<Guest> iterator = lwguest.iterator();
            while(iterator.hasNext()){
                Guest m = iterator.next();
                if(m.UID.equals(ID)){
                    logger.info("--------- > Guest.Removing.ID="+ID+"\n");
                    iterator.remove();
                    break;
                }
            }
        }
    }


    /**
     * m.WTo must be non-null, since its email is logged before the message is queued.
     */
    public void AddFcmMessageDetails(MessageDetails m){

        logger.info("AddFcmMessageDetails.m.WTo.Email="+m.WTo.Email);

        // lmm is a plain ArrayList, so adds and removals here take its lock explicitly.
        synchronized (lmm) {
            lmm.add(m);
        }
        ithreadidle=3000; //make it fast
        interrupt(); ///trigger it from main

    }

    /**
     * Removes the first queued message with this UID, holding the lmm lock during iteration.
     */
    private void RemoveFcmMessageDetails(String ID) {

        synchronized (lmm) {
            Iterator<MessageDetails> iterator = lmm.iterator();
            while(iterator.hasNext()){
                MessageDetails m = iterator.next();
                if(m.UID.equals(ID)){
                    logger.info("--------- > Removing.ID="+ID+"\n");
                    iterator.remove();
                    break;
                }
            }
        }
    }



    /**
     * Walks the feed queue from the end, so removing the current feed does not shift any feed
     * still to be visited. Each feed gets one send attempt per pass. On failure below the limit it
     * is marked in progress and stays queued. At the limit, a feed with Reloop "YES" becomes
     * permanently undelivered; any other feed is taken out of memory and handed over to the
     * database loop.
     */
    private void ProcessFeed() {

        if(lfeed!=null && lfeed.size()>0) {

            for (int i = lfeed.size() - 1; i >= 0; i--) {
                Feed m = lfeed.get(i);

                logger.info("--------- < Feed.Processing.ID=" + m.UID + ". Try:" + m.Try + ",Reloop=" + m.Reloop+"\n");

                logger.info("--------- < Feed.WTo.GroupID=" + m.FeedGroupId);

                logger.info("--------- < Feed.FCMSend going to send...");

                boolean fcm_result = FCMSendFeedToGroup(m);
                if (fcm_result  == true) { //SUCCESS

                    logger.info("--------- < Feed.FCMSend .SUCCESS.");
                    RemoveFcmFeed(m.UID);

                } //=====FAIL / ERROR===
                else { //failed / error

                    logger.info("--------- < Feed.FCMSend .FAILED.");

                    // Try is compared before the increment at the end of the iteration, so the
                    // limit check sees the count from earlier attempts.
                    if (m.Try >= MAX_FCM_TRY) {
                        logger.info("Feed.Try MAXED.");

                        if (m.Reloop.equals("YES")) {
                            logger.info("Feed.DBLoop Give Up.");

                            Dbase dbase=new Dbase(ctx);
                            // The main screen is told about the permanent failure, and the feed
                            // leaves the queue.
                            dbase.FeedUpdateStatus(m.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);

                            ReqResp rr = new ReqResp();
                            rr.ReqCode = Constant.REQUEST_SEND_FCM_FEED;
                            rr.Data1 = m.UID;
                            rr.RespCode = MessageDetails.STATUS_NOTDELIVERED_PERMANENT;

                            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);

                            RemoveFcmFeed(m.UID);


                        } else {
                            logger.info("Feed. Removing from list. Handover to DBLoop.");
                            RemoveFcmFeed(m.UID);

                            Dbase dbase = new Dbase(ctx);
                            // Removed from memory first; the database hand-over call then takes
                            // over further handling of this UID.
                            dbase.FeedUpdateMessageHandOverToDB(m.UID);

                        }
                    } else {
                        logger.info("Feed.Try=" + m.Try + ",Pending...");
                        //DELIVERY FAILED...STATUS OTHER THAN EMPTY ==> it can be read;Pending/onProgress...
                        Dbase db = new Dbase(ctx);
                        // The in-progress status keeps the feed readable as pending while it waits
                        // for the next retry.
                        db.FeedUpdateStatus(m.UID, MessageDetails.STATUS_INPROGRESS);
                    }
                }//=====FAIL / ERROR===

                this.iPendingChekCount=0;
                // Incremented even for feeds just removed; those objects are no longer in the
                // queue.
                m.Try = m.Try + 1;
            }
        }
    }





    /**
     * Walks the chat queue forward and steps i back after each removal, so the next message, now
     * shifted into slot i, is not skipped. Example: in [A, B, C], A succeeds at i 0 and is
     * removed; i goes to -1 and then 0, so B is processed next. The retry rules match those of
     * ProcessFeed, but apply to chat rows and the chat screen.
     */
    private void ProcessMessageDetails() {

        if(this.lmm!=null && this.lmm.size()>0) {

            for (int i = 0; i < this.lmm.size(); i++) {
                MessageDetails m = this.lmm.get(i);

                logger.info("--------- < Processing.ID=" + m.UID + ". Try:" + m.Try + ",Reloop=" + m.Reloop+"\n");

                logger.info("--------- < WTo.Email=" + m.WTo.Email);

                //===CHECK FOR FILE if depending.
                boolean IsOKSendFile=true;
                // A file message is sent only after IsFileDelivered reports 1 for its UID. Until
                // then it stays queued, without spending a try or resetting the poll counter.
                if(m.IsFile.equals("YES")){ //FILE MSG. BEWARE.

                    Dbase DB=new Dbase(ctx);
                    int iFileStatus=DB.IsFileDelivered(m.UID);

                    if(iFileStatus!=1)
                        IsOKSendFile=false;
                }

                if(IsOKSendFile==false){
                    logger.info("--------- < UID.Is FILE.Status.Not yet delivered.not sending.");
                }
                else {
                    logger.info("--------- < FCMSend going to send...");

                    // True also covers an unsendable recipient, whose chat row was already
                    // deleted, so the message is dropped from the queue as well.
                    boolean fcm_result = FCMSendToDevice(m);

                    if (fcm_result == true) { //SUCCESS

                        logger.info("--------- < FCMSend .SUCCESS.");

                        RemoveFcmMessageDetails(m.UID);
                        i--;

                    } //=====FAIL / ERROR===
                    else { //failed / error

                        logger.info("--------- < FCMSend .FAILED.");

                        if (m.Try >= MAX_FCM_TRY) {
                            logger.info("Try MAXED.");

                            if (m.Reloop.equals("YES")) {
                                logger.info("DBLoop Give Up.");

                                Dbase dbase=new Dbase(ctx);
                                // Permanent failure is stored and broadcast to the chat screen
                                // before the message leaves the queue.
                                dbase.ChatMsgUpdateMessageStatus(m.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);

                                ReqResp rr = new ReqResp();
                                rr.ReqCode = Constant.REQUEST_SEND_FCM;
                                rr.Data1 = m.UID;
                                rr.RespCode = MessageDetails.STATUS_NOTDELIVERED_PERMANENT;

                                BroadcastResult(Constant.RECEIVER_ACTIVITYID_CHATTING,rr);


                                RemoveFcmMessageDetails(m.UID);
                                i--;

                            } else {
                                logger.info("Removing from list. Handover to DBLoop.");
                                RemoveFcmMessageDetails(m.UID);
                                i--;

                                Dbase dbase = new Dbase(ctx);
                                // Other messages that reach the limit leave memory and go to the
                                // database hand-over, which takes over this UID.
                                dbase.ChatMsgUpdateMessageHandOverToDB(m.UID);

                            }
                        } else {
                            logger.info("Try=" + m.Try + ",Pending...");
                            //DELIVERY FAILED...STATUS OTHER THAN EMPTY ==> it can be read;Pending/onProgress...
                            Dbase db = new Dbase(ctx);
                            db.ChatMsgUpdateMessageStatus(m.UID, MessageDetails.STATUS_INPROGRESS);
                        }
                    }//=====FAIL / ERROR===
                    this.iPendingChekCount=0;
                    // Sits inside the file-check branch, so waiting file messages keep their Try
                    // count.
                    m.Try = m.Try + 1;
                }//FileDelivered.
            }
        }
    }

    /**
     * Loads pending chat rows only when the queue is empty, and returns how many were added. The
     * poll counter is incremented before the query and reset only if rows were found. An empty
     * result therefore counts toward the 30-second slowdown.
     */
    private int GetPendingMessage() {

        if(this.lmm.size()>0) {
            logger.info("GetPendingMessage().Still Working...");
            return 0;
        }

        this.iPendingChekCount=this.iPendingChekCount+1;

        Dbase db=new Dbase(ctx);
        int total_record_accepted=0;
        List<MessageDetails> lw=db.GetListChatMsgPending();

        if(lw.size()<=0)
            return 0;

        for (int iw=0;iw<lw.size(); iw++){
                // Each add takes the lmm lock, matching the locking in AddFcmMessageDetails and
                // RemoveFcmMessageDetails.
                synchronized (lmm) {
                    this.lmm.add(lw.get(iw));
                }
                total_record_accepted = total_record_accepted + 1;
        }

        logger.info("GetPendingMessage...Count="+total_record_accepted);

        this.iPendingChekCount=0; //RESET SLOW DOWN
        return total_record_accepted;
    }

    /**
     * Same empty-queue refill as GetPendingMessage, for feeds from GetListFeedPending. The
     * synchronized list makes each add atomic.
     */
    private int GetPendingFeed() {

        if(this.lfeed.size()>0) {
            logger.info("GetPendingFeed().Still Working...");
            return 0;
        }

        this.iPendingChekCount=this.iPendingChekCount+1;

        Dbase db=new Dbase(ctx);
        int total_record_accepted=0;
        List<Feed> lw=db.GetListFeedPending();

        if(lw.size()<=0)
            return 0;

        for (int iw=0;iw<lw.size(); iw++){
                this.lfeed.add(lw.get(iw));
                total_record_accepted = total_record_accepted + 1;
        }

        logger.info("GetPendingFeed...Count="+total_record_accepted);

        this.iPendingChekCount=0; //RESET SLOW DOWN
        return total_record_accepted;
    }

/**
 * Same refill for guest notices from GetListGuestPending, with the same counter rules as
 * GetPendingMessage.
 */
private int GetPendingGuest() {

        if(this.lwguest.size()>0) {
            logger.info("GetPendingGuest().Still Working...");
            return 0;
        }

        this.iPendingChekCount=this.iPendingChekCount+1;

        Dbase db=new Dbase(ctx);
        int total_record_accepted=0;
        List<Guest> lw=db.GetListGuestPending();

        if(lw.size()<=0)
            return 0;

        for (int iw=0;iw<lw.size(); iw++){
                this.lwguest.add(lw.get(iw));
                total_record_accepted = total_record_accepted + 1;
        }

        logger.info("GetPendingFeed...Count="+total_record_accepted);

        this.iPendingChekCount=0; //RESET SLOW DOWN
        return total_record_accepted;
    }


    /**
     * Refills the friend-link queue from ConfigStorage, not Dbase. Unlike the other refills it
     * leaves the poll counter alone, so it never adds to the slowdown. It returns the number of
     * records loaded, or 0 when the queue was not empty or storage had none.
     */
    private int GetPendingWfromto() {

        ConfigStorage cs=new ConfigStorage(ctx);
        int total_record_accepted=0;

        if(this.lwfromto.size()>0) {
            logger.info("GetPendingWfromto().Still Working...");
            return 0;
        }


        List<Wfromto> lw=cs.GetListFLNotDelivered();
        if(lw.size()<=0)
            return 0;

        if(this.lwfromto.size()>0){
            logger.info("JOB:GetPendingWfromto() : Items still in Queue...\n\n ");
            return 0;
        }

        if (lw.size() > 0) {
            for (int iw = 0; iw < lw.size(); iw++) {
                this.lwfromto.add(lw.get(iw));
                logger.info("GetPendingWfromto.Adding=" + lw.get(iw).UID);
            }

            logger.info("GetPendingWfromto...Count=" + lw.size());
        }

        total_record_accepted=lw.size();

        return total_record_accepted;
    }

    /**
     * Sends each queued friend-link request once per pass, walking from the end of the list.
     * Neither the removal nor the retry limit is handled here: FCMSendToDevice(Wfromto) takes the
     * item out of lwfromto itself, after delivery or after its last failure. MAX_FCM_TRY only
     * affects the log message here.
     */
    private void ProcessWfromto() {

        if(this.lwfromto!=null && this.lwfromto.size()>0) {

            for (int i = this.lwfromto.size() - 1; i >= 0; i--) {
                Wfromto m = this.lwfromto.get(i);

                logger.info("--------- < Processing.ID=" + m.UID + ". Try:" + m.Try + ",Reloop=" + m.Reloop+"\n");

                logger.info("--------- < WTo.Email=" + m.WTo.Email);

                logger.info("--------- < FCMSend going to send...");

                boolean fcm_result = FCMSendToDevice(m);



                if (fcm_result == true) { //SUCCESS

                    logger.info("--------- < FCMSend .SUCCESS.");
                }
                else { //failed / error

                    logger.info("--------- < FCMSend .FAILED.");

                    if (m.Try >= MAX_FCM_TRY) {
                        logger.info("Try MAXED.");
                    } else {
                        logger.info("Try=" + m.Try + ",Pending...");
                    }
                }//=====FAIL / ERROR===
                this.iPendingChekCount=0;
                // The Wfromto send method checks this count against 3. An item starting at Try 0
                // is therefore tried four times, at Try 0 to 3, before it is dropped as
                // permanently undelivered.
                m.Try = m.Try + 1;
            }
        }
    }


    /**
     * Sends one friend-link invite, group invite or accept to a single device. It stores the
     * status in ConfigStorage and removes the item from lwfromto once it is finished with. The
     * request code is chosen from MessageCode; any other code leaves ReqCode at the ReqResp
     * default. Returns true on delivery or when there is no device token; returns false on a
     * failure that will be retried.
     */
    private boolean FCMSendToDevice(Wfromto m) {

        ConfigStorage cs=new ConfigStorage(ctx);

        logger.info("Wfromto.FCMSendToDevice.m.WTo.Email=" + m.WTo.Email);

        String  sDevIdTo    = m.WTo.FCMID;
        String  key        = FcmInstanceIdService.FCM_API_KEY;

        ReqResp rr = new ReqResp();

        if(m.MessageCode.equals(FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE))
        {
            rr.ReqCode = Constant.REQUEST_SEND_FCM_WFROMTO_INVITE;
        }
        else if(m.MessageCode.equals(FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP))
        {
            rr.ReqCode = Constant.REQUEST_SEND_FCM_WFROMTO_INVITE_GROUP;
        }
        else if(m.MessageCode.equals(FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT))
        {
            rr.ReqCode = Constant.REQUEST_SEND_FCM_WFROMTO_ACCEPT;
        }

        rr.Data1 = m.UID;
        rr.RespCode = "ERROR";

        Dbase dbase=new Dbase(ctx);
        //Validate FCMID
        if(sDevIdTo==null || sDevIdTo.equals("EMPTY"))
        {
            logger.info("FCM ABORT. Invalid FCMDevId.");
            //Just remove... we dont have reason to tracking those invalid one.
            cs.RemoveFLByUID(m.UID); //Just remove always...
            // The record and its queued item are both dropped, so a missing token is not retried.
            this.lwfromto.remove(m);
            return true; //Just mark as SUCCESS , no bother for retry delivered.
        }

        //Validate m.WFrom
        if(m.WFrom==null || m.WTo==null ){ //WFROM null issue
            logger.info("FCM ABORT. Invalid WForm.");
            //Just remove... we dont have reason to tracking those invalid one.
            dbase.RemoveChatMsg(m.UID,"EMPTY"); //Just remove always...
            return true; //Just mark as SUCCESS , no bother for retry delivered.

        }


        try {

            JSONObject jGcmData = new JSONObject();
            JSONObject jGcmMsg = new JSONObject();

            // MessageCode itself is the push type, so the receiver handles invite and accept
            // differently. The full item, Json included, goes in classjson.
            jGcmMsg.put("message", m.MessageCode);
            jGcmMsg.put("title", m.WFrom.Name);
            jGcmMsg.put("body",          m.Body);

            String mJson= new Gson().toJson(m);

            jGcmMsg.put("classname", Wfromto.class);
            jGcmMsg.put("classjson",  mJson);
            jGcmData.put("to", sDevIdTo);
            jGcmData.put("data", jGcmMsg);

            int mSize=jGcmData.toString().length();
            logger.info("GcmDataJson.LENGTH=" + mSize);

            HttpURLConnection conn = (HttpURLConnection) new URL("https://fcm.googleapis.com/fcm/send").openConnection();
            conn.setRequestProperty("Authorization", "key=" + key);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            logger.info("FCM sending...");
            conn.getOutputStream().write(jGcmData.toString().getBytes());
            String result = ConvertResponseToString(conn.getInputStream());

            if (result.contains("message_id")) {

                logger.info("FCM Sent OK");

                rr.RespCode=MessageDetails.STATUS_DELIVERED;
                cs.SetSendStatusFL(m.UID,MessageDetails.STATUS_DELIVERED);
                // remove(m) takes the object out of the queue during ProcessWfromto's backward
                // walk, and ProcessWfromto then continues at the next lower index.
                this.lwfromto.remove(m);

                // Entries with IsShow "NO" are deleted from storage once delivered; the others
                // stay with a delivered status.
                if(m.IsShow.equals("NO")) {
                    cs.RemoveFLByUID(m.UID);
                }

                BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO,rr);

                return true;
            } else {
                logger.info("FCM Send Failed.");

                rr.RespCode=MessageDetails.STATUS_NOTDELIVERED;
                //avoid too much message
                if(m.Try>=3){
                    // On the fourth failure (Try 3 when starting from 0) the request is marked
                    // permanently undelivered, removed from the queue and from storage, and
                    // reported. Earlier failures only store not-delivered, with no broadcast.
                    cs.SetSendStatusFL(m.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                    rr.RespCode=MessageDetails.STATUS_NOTDELIVERED_PERMANENT;
                    this.lwfromto.remove(m);

                    cs.RemoveFLByUID(m.UID);

                    BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);
                    BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO,rr);
                }
                else{
                    cs.SetSendStatusFL(m.UID, MessageDetails.STATUS_NOTDELIVERED);
                }



                return false;
            }
        }catch(IOException e){


            rr.RespCode=MessageDetails.STATUS_NOTDELIVERED;
            // Network errors follow the same Try-3 rule, but broadcast in both cases.
            if(m.Try>=3){
                cs.SetSendStatusFL(m.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);
                rr.RespCode=MessageDetails.STATUS_NOTDELIVERED_PERMANENT;
                this.lwfromto.remove(m);
                 cs.RemoveFLByUID(m.UID);
            }
            else {
                cs.SetSendStatusFL(m.UID, MessageDetails.STATUS_NOTDELIVERED);
            }

            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_GROUPINFO,rr);

            logger.info("Unable to send FCM message.");
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Reached after an IOException or a JSONException. After a JSONException no status is
        // stored.
        return false;
    }

    ///============GuestProcess======//
    private void ProcessGuest() {

        // Processes guest notices with the same backward walk and retry rules as ProcessFeed. The
        // screen told of a permanent failure is the main screen. An item that reaches the limit
        // without Reloop "YES" is passed to FeedUpdateMessageHandOverToDB with the guest's UID.
        if(this.lwguest!=null && this.lwguest.size()>0) {

            for (int i = this.lwguest.size() - 1; i >= 0; i--) {
                Guest m = this.lwguest.get(i);

                logger.info("--------- < Feed.Processing.ID=" + m.UID + ". Try:" + m.Try + ",Reloop=" + m.Reloop+"\n");

                logger.info("--------- < Feed.WTo.GroupID=" + m.WGroup.GroupId);

                logger.info("--------- < Guest.FCMSend going to send...");

                boolean fcm_result = FCMSendGuestToGroup(m);
                if (fcm_result  == true) { //SUCCESS

                    logger.info("--------- < Guest.FCMSend .SUCCESS.");
                    RemoveFcmGuest(m.UID);

                } //=====FAIL / ERROR===
                else { //failed / error

                    logger.info("--------- < Guest.FCMSend .FAILED.");

                    if (m.Try >= MAX_FCM_TRY) {
                        logger.info("Guest.Try MAXED.");

                        if (m.Reloop.equals("YES")) {
                            logger.info("Guest.DBLoop Give Up.");

                            Dbase dbase=new Dbase(ctx);
                            dbase.GuestUpdateStatus(m.UID,MessageDetails.STATUS_NOTDELIVERED_PERMANENT);

                            ReqResp rr = new ReqResp();
                            rr.ReqCode = Constant.REQUEST_SEND_FCM_GUEST;
                            rr.Data1 = m.UID;
                            rr.RespCode = MessageDetails.STATUS_NOTDELIVERED_PERMANENT;

                            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);

                            RemoveFcmGuest(m.UID);


                        } else {
                            logger.info("Feed. Removing from list. Handover to DBLoop.");
                            RemoveFcmGuest(m.UID);

                            Dbase dbase = new Dbase(ctx);
                            dbase.FeedUpdateMessageHandOverToDB(m.UID);

                        }
                    } else {
                        logger.info("Feed.Try=" + m.Try + ",Pending...");
                        //DELIVERY FAILED...STATUS OTHER THAN EMPTY ==> it can be read;Pending/onProgress...
                        Dbase db = new Dbase(ctx);
                        // The in-progress status keeps the guest notice pending in storage until
                        // the next retry.
                        db.GuestUpdateStatus(m.UID, MessageDetails.STATUS_INPROGRESS);
                    }
                }//=====FAIL / ERROR===

                this.iPendingChekCount=0;
                // Incremented after the limit check; removed items are no longer in the queue.
                m.Try = m.Try + 1;
            }
        }
    }

    /**
     * Notifies every member of the guest's group in one multicast request. Unlike feeds, each
     * member's FCMID is added as stored, with no length filter and no removal of duplicates. An
     * empty group is recorded as delivered and returns true. The broadcasts to the main screen
     * carry only the request code and UID.
     */
    private boolean FCMSendGuestToGroup(Guest f) {

        ReqResp rr=new ReqResp();
        rr.ReqCode=Constant.REQUEST_SEND_FCM_GUEST;
        rr.Data1=f.UID;
        Dbase db=new Dbase(ctx);

        //SEND ACTION
        List<Warga> lw=db.GetListWargaInGroup(false,f.WGroup.GroupId);
        List<String> lDevIdTo=new ArrayList<String>();

        if(lw.size()>0){
            logger.info("FCMSendGuestToGroup.GetListWargaInGroup.Total="+lw.size());
            for(int iw=0;iw<lw.size();iw++){
                lDevIdTo.add(lw.get(iw).FCMID);
            }
        }else{ //Not Found
            //No row: mark as 'DELIVERED', so it counts as success.
            logger.info("FCMSendGuestToGroup.NO WARGA IN GROUP="+f.WGroup.GroupId);
            db.GuestUpdateStatus(f.UID, MessageDetails.STATUS_DELIVERED);
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);

        }

        String  key        = FcmInstanceIdService.FCM_API_KEY;

        if(lDevIdTo.size()<=0)
        {
            logger.info("Invalid FCMDevId");
            // Only an empty group reaches this check with no tokens, and it was already marked
            // delivered above.
            return true; //Just mark as SUCCESS , no bother for retry send to invalid devId.
        }


        try {

            JSONObject GcmDataJson = new JSONObject();
            JSONObject jGcmMsg = new JSONObject();

            jGcmMsg.put("message", FcmInstanceIdService.FCM_MSG_GUEST);
            jGcmMsg.put("title", f.WGroup.GroupName);
            // The body names the guest, and the title is the group name, so the notification reads
            // without opening the app.
            jGcmMsg.put("body",  "Incoming Guest: "+  f.GuestName);

            Gson gson=new Gson();
            logger.info("FCMSendGuestToGroup.Alter Json Content for Sending...");
            // The stored JSON copy is replaced before serialization so it is not embedded twice in
            // the payload.
            f.Json = "ALTERED";

            String mJson= gson.toJson(f);
            logger.info("classjson="+gson.toJson(f));

            jGcmMsg.put("classname", Guest.class);
            jGcmMsg.put("classjson",  mJson);
            GcmDataJson.put("registration_ids", new JSONArray(lDevIdTo));
            GcmDataJson.put("data", jGcmMsg);

            logger.info("GcmDataJson="+GcmDataJson.toString());

            HttpURLConnection conn = (HttpURLConnection) new URL("https://fcm.googleapis.com/fcm/send").openConnection();
            conn.setRequestProperty("Authorization", "key=" + key);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);

            logger.info("FCM sending...");
            conn.getOutputStream().write(GcmDataJson.toString().getBytes());
            String result = ConvertResponseToString(conn.getInputStream());

            // =====> SUCCESS
            if (result.contains("message_id")) {

                logger.info("FCM Sent OK");

                // Delivery is stored and broadcast; ProcessGuest then removes the guest from the
                // queue.
                db.GuestUpdateStatus(f.UID, MessageDetails.STATUS_DELIVERED);

                BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);
                return true;
            } else {
                logger.info("FCM Send Failed.");

                db.GuestUpdateStatus(f.UID,MessageDetails.STATUS_NOTDELIVERED);
                BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);
                return false;
            }
        } catch(IOException e){

            // Network failure stores not-delivered, and ProcessGuest decides from the Try count
            // whether to retry.
            db.GuestUpdateStatus(f.UID,MessageDetails.STATUS_NOTDELIVERED);
            BroadcastResult(Constant.RECEIVER_ACTIVITYID_MAIN,rr);

            logger.info("Unable to send FCM message.");
            e.printStackTrace();
        }

        catch (JSONException e) {
            e.printStackTrace();
        }



        return false;
    }



}
