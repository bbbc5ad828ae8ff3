/*
 * Turns incoming Firebase data messages into local database and settings changes, in-app
 * broadcasts and, for some kinds, a system notification. onMessageReceived copies five data keys
 * into fields, dispatches first on the message code and then on the serialized class name, and
 * hands chat payloads to ProcessMessageDetails and feeds to ProcessFeed. Those helpers and
 * createNotification read the same title and body fields, and some branches overwrite body before
 * them, so they must run inside the call that set the fields. Every broadcast uses one action and
 * carries a BroadcastData whose receiver id and request code tell listeners apart.
 */
package zenvavia.com.wargakita1.firebaser;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import zenvavia.com.wargakita1.ActivityMain;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.cloud.Tracker;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.CheckPoint;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.Guest;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.Wfromto;
import zenvavia.com.wargakita1.utils.ALogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.log4j.Logger;

/**
 * The Firebase library calls onMessageReceived once per incoming data message. The fields below
 * hold only that message's values and are replaced by the next call.
 */
public class FcmMsgService extends FirebaseMessagingService {

    /**
     * Stays null until the first onMessageReceived picks a logger. Every helper below logs through
     * it, so none of them may run before that first call.
     */
    private Logger logger=null;

    /**
     * Year-month-day then 24-hour time to the second. Used both to parse dates from payloads and
     * to stamp locally built messages; SimpleDateFormat is not thread-safe, so each method builds
     * its own instance.
     */
    static final String DATEFORMAT="yyyy-MM-dd HH:mm:ss";
    /**
     * Turns a seconds count into milliseconds for IsLessThanXSecondsAgo; for example, 20 seconds
     * becomes 20000 ms.
     */
    private static final int SECOND_MILLIS = 1000;

    /**
     * Per-message values from the data map. body is rewritten in some branches (SCAN ACTION
     * reports, missed calls) before createNotification reads it, so the notification text can
     * differ from what was sent.
     */
    String msg, title, body, classname, classjson;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        // On M and later the ALogger logger is used only when external-storage write permission is
        // granted; below M it is used unconditionally. If it was not set, the block after this one
        // falls back to a plain log4j logger, so logger is never null past that point.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                if (logger==null) {
                    logger=ALogger.getLogger(FcmMsgService.class);
                }
            }
        } else {
            if (logger==null) {
                logger=ALogger.getLogger(FcmMsgService.class);
            }
        }

        // Fallback for the case where permission was denied, so every later logger call has a
        // target.
        if (logger==null) {
            logger=Logger.getLogger(FcmMsgService.class);
        }

        logger.info("fcm.SENDER.ID.From: "+ message.getFrom());
        logger.info("fcm.Message Data: "+ message.getData());

        // Any of these keys may be absent, leaving the field null; the msg checks guard against
        // that, while the classname checks further down dereference classname directly.
        msg =  message.getData().get("message");
        title=message.getData().get("title");
        body= message.getData().get("body");
        classname=message.getData().get("classname");
        classjson=message.getData().get("classjson");

        if (msg!=null) {
            // Group-join approval. It acts only when the approved member (md.WTo) is this device's
            // profile: it adds a MEMBER link row with no admin rights, flags the group list for
            // refresh and tells the main screen. The branch returns whether or not it acted, so
            // the classname handling below never sees this message.
            if (msg.equals(FcmInstanceIdService.FCM_MSG_GRP_APPROVED)) {
                logger.info("FCM_MSG_GRP_APPROVED...");
                ConfigStorage cfg = new ConfigStorage(this);
                Warga wark = cfg.GetMyProfile();

                Gson gson = new Gson();
                MessageDetails md = gson.fromJson(classjson, MessageDetails.class);
                if (md!=null) {
                    if (md.WTo.WarId == wark.WarId) {
                        Dbase db = new Dbase(this);
                        db.AddLinkGroup(Long.toString(wark.WarId),
                                md.GroupId, "MEMBER",false,"NO","NO");

                        cfg.SetRefreshGroupNeeded(true);

                        // Builds the same intent that BroadcastInfo(bd,
                        // Constant.EVENT_INCOMING_GRPAPPROVED) would send.
                        ReqResp re = new ReqResp();
                        BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_MAIN);
                        re.ReqCode=Constant.EVENT_INCOMING_GRPAPPROVED;
                        bd.SetRR(re);

                        Intent i = new Intent();
                        i.setAction(Constant.BCASTACTION_WARGAKITA);
                        i.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
                        sendBroadcast(i);
                    }
                }

                return;
            }
        }

        if (msg!=null) {
            // Read receipt from a chat partner: every outgoing message to md.WFrom.Email is marked
            // read, then the chat screen is told to redraw that conversation. Nothing is stored or
            // sent when the payload or its sender is missing, but the branch still returns.
            if (msg.equals(FcmInstanceIdService.FCM_MSG_CHATMSG_READ)) {
                logger.info("FCM_MSG_CHATMSG_READ...");
                Gson gson = new Gson();
                MessageDetails md = gson.fromJson(classjson, MessageDetails.class);
                Dbase db = new Dbase(this);
                if (md!=null){
                    if (md.WFrom!=null) {
                        db.ChatMsgUpdateMessageOutgoingRead(md.WFrom.Email);
                        BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CHATTING);
                        bd.friend = md.WFrom;
                        BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT);
                    }
                }

                return;
            }
        }

        if (msg!=null) {
            // Typing indicator: nothing is stored, only a broadcast to the chat screen for that
            // friend, and then the branch returns.
            if (msg.equals(FcmInstanceIdService.FCM_MSG_CHATMSG_TYPING)) {
                logger.info("FCM_MSG_CHATMSG_TYPING...");
                Gson gson = new Gson();
                MessageDetails md = gson.fromJson(classjson, MessageDetails.class);
                if (md!=null) {
                    if (md.WFrom!=null) {
                        BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CHATTING);
                        bd.friend = md.WFrom;
                        BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT_TYPING);
                    }
                }

                return;
            }
        }

        if (msg!=null) {
            // Continuation chunk of a long message. The chunk's UID carries a LONG marker;
            // stripping it gives the UID of the row already stored, and the chunk text is appended
            // to that row. For example, UID "abcLONG" becomes "abc", and stored "Hello " plus
            // chunk "world" becomes "Hello world". Chunks must arrive in order, since each is
            // simply appended.
            if (msg.equals(FcmInstanceIdService.FCM_MSG_CHATMSG_LONG)) {
                logger.info("FCM_MSG_CHATMSG_LONG...");
                Gson gson = new Gson();
                MessageDetails m = gson.fromJson(classjson, MessageDetails.class);
                String xtext;

                if (m.UID.contains("LONG")){
                    m.UID=m.UID.replace("LONG", "");
                }

                Dbase db = new Dbase(this);

                xtext=db.GetChatMsgTextByUID(m.UID);
                xtext +=m.MsgText;
                db.ChatMsgUpdateMessageText(m.UID, xtext);

                // Group continuations refresh the group chat and private ones refresh the sender's
                // chat; no notification is raised for a chunk.
                if (m.IsGroupMsg.equals("YES")) {
                    logger.info("Broadcasting Group.LONG...");
                    BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CHATTING);
                    bd.group = m.XGroup;
                    BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT_GROUP);
                } else {
                    logger.info("Broadcasting PRIVATE.LONG...");
                    BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CHATTING);
                    bd.friend = m.WFrom;
                    BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT);
                }

                return;
            }
        }

        // FCM id change for a contact: body holds the contact's WarId and title the new id.
        // Nothing happens if the contact is unknown or already has that id. Otherwise the id is
        // stored, the private chat history with that contact's email is removed, and the contact
        // and snippet lists are flagged for refresh. There is no return here, so the message
        // continues to the classname checks.
        if (msg!=null && msg.equals("M_FCMID_UPDATE")) {
            logger.info("FCMID Warga Updating...");
            Dbase db = new Dbase(this);
            Warga w=db.GetWargaByWarId(body);
            if (w!=null && w.FCMID!=null) {
                if (w.FCMID.equals(title)) {
                    logger.info("FCMID Warga Updating...CANCEL. Already UP TO DATE.");
                    return;
                }else {
                    db.UpdateFCMIDWarga(body, title);
                    if (w.Email!=null) {
                        db.RemovePrivateChatMsg(w.Email);
                        ConfigStorage c = new ConfigStorage(this);
                        c.SetRefreshWargaNeeded(true);
                        c.SetRefreshSnippetNeeded(true);
                    }
                }
            }
        }

        // Checkpoint alert: title carries a group id. BuildGroupChat stores a synthetic group
        // message only if this device is a member of that group; then the group chat is refreshed
        // and a chat-style notification is raised. The branch returns even when no message was
        // built.
        if (msg!=null && msg.equals("M_ALERT_CHECKPOINT")) {
            logger.info("M_ALERT_CHECKPOINT Warning...");

            MessageDetails md = BuildGroupChat(title,getString(R.string.warning_cp));
            if (md!=null) {
                BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CHATTING);
                bd.group = md.XGroup;
                BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT_GROUP);

                createNotification("WARNING !!!",getString(R.string.warning_cp),
                        FcmInstanceIdService.FCM_MSG_CHATMSG, md,null);
            }

            return;
        }

        // Guest statistics: the IN count travels in the classjson key and the OUT count in the
        // classname key, and both are turned into one group chat line posted like the checkpoint
        // alert above.
        if (msg!=null && msg.equals("M_INFO_GUEST")) {
            logger.info("M_INFO_GUEST Info...");

            String sxg;
            sxg="4 HOURS Guest Statistic : \nGuest IN : "+classjson + ", Guest OUT : "+classname;
            MessageDetails md = BuildGroupChat(title,sxg);
            if (md!=null) {
                BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CHATTING);
                bd.group = md.XGroup;
                BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT_GROUP);

                createNotification("STATISTIC :",sxg,
                    FcmInstanceIdService.FCM_MSG_CHATMSG, md,null);
            }

            return;
        }

        // Replaces a contact's stored record with the one in classjson and flags the contact list
        // for refresh. No return follows, so the classname checks below still run.
        if (msg!=null && msg.equals("M_WARGA_UPDATE")) {
            logger.info("Warga Updating...");
            Gson gson = new Gson();
            Warga w = gson.fromJson(classjson, Warga.class);

            Dbase db = new Dbase(this);
            db.UpdateWarga(w);

            ConfigStorage cfg = new ConfigStorage(this);
            cfg.SetRefreshWargaNeeded(true);
        }

        // Replaces the stored group record with the one in classjson; like the contact update,
        // this falls through to the classname checks.
        if (msg!=null && msg.equals("M_GROUP_UPDATE")) {
            logger.info("Group Updating...");
            Gson gson = new Gson();
            TGroup tg = gson.fromJson(classjson, TGroup.class);

            Dbase db = new Dbase(this);
            db.UpdateGroup(tg);

        }

        // Both package spellings are accepted, so payloads serialized under either class name are
        // handled the same way.
        if (classname.equals("class zenvavia.com.wargakita1.model.MessageDetails")  ||
            classname.equals("class zenvavia.com.wargakita.model.MessageDetails") ) {
            logger.info("Converting to MessageDetails Class...");
            Gson gson = new Gson();
            ConfigStorage config;
            MessageDetails md = gson.fromJson(classjson, MessageDetails.class);
            // Keeps the raw payload on the object alongside the parsed fields.
            md.Json=classjson;
            if (md.WFrom!=null) {
                logger.info("md.WKFrom.Email: " + md.WFrom.Email);
                logger.info("md.WKFrom.Name: " + md.WFrom.Name);
            }
            if (md.WTo!=null) {
                logger.info("md.WKTo.Email: " + md.WTo.Email);
                logger.info("md.WKTo.Name: " + md.WTo.Name);
            }
            config=new ConfigStorage(this);
            Warga myw = config.GetMyProfile();

            // Decides the path from IsGroupMsg and the recipient. "YES" (or any value other than
            // "NO") takes this branch without reading WTo; "NO" addressed to someone else also
            // comes here, where only a SCAN ACTION can claim it; "NO" addressed to this profile
            // goes to the else branch and is processed directly.
            if (!md.IsGroupMsg.equals("NO") || !md.WTo.Email.equals(myw.Email)) {
                Dbase db = new Dbase(this);

                // For retribution notices, sSql is split on ";" and its second field is the WarId
                // the notice concerns; "NOTI_RETRIBUTION;42" gives 42. When retribution notices
                // are muted, only notices about this profile get through.
                if (md.sSql.contains("NOTI_RETRIBUTION")) {
                    String[] za= md.sSql.split(";");
                    Long my_warid=Long.parseLong(za[1]);
                    if (config.IsMuteIuran() && my_warid!=myw.WarId) {
                        return;
                    } else {
                        logger.info("My Retribution Info");
                    }
                }

                // Marks the group accepted before the membership test below.
                if (md.Email.equals("MEMBER_JOIN_ACCEPT")) {
                    db.UpdateGroupAccepted(md.GroupId);
                }

                // Inside a group the Email field carries an event code rather than an address.
                if (db.IsMyselfInGroup(md.GroupId)) {
                    if (md.Email.equals("MEMBER_JOIN")) {
                        // A new member's profile and a MEMBER link row with no extra rights are
                        // stored so they show up in the group.
                        logger.info("MEMBER_JOIN FCMID="+md.WFrom.FCMID);
                        db.AddWarga(md.WFrom);
                        db.AddLinkGroup(Long.toString(md.WFrom.WarId),
                                md.XGroup.GroupId,"MEMBER", false,"NO","NO");
                    }
                    else if (md.Email.equals("MEMBER_LEAVE")) {
                    }
                    else if (md.Email.equals("MEMBER_WPG_CHANGE")) {
                        // sSql is the UPDATE that ActivityGroupInfo builds; only its values are
                        // taken, and they are stored with UpdateLinkGroup.
                        Matcher m = Pattern.compile("UPDATE LinkGroup SET WargaId=(\\d+),GroupId=(\\d+),Position='((?:[^']|'')*)',IsAdmin='(YES|NO)',"
                                + "IsCanAddGuest='(YES|NO)',IsCanPatrol='(YES|NO)' WHERE WargaId=\\1 AND GroupId=\\2").matcher(md.sSql);
                        // matches() needs the whole string to fit, and the back-references require
                        // the WHERE ids to equal the SET ids. For example, Position='A''B' with
                        // ids 5 and 9, IsAdmin='NO', IsCanAddGuest='YES', IsCanPatrol='NO' calls
                        // UpdateLinkGroup("5","9","A'B",false,"YES","NO"). A string that does not
                        // fit stores nothing, but the message is still processed below.
                        if (m.matches()) {
                            db.UpdateLinkGroup(m.group(1), m.group(2), m.group(3).replace("''", "'"), m.group(4).equals("YES"), m.group(5), m.group(6));
                        }
                    }
                    else {
                        // Scan reports are claimed only when this profile's primary group (its
                        // ListFamilyId) is the target's group. The original group name is appended
                        // before XGroup is replaced, the message is moved into the primary group,
                        // and body is replaced so the notification shows the extended text.
                        if (title.equals("SCAN ACTION")) {
                            logger.info("InGroup.SCAN ACTION.Wto.FamID=" + md.WTo.ListFamilyId);
                            logger.info("InGroup.SCAN ACTION.My.ListFamilyId=" + md.WTo.ListFamilyId);
                            TGroup group = db.GetGroupById(config.GetMyProfile().ListFamilyId);
                            if (group!=null && group.GroupId.equals(md.WTo.ListFamilyId)) {
                                md.MsgText+=" Group : "+md.XGroup.GroupName;
                                body  = md.MsgText;
                                md.XGroup=group;
                                md.GroupId=group.GroupId;
                                md.Email="PROCESSED_WIO_REPORT";
                            }
                        } else {
                            logger.info("NOT WIO.");
                        }
                    }
                    // Every in-group message reaches storage and notification, including
                    // MEMBER_LEAVE and ones that were not scan reports.
                    ProcessMessageDetails(md);
                } else {
                    // Outside the group, the only thing processed is a scan report that targets
                    // this profile's primary group; everything else is dropped.
                    if (title.equals("SCAN ACTION")) {
                        logger.info("NOT IN Group.SCAN ACTION.Wto.FamID=" + md.WTo.ListFamilyId);
                        logger.info("NOT IN InGroup.SCAN ACTION.My.ListFamilyId=" + md.WTo.ListFamilyId);
                        TGroup group = db.GetGroupById(config.GetMyProfile().ListFamilyId);
                        if (group!=null && group.GroupId.equals(md.WTo.ListFamilyId)) {
                            md.MsgText+=" Group : "+md.XGroup.GroupName;
                            body  = md.MsgText;
                            md.XGroup=group;
                            md.GroupId=group.GroupId;
                            md.Email="PROCESSED_WIO_REPORT";
                            ProcessMessageDetails(md);
                        }
                    } else {
                        logger.info("NOT WIO.");
                    }
                }
            }
            else {
                // Private message addressed to this profile.
                if (md.WTo.Email.equals(myw.Email)) {
                    ProcessMessageDetails(md);
                } else {
                    logger.info("NOT FOR ME. Unknown message dest. Ignore");
                }
            }
        }

        // A feed is processed when this device is in the feed's group, or when it is an SOS feed,
        // whatever the group.
        if (classname.equals("class zenvavia.com.wargakita1.model.Feed") ||
                classname.equals("class zenvavia.com.wargakita.model.Feed") ) {
            logger.info("Converting to Feed Class...");
            Gson gson = new Gson();
            Feed f = gson.fromJson(classjson, Feed.class);
            f.Json=classjson;
            if (f.WFrom!=null) {
                logger.info("md.WKFrom.Email: " + f.WFrom.Email);
                logger.info("md.WKFrom.Name: " + f.WFrom.Name);
            }

            Dbase db = new Dbase(this);
            if ( db.IsMyselfInGroup(f.FeedGroupId) || f.FeedType.equals("SOS") ) {
                // The sender's title line is kept under the feed title so the group the SOS came
                // from shows in the app.
                if (title.contains("SOS FROM GROUP")) {
                    f.FeedTitle+="\n"+title;
                }
                logger.info("Myself.In Group.Processing OR SOS Emergency");
                logger.info("Group Name: " + f.FeedGroupName);
                ProcessFeed(f);
            } else {
                logger.info("NOT IN GROUP.NOT FOR ME. Ignore");
            }
        }

        // The three message-code checks below are independent ifs; each one handles the exchange
        // only when WTo is this profile.
        if (classname.equals("class zenvavia.com.wargakita1.model.Wfromto") ||
                classname.equals("class zenvavia.com.wargakita.model.Wfromto") ) {
            logger.info("Converting to Wfromto Class...");
            Gson gson = new Gson();
            Wfromto wfromto = gson.fromJson(classjson, Wfromto.class);

            if (wfromto.WFrom!=null) {
                logger.info("md.WKFrom.Email: " + wfromto.WFrom.Email);
                logger.info("md.WKFrom.Name: " + wfromto.WFrom.Name);
            }

            ConfigStorage config=new ConfigStorage(this);

            // Friend invite: stored in the pending friend list as an incoming entry marked
            // delivered, then the service is told, the contact list is flagged and a notification
            // is raised.
            if (wfromto.MessageCode.equals(FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE)) {
                logger.info("FCM_MSG_WFROMTO_LINKFRIEND_INVITE...");
                if (wfromto.WTo.Email.equals(config.GetMyProfile().Email)) {
                    logger.info("FCM_MSG_WFROMTO_LINKFRIEND_INVITE...For Me.");
                    wfromto.SendStatus=MessageDetails.STATUS_DELIVERED;
                    config.AddFL(wfromto,"IN");
                    BroadcastInfo(new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE),
                            Constant.EVENT_INCOMING_FRIEND_INVITE);

                    config.SetRefreshWargaNeeded(true);

                    createNotification(wfromto.WFrom.Name,wfromto.Body,
                            FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE,
                            null,null);
                } else {
                    logger.info("FCM_MSG_WFROMTO_LINKFRIEND_INVITE...NOT FOR ME!!");
                }
            }

            // Group invite: ignored when already a member. Otherwise it is stored as a hidden
            // incoming entry. The notification reuses the friend-invite subcode, so it gets the
            // same icon and notification id as a friend invite.
            if (wfromto.MessageCode.equals(FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP)) {
                logger.info("FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP...");
                if (wfromto.WTo.Email.equals(config.GetMyProfile().Email)) {
                    logger.info("FCM_MSG_WFROMTO_LINKFRIEND_INVITE_GROUP...For Me.");
                    Dbase db = new Dbase(this);
                    if (db.IsMyselfInGroup(wfromto.WGroup.GroupId)) {
                        logger.info("FCM_MSG_WFROMTO_LINKFRIEND_INVITE...Already in the GROUP.");
                    } else {
                        wfromto.SendStatus=MessageDetails.STATUS_DELIVERED;
                        wfromto.IsShow="NO";
                        config.AddFL(wfromto,"IN");

                        BroadcastInfo(new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE),
                                Constant.EVENT_INCOMING_FRIEND_INVITE_GROUP);

                        config.SetRefreshGroupNeeded(true);

                        createNotification(wfromto.WFrom.Name, wfromto.Body,
                                FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE,
                                null,null);
                    }
                } else {
                    logger.info("FCM_MSG_WFROMTO_LINKFRIEND_INVITE...NOT FOR ME!!");
                }
            }

            // Friend accept: the sender becomes a linked contact, the pending entry with the same
            // UID is removed, and both the service and a notification report it.
            if (wfromto.MessageCode.equals(FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT)) {
                logger.info("FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT...");
                if (wfromto.WTo.Email.equals(config.GetMyProfile().Email)) {
                    logger.info("FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT...For Me.");
                    wfromto.SendStatus=MessageDetails.STATUS_DELIVERED;
                    Dbase db = new Dbase(this);
                    db.AddLinkWarga(wfromto.WFrom,"YES");

                    config.RemoveFLByUID(wfromto.UID);

                    config.SetRefreshWargaNeeded(true);

                    BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
                    bd.friend = wfromto.WFrom;
                    BroadcastInfo(bd,Constant.EVENT_INCOMING_FRIEND_ACCEPT);

                    createNotification(wfromto.WFrom.Name,wfromto.Body,
                            FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT,
                            null,null);
                } else {
                    logger.info("FCM_MSG_WFROMTO_LINKFRIEND_ACCEPT...NOT FOR ME!!");
                }
            }
        }

        if (classname.equals("class zenvavia.com.wargakita1.model.Guest") ||
            classname.equals("class zenvavia.com.wargakita.model.Guest") ) {
            logger.info("Guest Class...");

            // Either guest code enters here: a plain guest record, or one meant for this profile's
            // primary group.
            if (msg!=null && msg.equals(FcmInstanceIdService.FCM_MSG_GUEST) ||
                    msg.equals(FcmInstanceIdService.FCM_MSG_GUEST_PRIMARYG)) {
                logger.info("Converting to Guest Class...");
                Gson gson = new Gson();
                Guest guest = gson.fromJson(classjson, Guest.class);
                // IsOutgoing is set before re-serialising, so the stored Json marks the guest as
                // incoming.
                guest.IsOutgoing="NO";
                classjson=gson.toJson(guest,Guest.class);
                guest.Json=classjson;
                boolean processAsPrimaryG=false;

                ConfigStorage config=null;
                Dbase db = new Dbase(this);
                config=new ConfigStorage(this);

                // For primary-group guests, the guest is moved into this profile's primary group
                // when that group is stored locally, and the privacy filter below is skipped.
                if (msg!=null && msg.equals(FcmInstanceIdService.FCM_MSG_GUEST_PRIMARYG)) {
                    Warga my=config.GetMyProfile();
                    TGroup g=db.GetGroupById(my.ListFamilyId);
                    if (g!=null) {
                        guest.GuestGroupId=g.GroupId;
                        processAsPrimaryG=true;
                    }
                }

                // Rights and privacy are read for the guest's group after any move above, so they
                // apply to the group the guest ends up in.
                boolean admin=db.IsMySelfAdminForThisGroup(guest.GuestGroupId);
                boolean cangst=db.IsMySelfCanAddGuestForThisGroup(guest.GuestGroupId);
                String privacy=db.GetWargaPrivacyForThisGroup(guest.GuestGroupId,Long.toString(guest.GuestToWargaId));

                if (processAsPrimaryG) {
                    logger.info("Guest For PRIMARYG.");
                } else {
                    // Privacy filter. PRIVATE: only the host sees the guest. CARETAKER: needs both
                    // admin and add-guest rights, and mute-guest still hides other hosts' guests.
                    // Anything else: mute-guest hides only other hosts' guests.
                    if (privacy.equals("PRIVATE")) {
                        logger.info("Privacy is PRIVATE.");
                        if (guest.GuestToWargaId != config.GetMyProfile().WarId) {
                            logger.info("NOT My Guest. RETURN.");
                            return;
                        }
                    } else if (privacy.equals("CARETAKER")) {
                        if (admin && cangst) {
                            if (guest.GuestToWargaId == config.GetMyProfile().WarId) {
                            } else {
                                if (config.IsMuteGuest()) {
                                    return;
                                }
                            }
                        } else {
                            return;
                        }
                    } else {
                        logger.info("Privacy is PUBLIC or OPEN.");
                        if (config.IsMuteGuest()) {
                            logger.info("MUTE GUEST.");
                            if (guest.GuestToWargaId == config.GetMyProfile().WarId) {
                            } else {
                                return;
                            }
                        }
                    }
                }

                // The three status checks are independent: IN inserts a new row, while ACK and OUT
                // update the existing row by UID.
                if (guest.GuestStatus.equals(Constant.GUEST_STATUS_IN)) {
                    logger.info("Guest IN...");
                    guest.IsOutgoing="NO";
                    db.AddGuest(guest.WTo,guest);

                    BroadcastInfo(new BroadcastData(Constant.RECEIVER_ACTIVITYID_MAIN),
                            Constant.EVENT_INCOMING_GUEST);

                    // A missing host email becomes "unknown" before the comparison, so the profile
                    // email is never compared against null.
                    if (guest.WTo.Email == null) {guest.WTo.Email="unknown";}
                    boolean amIToTheGuest = config.GetMyProfile().Email.equals(guest.WTo.Email);
                    // Only the host gets the guest-arrival notification; others just refresh their
                    // contact list.
                    if (amIToTheGuest) {
                        logger.info("My Guest IN...");

                        config.SetRefreshWargaNeeded(true);

                        createNotification("You have new guest",guest.GuestName,
                                FcmInstanceIdService.FCM_MSG_GUESTIN,null,null);
                    } else {
                        logger.info("Guest IN...No Notif");
                        config.SetRefreshWargaNeeded(true);
                    }
                }
                if (guest.GuestStatus.equals(Constant.GUEST_STATUS_ACK)) {
                    logger.info("Guest ACK...");
                    guest.IsOutgoing="NO";
                    db.UpdateGuest(guest.UID, Constant.GUEST_STATUS_ACK);

                    BroadcastInfo(new BroadcastData(Constant.RECEIVER_ACTIVITYID_MAIN),
                            Constant.EVENT_INCOMING_GUEST);
                    config.SetRefreshWargaNeeded(true);

                    if (guest.WTo.Email == null) {guest.WTo.Email="unknown";}
                    boolean amIToTheGuest = config.GetMyProfile().Email.equals(guest.WTo.Email);
                    // With guests muted, ACK notifications reach only the host.
                    if (config.IsMuteGuest() && !amIToTheGuest) {
                    } else {
                        createNotification(guest.WTo.Name,"Guest ACK : "+guest.GuestName,
                                FcmInstanceIdService.FCM_MSG_GUESTACK,null,null);

                    }
                }
                if (guest.GuestStatus.equals(Constant.GUEST_STATUS_OUT)) {
                    logger.info("Guest OUT...");
                    guest.IsOutgoing="NO";
                    db.UpdateGuest(guest.UID, Constant.GUEST_STATUS_OUT);

                    BroadcastInfo(new BroadcastData(Constant.RECEIVER_ACTIVITYID_MAIN),
                            Constant.EVENT_INCOMING_GUEST);
                    config.SetRefreshWargaNeeded(true);

                    boolean amIToTheGuest = config.GetMyProfile().Email.equals(guest.WTo.Email);
                    // Same mute rule as ACK, applied to departures.
                    if (config.IsMuteGuest() && !amIToTheGuest) {
                    } else {
                        createNotification(guest.WTo.Name,"Guest OUT : "+guest.GuestName,
                                FcmInstanceIdService.FCM_MSG_GUESTOUT,null,null);

                    }
                }

            }

        }

    }

    /**
     * Stores one incoming chat payload and raises its side effects. Callers must have set the
     * title and body fields, because the notifications here are built from them rather than from
     * the payload.
     */
    private void ProcessMessageDetails(MessageDetails m) {
        logger.info("ProcessMessageDetails(). Storing data...");
        ConfigStorage config = new ConfigStorage(this);
        Dbase db = new Dbase(this);

        m.IsOutgoing = "NO";
        // For ordinary chat, Email becomes the sender's address, which keys the conversation in
        // storage; the three report codes keep their code so they can be filtered below.
        if (!m.Email.equals("STRICT_MODE_REPORT") && !m.Email.equals("WIO_REPORT") && !m.Email.equals("TRACKER_REPORT")) {
            m.Email = m.WFrom.Email;
        }
        m.FileStatus = MessageDetails.STATUS_INPROGRESS;
        m.MsgStatus = MessageDetails.STATUS_INBOUND_UNREAD;
        // Re-serialised after the status fields change, so the stored Json matches the row.
        m.Json = new Gson().toJson(m);

        logger.info("ProcessMessageDetails().m.Email="+m.Email);

        // Group-only filtering before anything is stored.
        if (m.IsGroupMsg.equals("YES")) {
            // Presence reports follow the same privacy table as guests, but use patrol rights and
            // the in/out mute setting. A report with no target (WTo) is dropped.
            if (m.Email.equals("WIO_REPORT")) {
                if (m.WTo!=null) {
                    boolean admin = db.IsMySelfAdminForThisGroup(m.GroupId);
                    boolean patrol = db.IsMySelfCanPatrolForThisGroup(m.GroupId);
                    String privacy = db.GetWargaPrivacyForThisGroup(m.GroupId, m.WTo);

                    if (privacy.equals("PRIVATE")) {
                        logger.info("Privacy is PRIVATE.");
                        if (m.WTo.WarId != config.GetMyProfile().WarId) {
                            return;
                        }
                    } else if (privacy.equals("CARETAKER")) {
                        if (admin && patrol) {
                            if (m.WTo.WarId == config.GetMyProfile().WarId) {
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else {
                        logger.info("Privacy is PUBLIC or OPEN.");
                        if (config.IsMuteInout()) {
                            logger.info("MUTE INOUT.");
                            if (m.WTo.WarId == config.GetMyProfile().WarId) {
                            } else {
                                return;
                            }
                        }
                    }
                } else {
                    return;
                }
            }
            // Strict-mode reports are dropped when muted.
            if (m.Email.equals("STRICT_MODE_REPORT") && config.IsStrictReportMute()) {return;}

            // Feed-only groups drop every chat except presence reports.
            if (db.IsGroupFeedOnly(m.XGroup.GroupId) && !m.Email.equals("WIO_REPORT")) {
                logger.info("GroupId="+m.XGroup.GroupId+", Set Feed Only. Return.");
                return;
            }
        }

        // Tracker reports are never stored as chat and never notify. They are ignored unless
        // tracking mode is "YES".
        if (m.Email.equals("TRACKER_REPORT")) {
            if (config.IsTrackModeActive().equals("YES")) {
            } else {
                return;
            }
            logger.info("ProcessMessageDetails(). TRACKER_REPORT...");
            Tracker track=new Tracker();
            String[] MsgText;
            String lat,lon;
            track.Email=m.WFrom.Email;
            track.TrackDate=m.MsgDate;
            if (m.WFrom!=null) {
                track.Name=m.WFrom.Name;
            }

            // MsgText holds "lat,lon"; "-6.2,106.8" gives latitude "-6.2" and longitude "106.8".
            MsgText = (m.MsgText).split(",");
            lat=MsgText[0];
            lon=MsgText[1];
            track.Latitude=lat;
            track.Longitude=lon;
            track.TrackDate=m.MsgDate;
            // A point is stored only when the tracking target matches: the sender's email in
            // private mode, or the group id otherwise.
            if (config.GetTrackModePrivateOrGroup().equals("PRIVATE")) {
                logger.info("ProcessMessageDetails().TRACKER_REPORT.PRIVATE.ID="+m.WFrom.Email);
                logger.info("ProcessMessageDetails().cfg.GetTrackModeSendToId="+config.GetTrackModeSendToId());
                if (config.GetTrackModeSendToId().equals(m.WFrom.Email)) {
                    db.AddTracker(track);
                }
            } else {
                if (config.GetTrackModeSendToId().equals(m.GroupId)) {
                    logger.info("ProcessMessageDetails().TRACKER_REPORT.GROUP.ID="+m.GroupId);
                    logger.info("ProcessMessageDetails().cfg.GetTrackModeSendToId="+config.GetTrackModeSendToId());
                    db.AddTracker(track);
                }
            }
            return;
        } else {
            // Every non-tracker message that got past the filters is stored as chat.
            db.AddChatMsg(m);
        }

        if (m.IsGroupMsg.equals("YES")) {

            // When the chat screen is not in front but still holds a conversation (the value is
            // not "EMPTY") and that conversation is this group, it is told to reload when resumed.
            if (!config.IsChatOnForeground() && !config.GetChatOnTop().equals("EMPTY")) {
                if (config.GetChatOnTop().equals(m.XGroup.GroupId)) {
                    config.SetChatOnResumeNeedRefresh(true);

                    logger.info("ProcessMessageDetails(). Broadcasting GROUP.SET GROUPID="+m.XGroup.GroupId);
                }
            }
            logger.info("ProcessMessageDetails(). Broadcasting GROUP...");
            BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CHATTING);
            bd.group = m.XGroup;
            BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT_GROUP);

            boolean notify=false;

            // An amr file is streamed instead of notified: a request carrying its URL is broadcast
            // to the service when monitoring is on and this group's value is 0. Any other file or
            // text, or a muted group, gets a notification.
            if (m.IsFile.equals("YES")) {
                if (m.FileMime.contains("amr")) {
                    logger.info("ProcessMessageDetails(). Briker. BrikerStreaming:"+m.FileDownloadLink);
                    String sUrlFile = "http://media.example/nwargakita/group_file/" + m.FileDownloadLink;
                    if (config.IsMonitorBriker()) {
                        if (config.IsGroupMuteBriker(bd.group.GroupId)==0) {
                            BroadcastData bdata = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
                            ReqResp r = new ReqResp();
                            r.ReqCode = Constant.REQUEST_BRIKER;
                            r.Data1 = sUrlFile;
                            bdata.SetRR(r);
                            BroadcastToBriker(bdata);
                        } else {
                            notify=true;
                        }
                    } else {
                        notify=true;
                    }
                } else {
                    notify=true;
                }
            } else {
                notify=true;
            }

            if (notify) {
                createNotification(title, body,
                        FcmInstanceIdService.FCM_MSG_CHATMSG, m,null);
            }
        } else {

            // Same resume-refresh rule as for groups, keyed by the sender's email.
            if (!config.IsChatOnForeground() && !config.GetChatOnTop().equals("EMPTY")) {
                if (config.GetChatOnTop().equals(m.WFrom.Email)) {
                    config.SetChatOnResumeNeedRefresh(true);
                }
            }
            logger.info("ProcessMessageDetails(). Broadcasting PRIVATE...");
            BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CHATTING);
            bd.friend = m.WFrom;
            BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT);

            boolean notify=false;

            // Private amr files are streamed whenever monitoring is on; no per-contact mute is
            // checked.
            if (m.IsFile.equals("YES") && m.FileMime.contains("amr")) {
                logger.info("ProcessMessageDetails(). Briker. BrikerStreaming:"+m.FileDownloadLink);
                String sUrlFile = "http://media.example/nwargakita/warga_file/" + m.FileDownloadLink;
                if (config.IsMonitorBriker()) {
                    BroadcastData bdata = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
                    ReqResp r = new ReqResp();
                    r.ReqCode = Constant.REQUEST_BRIKER;
                    r.Data1 = sUrlFile;
                    bdata.SetRR(r);
                    BroadcastToBriker(bdata);
                } else {
                    notify=true;
                }
            } else {
                // Call request text ends in "=value"; the part after "=" goes into the friend's
                // Description and the service is told about the call. Only requests dated within
                // the last 20 seconds, or with an unreadable or future date, count. bd.friend is
                // the same object as m.WFrom, so m.WFrom's Description changes too.
                if (m.MsgText.contains("Requesting Audio Call...") && IsLessThanXSecondsAgo(20,m.MsgDate)) {
                    String[] s=m.MsgText.split("=");
                    if (s.length>1){
                        logger.info("ProcessMessageDetails(). Broadcasting Requesting Audio Call...");
                        bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
                        bd.friend = m.WFrom;
                        bd.friend.Description = s[1];
                        BroadcastInfo(bd,Constant.EVENT_INCOMING_VOICE_CALL);
                    }
                    notify=false;
                } else {
                    notify=true;
                }

                // Runs after the audio check, so for "Requesting Video Call...=x" the audio check
                // first sets notify true and this block then clears it.
                if (m.MsgText.contains("Requesting Video Call...") && IsLessThanXSecondsAgo(20,m.MsgDate)) {
                    String[] s=m.MsgText.split("=");
                    if (s.length>1){
                        logger.info("ProcessMessageDetails(). Broadcasting Requesting Video Call...");
                        bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
                        bd.friend = m.WFrom;
                        bd.friend.Description = s[1];
                        BroadcastInfo(bd, Constant.EVENT_INCOMING_VIDEO_CALL);
                    }
                    notify=false;
                }

                // Failed-call texts in either wording replace body with a fixed marker;
                // createNotification tests that exact marker to choose the missed-call id and
                // icon.
                if (m.MsgText.toLowerCase().contains("audio call failed.") ||
                        m.MsgText.toLowerCase().contains("audio call gagal.")) {
                    body="MISSED AUDIO CALL";
                    bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CONNECT);
                    bd.friend = m.WFrom;
                    BroadcastInfo(bd,Constant.EVENT_INCOMING_VOICE_CALL_MISSED);
                    notify=true;
                }
                if (m.MsgText.toLowerCase().contains("video call failed.") ||
                        m.MsgText.toLowerCase().contains("video call gagal.")) {
                    body="MISSED VIDEO CALL";
                    bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_CONNECT);
                    bd.friend = m.WFrom;
                    BroadcastInfo(bd,Constant.EVENT_INCOMING_VIDEO_CALL_MISSED);
                    notify=true;
                }
            }
            if (notify) {
                createNotification(title,body,
                        FcmInstanceIdService.FCM_MSG_CHATMSG,m,null);
            }
        }

        // Badge total is unread chats plus unread feeds plus unread contacts; 3 + 2 + 1 shows 6.
        config.SetRefreshSnippetNeeded(true);
        Integer unread = db.GetAllUnreadMessages();
        int z = config.GetUnreadFeed() + config.GetUnreadWarga();
        unread+=z;
        ShortcutBadger.applyCount(this, unread);

        // The main screen is told about every stored chat, including streamed or silent ones.
        BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_MAIN);
        bd.friend = m.WFrom;
        BroadcastInfo(bd,Constant.EVENT_INCOMING_CHAT);

    }

    /**
     * Stores one incoming feed. Checkpoint feeds become a checkpoint record and a joined feed;
     * every other feed is stored, counted as unread and may add a calendar event.
     */
    private void ProcessFeed(Feed f) {
        Dbase db = new Dbase(this);

        f.IsOutgoing="NO";
        f.Json = new Gson().toJson(f);

        if (f.FeedType.equals("CheckPoint")) {
            CheckPoint cp = new CheckPoint();
            cp.GroupId=f.FeedGroupId;
            cp.LastCheckUserName=f.WFrom.Name;
            cp.LastCheck=f.CreateDate;
            cp.ChkPointName=f.FeedTitle;
            cp.ChkPointDesc=f.FeedText;
            cp.IsOutgoing="NO";

            db.AddCheckPoint(cp);
            db.AddJoinFeed(f);
        } else {
            db.AddFeed(f);
            ConfigStorage config = new ConfigStorage(this);
            // The value SetUnreadFeed returns is added to the unread chat and contact counts to
            // set the badge.
            int s=config.SetUnreadFeed(1);

            s+=db.GetAllUnreadMessages();
            s+=config.GetUnreadWarga();
            ShortcutBadger.applyCount(this, s);

            if (f.FeedReserved!=null) {
                if (f.FeedReserved.length()>5) {
                    // format: CAL;<start date>;<place>
                    String[]z=f.FeedReserved.split(";");
                    // Only a reserved value split into at least three parts with "CAL" as the
                    // first is treated as an event.
                    if (z.length>=3) {
                        if (z[0].equals("CAL")) {
                            // The start is read in the default time zone. A parse failure leaves
                            // start at 0, and then no event is added.
                            SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT, Locale.getDefault());
                            java.util.Date juw;
                            long start=0;
                            try {
                                juw = sdf.parse(z[1]);
                                start=juw.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                                start=0;
                            }

                            if (start!=0) {
                                // Added as a confirmed event with a reminder and no attendees.
                                PushAppointmentsToCalender (f.FeedTitle, f.FeedText, z[2],
                                        1, start, true, false);
                            }
                        }
                    }
                }
            }
        }

        ConfigStorage config = new ConfigStorage(this);
        // Checkpoint notifications are held back while patrol is muted; the text comes from the
        // title and body fields, not the feed.
        if (f.FeedType.equals("CheckPoint") && config.IsMutePatrol()) {
        } else {
            createNotification(title, body,
                    FcmInstanceIdService.FCM_MSG_FEED, null,f);
        }
    }

    /**
     * Raises one notification. subcode chooses the id, sound, icon and extras; CHATMSG needs a
     * non-null md, and FEED needs a non-null feed. Each category shares one id, so a newer
     * notification replaces the earlier one of its kind.
     */
    private void createNotification(String title, String messageBody, String subcode,
                                    MessageDetails md , Feed feed) {
        int nID=0;
        ConfigStorage config=new ConfigStorage(this);

        // Nothing is shown unless NetService is running or keep-notify is set.
        if (isMyServiceRunning(NetService.class) || config.IsKeepNotify()) {
        } else {
            return;
        }

        Intent intent = new Intent(getApplicationContext(), ActivityMain.class);

        Bundle b = new Bundle();

        Uri alertSound=null;
        if (subcode.equals(FcmInstanceIdService.FCM_MSG_CHATMSG)) {
            nID=FcmInstanceIdService.INT_FCM_MSG_CHATMSG;
            if (md.IsGroupMsg.equals("NO")) {
                alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_private_chat);
            } else {
                alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_group_chat);
            }

            // Tests the body field, not messageBody, against the markers ProcessMessageDetails
            // writes; a missed call gets its own id, so it is not replaced by later chats.
            if (body.equals("MISSED AUDIO CALL")||body.equals("MISSED VIDEO CALL")) {
                nID=FcmInstanceIdService.INT_FCM_MSG_MISSEDCALL;
            }
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_FEED)) {
            config.SetRefreshFeedNeeded(true);
            if (feed.FeedType.equals("SOS")) {
                alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_sos);
                nID=FcmInstanceIdService.INT_FCM_SOS;
            } else if (feed.FeedType.equals("CheckPoint")) {
                alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_checkpoint);
                nID=FcmInstanceIdService.INT_FCM_MSG_FEED;
            } else {
                alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_default);
                nID=FcmInstanceIdService.INT_FCM_MSG_FEED;
            }
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE)) {
            alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_default);
            nID=FcmInstanceIdService.INT_FCM_WFROMTO;
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_GUESTIN)) {
            if (title.equals("You have new guest")) {
                alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_guest_forme);
                nID=FcmInstanceIdService.INT_FCM_GUESTIN_FORME;
            } else {
                alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_default);
                nID=FcmInstanceIdService.INT_FCM_GUESTIN;
            }
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_GUESTACK)) {
            alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_default);
            nID=FcmInstanceIdService.INT_FCM_GUESTACK;
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_GUESTOUT)) {
            alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_default);
            nID=FcmInstanceIdService.INT_FCM_GUESTOUT;
        } else {
            alertSound=Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notif_default);
        }

        // The sound, vibrate and defaults set here are overridden on the built Notification below.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setSound(alertSound)
                .setVibrate(null)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);

        if (subcode.equals(FcmInstanceIdService.FCM_MSG_CHATMSG)) {
            if (body.equals("MISSED AUDIO CALL")) {
                notificationBuilder.setSmallIcon(R.drawable.ic_menu_voicertc_missed);
            } else if (body.equals("MISSED VIDEO CALL")) {
                notificationBuilder.setSmallIcon(R.drawable.ic_menu_videortc_missed);
            } else {
                notificationBuilder.setSmallIcon(R.drawable.ic_tab_message_white);
            }

            b.putString("SUBCODE",subcode);

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {

                // Private chat expands to the full text with the sender's address as summary; a
                // group chat shows the sender's name and the group name. With neither sender nor
                // group there is no expanded style.
                if (md.IsGroupMsg.equals("NO") && md.WFrom!=null) {

                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle(notificationBuilder)
                            .bigText(md.MsgText)
                            .setBigContentTitle(title)
                            .setSummaryText(md.WFrom.Address))
                            .setContentTitle(title)
                            .setContentText(messageBody);

                } else if (md.WFrom!=null && md.XGroup!=null) {

                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle(notificationBuilder)
                            .bigText(md.MsgText)
                            .setBigContentTitle(md.WFrom.Name)
                            .setSummaryText(md.XGroup.GroupName))
                            .setContentTitle(title)
                            .setContentText(md.WFrom.Name+" : "+messageBody);
                }
            }

        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_FEED) && nID!=FcmInstanceIdService.INT_FCM_SOS) {
            notificationBuilder.setSmallIcon(R.drawable.ic_feed_white);

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {

                // A feed without a sender gets a plain notification. Otherwise the expanded text
                // is messageBody in bold on its own line, followed by the feed text.
                if (feed.WFrom!=null) {

                    SpannableStringBuilder xtext=new SpannableStringBuilder();
                    String sxc=messageBody+"\n";
                    SpannableString ssb=new SpannableString(sxc);
                    ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sxc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    xtext.append(ssb);
                    xtext.append(feed.FeedText);

                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle(notificationBuilder)
                            .bigText(xtext)
                            .setBigContentTitle(feed.WFrom.Name)
                            .setSummaryText(feed.FeedGroupName))
                            .setContentTitle(title)
                            .setContentText(messageBody);
                }
            }

        } else if (nID==FcmInstanceIdService.INT_FCM_SOS) {
            notificationBuilder.setSmallIcon(R.drawable.ic_menu_sos);

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {

                if (feed.WFrom!=null) {

                    SpannableStringBuilder xtext=new SpannableStringBuilder();
                    String sxc=messageBody+"\n";
                    SpannableString ssb=new SpannableString(sxc);
                    ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, sxc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    xtext.append(ssb);
                    xtext.append(feed.FeedText);

                    notificationBuilder.setStyle(new NotificationCompat.BigTextStyle(notificationBuilder)
                            .bigText(xtext)
                            .setBigContentTitle(feed.WFrom.Name)
                            .setSummaryText(feed.FeedGroupName))
                            .setContentTitle(title)
                            .setContentText(messageBody);
                }
            }
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_WFROMTO_LINKFRIEND_INVITE)) {
            notificationBuilder.setSmallIcon(R.drawable.ic_menu_new_friend);
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_GUESTIN)) {
            notificationBuilder.setSmallIcon(R.drawable.ic_guestin);
        } else if (nID==FcmInstanceIdService.INT_FCM_GUESTIN_FORME) {
            notificationBuilder.setSmallIcon(R.drawable.ic_guestin);
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_GUESTACK)) {
            notificationBuilder.setSmallIcon(R.drawable.ic_guestack);
        } else if (subcode.equals(FcmInstanceIdService.FCM_MSG_GUESTOUT)) {
            notificationBuilder.setSmallIcon(R.drawable.ic_guestout);
        }

        // Extras tell ActivityMain what was tapped: CODE, plus the group or sender for chats, or
        // the feed, as Json. "NULL" marks an absent part.
        b.putString("CODE",subcode);
        if (md!=null) {

            Gson gson = new Gson();
            if (md.IsGroupMsg.equals("YES")) {
                b.putString("JSON_MXGROUP", gson.toJson(md.XGroup));
            } else if (md.IsGroupMsg.equals("NO")) {
                b.putString("JSON_MWFROM", gson.toJson(md.WFrom));
                b.putString("JSON_MXGROUP", "NULL");
            }
        } else if (feed!=null){
            Gson gson = new Gson();
            b.putString("JSON_FEED",gson.toJson(feed));
        } else {
            b.putString("JSON_FEED","NULL");
        }

        // The timestamp makes each intent's extras differ from the last one.
        b.putLong("INTENT_TIMESTAMP", System.currentTimeMillis());

        logger.info("BUNDLE.SET");
        intent.putExtras(b);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // While a chat screen is in front, no notification is posted and the method returns, so
        // speech is skipped too.
        if (config.IsChatOnForeground()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            logger.info("IsChatOnForeground.TRUE.GetChatOnTop="+config.GetChatOnTop());
            return;
        } else {
            // The PendingIntent request code is the notification id, and FLAG_UPDATE_CURRENT puts
            // the newest extras into the intent of a notification with that id.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(),
                    nID, intent, PendingIntent.FLAG_UPDATE_CURRENT));

            Notification n = notificationBuilder.build();
            // Set after build: defaults are reduced to lights only and the chosen sound is applied
            // directly, so DEFAULT_ALL from the builder has no effect on sound or vibration.
            n.defaults=Notification.DEFAULT_LIGHTS;
            n.sound=alertSound;
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationManager.notify(nID /* ID of notification */, n);
        }


        boolean isSpeak=false;

        // Only the plain chat and feed ids are spoken; missed calls, SOS, guests and invites use
        // other ids.
        if (config.IsSpeakOnChat() && nID==FcmInstanceIdService.INT_FCM_MSG_CHATMSG) {isSpeak=true;}
        if (config.IsSpeakOnFeed() && nID==FcmInstanceIdService.INT_FCM_MSG_FEED) {isSpeak=true;}

        if (isSpeak) {
            // The title goes in RespCode, the id in ReqId and the text in Data1 for the service's
            // speech handler.
            BroadcastData bd = new BroadcastData(Constant.RECEIVER_ACTIVITYID_SERVICE);
            ReqResp r = new ReqResp();
            r.ReqCode=Constant.REQUEST_SPEAKTTS;
            r.RespCode=title;
            r.ReqId=Integer.toString(nID);

            if (subcode.equals(FcmInstanceIdService.FCM_MSG_FEED)) {
                r.Data1=messageBody;
            } else {
                r.Data1=messageBody;
            }

            bd.SetRR(r);
            BroadcastToSpeak(bd);
        }

    }

    /**
     * Wraps the event code in a new ReqResp and sends it on the shared action; listeners match on
     * the receiver id inside bd.
     */
    private void BroadcastInfo(BroadcastData bd, String reqCode) {
        ReqResp re = new ReqResp();
        re.ReqCode=reqCode;
        bd.SetRR(re);

        Intent i = new Intent();
        i.setAction(Constant.BCASTACTION_WARGAKITA);
        i.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        sendBroadcast(i);
    }

    /**
     * Same as above for a caller that already built the ReqResp.
     */
    private void BroadcastInfo(BroadcastData bd, ReqResp re) {
        bd.SetRR(re);
        Intent i = new Intent();
        i.setAction(Constant.BCASTACTION_WARGAKITA);
        i.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        sendBroadcast(i);
    }

    /**
     * Sends a speech request; only the ReqResp already set in bd tells it apart from other
     * broadcasts.
     */
    private void BroadcastToSpeak(BroadcastData bd) {
        Intent i = new Intent();
        i.setAction(Constant.BCASTACTION_WARGAKITA);
        i.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        sendBroadcast(i);
    }

    /**
     * Sends a streaming request built by the caller, on the same shared action.
     */
    private void BroadcastToBriker(BroadcastData bd) {
        Intent i = new Intent();
        i.setAction(Constant.BCASTACTION_WARGAKITA);
        i.putExtra(Constant.EXTRA_BROADCASTDATA, bd);
        sendBroadcast(i);
    }

    /**
     * Inserts an event into calendar 1 and returns its id, or 0 when calendar write permission is
     * missing on M and later or when no event row is created.
     */
    public long PushAppointmentsToCalender(String title, String addInfo, String place, int status, long startDate, boolean needReminder, boolean needMailService) {
		
		/*This function add Events to Calender
		 * @Params -
		 * 		title - Title of the Calender Event
		 * 		addInfo - Details of the Event
		 * 		place - Place where Event is to be occurred
		 * 		status - Status of the Event. 
		 * 			0 - Tentative
		 *  		1 - Confirmed
		 * 			2 - Canceled
		 */	

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED) {
            } else {
                return 0;
            }
        }

        long eventID = 0;
        // One hour is 1000*60*60 = 3,600,000 ms after the start.
        long endDate = startDate + 1000*60*60; //For next 1hr
		
		/*Add Event to Calender*/		
        ContentResolver cr = getApplicationContext().getContentResolver();
        ContentValues values = new ContentValues();
        // The calendar id is fixed at 1 rather than looked up.
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, addInfo);
        values.put(CalendarContract.Events.EVENT_LOCATION, place);
        values.put(CalendarContract.Events.DTSTART, startDate);
        values.put(CalendarContract.Events.DTEND, endDate);
        values.put(CalendarContract.Events.STATUS, status);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.HAS_ALARM, 1);

        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // A phone with no calendar 1 returns no URI, and nothing is added.
        if (uri == null) return 0;

        // The new event's id is the last path segment of the returned row URI.
        eventID = Long.parseLong(uri.getLastPathSegment());

        if (needReminder) {
            ContentResolver remcr = getApplicationContext().getContentResolver();
            // A reminder of 2*24*60 = 2880 minutes fires two days before the start, as an alert.
            ContentValues remvalues = new ContentValues();
            remvalues.put(CalendarContract.Reminders.EVENT_ID, eventID);
            // Set the minutes
            remvalues.put(CalendarContract.Reminders.MINUTES, 2*24*60); //2 hari
            remvalues.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            uri = remcr.insert(CalendarContract.Reminders.CONTENT_URI, remvalues);
        }

        /*Adding attendees to the meeting*/
        if (needMailService) {
            // Adds one attendee row with the fixed name and address shown; ProcessFeed passes
            // false, so it does not run from there.
            ContentResolver attcr = getApplicationContext().getContentResolver();
            ContentValues attvalues = new ContentValues();
            attvalues.put(CalendarContract.Attendees.EVENT_ID,eventID);
            attvalues.put(CalendarContract.Attendees.ATTENDEE_NAME,"xxxxx");
            attvalues.put(CalendarContract.Attendees.ATTENDEE_EMAIL, "yyyy@gmail.com");
            attvalues.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, 0);
            attvalues.put(CalendarContract.Attendees.ATTENDEE_TYPE, 0);
            attvalues.put(CalendarContract.Attendees.ATTENDEE_STATUS, 0);
            uri = attcr.insert(CalendarContract.Attendees.CONTENT_URI, attvalues);
        }

        return eventID;

    }

    /**
     * Formats the current time in UTC, then parses it with a default-zone formatter. The result
     * holds the UTC clock fields read as local time, so at UTC+7 it is seven hours before the
     * current instant; seconds precision only.
     */
    public static Date GetUTCdatetimeAsDate()
    {
        //note: doesn't check for null
        return StringDateToDate(GetUTCdatetimeAsString());
    }

    public static String GetUTCdatetimeAsString()
    {
        // UTC wall-clock time as text in DATEFORMAT.
        final SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String utcTime = sdf.format(new Date());

        return utcTime;
    }

    /**
     * Parses DATEFORMAT text in the default time zone; text that does not parse returns null after
     * printing the stack trace.
     */
    public static Date StringDateToDate(String StrDate)
    {
        java.util.Date dateToReturn = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT);

        try
        {
            dateToReturn = (java.util.Date)dateFormat.parse(StrDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        return dateToReturn;
    }

    /**
     * True when msgDate is within iSeconds of now, or when it cannot be read or lies in the
     * future. With 20 seconds, a message 15 s old gives 15000 <= 20000, true; one 25 s old gives
     * false.
     */
    private boolean IsLessThanXSecondsAgo(int iSeconds, String msgDate) {
        long mills=SECOND_MILLIS * iSeconds;
        long millsXSec;
        long millsMsg;
        long millsDiff;
        java.util.Date juw;

        // Read in the default time zone; text that does not parse becomes 0 and counts as an
        // unknown date.
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT,Locale.getDefault());
        try {
            juw = sdf.parse(msgDate);
            millsMsg=juw.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            millsMsg=0;
        }

        // dates of 10^13 ms and later are never treated as recent
        if (millsMsg < 10000000000000L) {
            millsXSec=System.currentTimeMillis();

            if (millsMsg > millsXSec || millsMsg <= 0) {
                logger.info("IsLessThanXSecondsAgo.TRUE");
                return true; //unknown or future date
            }

            millsDiff=millsXSec-millsMsg;
            if (millsDiff<=mills) {
                logger.info("IsLessThanXSecondsAgo.TRUE");
                return true;
            }
        }

        logger.info("IsLessThanXSecondsAgo.FALSE");
        return false;
    }

    /**
     * Checks the running services by class name; it is used to decide whether notifications may be
     * shown.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds, stores and returns a synthetic group chat message from a fixed sender profile. It
     * returns null unless this device is a member of grpid and that group is stored locally.
     */
    private MessageDetails BuildGroupChat(String grpid, String txt) {
        logger.info("BuildGroupChat...");

        ConfigStorage c = new ConfigStorage(this);
        Dbase db=new Dbase(this);

        boolean ok = db.IsMyselfInGroup(grpid);
        TGroup tg=null;
        if (ok) {
            tg=db.GetGroupById(grpid);
        } else {
            return null;
        }

        if (tg==null) {
            return null;
        }

        Warga wfrom=new Warga();
        wfrom.Name="Patrolla Guardian Angel";
        wfrom.Photo="guardian_kawalo.jpg";
        wfrom.Email="angelguard@patrolla.example";
        wfrom.Address="Patrolla HQ";
        wfrom.Description="Watcher and alerting guard for Patrolla Group Members";

        // The message is a delivered, incoming group text with no file, dated now in local time.
        MessageDetails m = new MessageDetails("GRPCHAT", "YES", "NO", "NO", MessageDetails.STATUS_DELIVERED);
        m.MsgText=txt;
        m.WFrom = wfrom;
        m.WTo = null;
        m.IsOutgoing = "NO";
        m.IsGroupMsg = "YES";
        m.XGroup = tg;
        m.GroupId = tg.GroupId;
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT,Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        String sdate=sdf.format(new Date());
        m.MsgDate=sdate;

        m.IsFile = "NO";
        m.FileStatus = MessageDetails.STATUS_DELIVERED;
        m.Json = new Gson().toJson(m);
        logger.info("BuildMessage.json=" + m.Json);
        // Stored directly and the snippet list flagged, so it appears without going through
        // ProcessMessageDetails filters.
        db.AddChatMsg(m);
        c.SetRefreshSnippetNeeded(true);

        return m;

    }


}
