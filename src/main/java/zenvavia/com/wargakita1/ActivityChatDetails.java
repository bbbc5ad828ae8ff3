/*
 * Runs one chat screen, either with a single friend or with a group, from the stored message list
 * through to outgoing sends. onCreate reads the chat target and any shared file from the intent,
 * loads stored messages from Dbase into MessageDetailsListAdapter, and records in ConfigStorage
 * which chat is open. onResume binds NetService and registers a broadcast receiver, and onPause
 * undoes both. Text, quoted replies, likes, walkie recordings, picked documents and camera shots
 * all leave through SendMessage, which stores and shows the message before handing it to the bound
 * service. Service broadcasts come back through HandleBroadcast, which updates delivery and
 * download status, typing hints and incoming messages. A pending file send lives in fields that
 * BuildMessage reads and then resets.
 */
package zenvavia.com.wargakita1;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nightonke.boommenu.BoomButtons.BoomButton;
import com.nightonke.boommenu.BoomButtons.ButtonPlaceEnum;
import com.nightonke.boommenu.BoomButtons.HamButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.ButtonEnum;
import com.nightonke.boommenu.Piece.PiecePlaceEnum;
import com.nightonke.boommenu.Util;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.adapter.MessageDetailsListAdapter;
import zenvavia.com.wargakita1.apprtc.ConnectActivity;
import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.data.Tools;
import zenvavia.com.wargakita1.firebaser.FcmInstanceIdService;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.Briker;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.log4j.Logger;

public class ActivityChatDetails extends AppCompatActivity {

    /**
     * Intent extra keys. KEY_FRIEND and KEY_GROUP carry the Parcelable chat target. KEY_FEED
     * carries a feed that is quoted into the input once the service is ready. KEY_URI carries a
     * file shared into this chat.
     */
    public static String KEY_FRIEND = "com.app.sample.social.FRIEND";
    public static String KEY_GROUP = "com.app.sample.social.GROUP";
    public static String KEY_FEED = "zenvavia.com.wargakita.FEED";
    public static String KEY_URI = "zenvavia.com.wargakita.URI";
    /**
     * Flipped by the rich-text menu item; while true, the HorizontalScrollView editor is shown and
     * the plain EditText is hidden.
     */
    boolean IsRichMode = false;
    /**
     * One-shot flag set when a walkie recording long enough to keep is finished. BuildMessage
     * turns the recording into pending-file state and clears the flag in the same call.
     */
    boolean IsBriker = false;
    /**
     * Screen size in pixels, taken in initToolbar; the chat avatar edge is derived from dwidth.
     */
    int dwidth;
    int dheight;

    private View parent_view;
    private Button btn_send;
    private Button btn_brikermanclose;
    private Button btn_walki;
    private Button btn_walkibig;
    private EditText et_content;
    private TextView et_prevtext;
    private LinearLayout inputbar,llPrevMsg,llBrikerMan;
    private ListView listview;
    private HorizontalScrollView svEditor;
    private ActionBar actionBar;
    private Warga friend;
    private Feed feed;
    private ImageButton imbutCancelPrev;

    private Uri currImageURI;
    private String currImageUriString;

    /**
     * Local path written to the message's FileLocalPath when IsNonImageFile is true; image
     * messages use currImageUriString instead.
     */
    private String currLocalFileNonImage;

    /**
     * MIME type of the pending attachment. When the resolver gives none it becomes "file/", which
     * matches neither of the picker's accepted type lists.
     */
    private String currMime;

    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener imageListener = null;
    /**
     * Avatar edge in pixels. initToolbar replaces it with dwidth / 8, so a 1080 px wide screen
     * gives 135.
     */
    int imgwidth = 64;
    private static String imgwebaddr = "https://files.example/nwargakita/warga_photo/";
    private static String imgwebaddr_groupphoto = "https://files.example/nwargakita/group_photo/";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct from each other and from 3187, 3188, 32 and 72, which are used there too.
     */
    private int AFR_PICKATTACHDOC = 9;
    private int ARESULT_DLGINPUT_FILEDESC = 10;
    private int ARESULT_DLGINPUT_FILEDESC_SHARE = 11;
    private Logger logger = null;
    /**
     * Remote name of the pending upload. BuildMessage stores it as FileDownloadLink, and
     * DoUploadFile prefixes it with warga_file/ or group_file/.
     */
    private String imagefilenameonserver;
    private TGroup group = null;

    /**
     * Messages loaded in onCreate for this chat. After that, the adapter's Refresh methods reload
     * its contents from Dbase.
     */
    private List<MessageDetails> items = new ArrayList<>();
    /**
     * Public and static, so each onCreate replaces it and it can be reached without a reference to
     * the activity.
     */
    public static MessageDetailsListAdapter adapter;
    /**
     * Set when a file arrives through KEY_URI. The first BROADCAST_SERVICE_READY opens the
     * description dialog and clears the flag, so the shared file is offered only once.
     */
    boolean doshare = false;

    /**
     * True from onCreate until the end of the first onResume, so that resume skips reloading the
     * list that onCreate has just loaded.
     */
    boolean isoncreate = true;

    /**
     * Pending quote for a reply. PrevMsg is the formatted quoted text and PrevMsgUID is the quoted
     * message's UID. BuildMessage attaches both when PrevMsg is longer than one character and then
     * empties them.
     */
    private String PrevMsg = "";
    private String PrevMsgUID = "";

    /**
     * Name from the user's stored profile, filled in initToolbar.
     */
    String MyName = "";

    /**
     * On every edit this swaps the input-bar controls between send and walkie/attach. In private
     * chats it also sends one typing notice per burst of typing.
     */
    private TextWatcher contentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            String s = editable.toString();
            // Blank or whitespace-only text hides send, shows the walkie button and boom menu, and
            // re-arms the typing notice by clearing istypingsent.
            if (s.trim().length() == 0) {
                btn_send.setEnabled(false);
                btn_send.setVisibility(View.GONE);
                btn_walki.setVisibility(View.VISIBLE);
                bmb.setVisibility(View.VISIBLE);
                istypingsent=false;
            }
            else
            {
                btn_send.setEnabled(true);
                btn_send.setVisibility(View.VISIBLE);
                btn_walki.setVisibility(View.GONE);
                bmb.setVisibility(View.GONE);

                if (group==null)
                {
                    // The notice waits for more than three non-blank characters. Typing "hell"
                    // sends it at the fourth character, and istypingsent then blocks repeats until
                    // the text is blank again.
                    if (s.trim().length()>3)
                    {
                        SendTypingStatusChat();
                    }
                }
            }
        }
    };
    /**
     * Built in Prepare, registered in onResume and unregistered in onPause; the filter only admits
     * Constant.BCASTACTION_WARGAKITA.
     */
    private MyServiceBroadcastReceiver MySvcReceiver;
    IntentFilter svcfilter;
    /**
     * Bound NetService. It is null before onServiceConnected and after onServiceDisconnected;
     * every outgoing send goes through it.
     */
    public NetService MyService = null;
    /**
     * elapsedRealtime at the moment a walkie button is pressed, used on release to measure how
     * long it was held.
     */
    long rec_startTime =0;
    /**
     * A person whose group join is pending. On REQUEST_JOIN_GROUP this person is saved to Dbase,
     * sent an approval and cleared, so each pending person is approved once.
     */
    public Warga currWarga;
    TextView tvTyping;


    /**
     * Request codes for outgoing voice and video calls. A result of RESULT_OK posts a call-ok
     * message into this chat; any other result posts a call-fail message.
     */
    int AFR_DIALRTC = 3187;
    int AFR_VIDEORTC = 3188;

    /* control shaker */

    private static final float SHAKE_THRESHOLD = 18.25f; // m/S**2
    /**
     * A shake toggles walkie mode. The acceleration magnitude minus standard gravity must exceed
     * SHAKE_THRESHOLD, which means a raw magnitude above about 28.07 m/s², and two toggles must be
     * more than 3000 ms apart.
     */
    private static final int MIN_TIME_BETWEEN_SHAKES_MILLISECS = 3000;
    private SensorManager mSensorManager;
    private long mLastShakeTime;

    // read map
    private static final int MY_PERMISSIONS_REQUEST_FINE_LOCATION = 76;

    // record audio
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 6;

    // dial
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE= 2;

    /**
     * Opens the chat with obj or group passed as Parcelable extras. onCreate needs obj whenever
     * group is null, because many paths then read friend's Email, Name, Phone and Level.
     */
    public static void navigate(AppCompatActivity activity, View transitionImage, Warga obj,TGroup group) {
        Intent intent = new Intent(activity, ActivityChatDetails.class);
        intent.putExtra(KEY_FRIEND, obj);
        intent.putExtra(KEY_GROUP, group);
        ActivityCompat.startActivity(activity, intent, null);
    }

    /**
     * Absolute path of the last camera capture. It is reloaded from ConfigStorage on every OK
     * activity result, and SetFileSizeInfo falls back to it when a file reads as zero bytes.
     */
    String  currentPhotoPath;

    /**
     * Order matters in onCreate. Extras are read first because initToolbar and the list load
     * branch on group and friend. tvTyping is bound before initToolbar writes to it. iniComponen
     * binds listview before the adapter is set. Prepare creates the receiver that onResume
     * registers.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_details);
        parent_view = findViewById(android.R.id.content);

        ConfigStorage cfg = new ConfigStorage(this);

        if (logger == null) {
            logger = ALogger.getLogger(ActivityChatDetails.class);
        }

        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {

            friend = intent.getExtras().getParcelable(KEY_FRIEND);
            group = intent.getExtras().getParcelable(KEY_GROUP);
            feed = intent.getExtras().getParcelable(KEY_FEED);
            currImageURI = intent.getExtras().getParcelable(KEY_URI);

            // A shared URI only fills the pending-attachment fields and sets doshare. Nothing is
            // sent until the service reports ready and the description dialog returns.
            if (currImageURI != null) {

                logger.info("SHARED URI FOUND.uri=" + currImageURI.toString());

                currImageUriString = currImageURI.toString();

                currMime = getContentResolver().getType(currImageURI);
                if (currMime == null)
                    currMime = "file/";
                currImageUriString = currImageURI.toString();
                logger.info("Selected Current URI=" + currImageURI.toString());
                logger.info("mime:type=" + currMime);

                logger.info("currImageUriString=" + currImageUriString);

                File pathFile = new File(currImageURI.toString());
                String filePath = pathFile.getAbsolutePath();

                logger.info("path=" + filePath);

                String display = "";

                //cek apakah image
                if (currMime.contains("image/")) {
                    logger.info("IMAGE.currImageUriString=" + currImageUriString);
                }

                if (currImageUriString.startsWith("content://")) {
                    logger.info("currImageUriString=" + "content://");

                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(currImageURI, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            display = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                } else if (currImageUriString.startsWith("file://")) {
                    logger.info("currImageUriString=" + "file:/");

                    display = pathFile.getName();

                    imagefilenameonserver = display;
                    currImageUriString = pathFile.getPath();

                    logger.info("imagefilenameonserver=" + imagefilenameonserver);
                    logger.info("currImageUriString=" + currImageUriString);
                }

                logger.info("display=" + display);
                imagefilenameonserver = new Random().nextInt(100000000) + "";
                imagefilenameonserver = imagefilenameonserver + "_" + display;

                // Any type without "image/", including the "file/" fallback, is sent as a document
                // whose FileLocalPath comes from MyUtils.getPath.
                if (!currMime.contains("image/")) {

                    // As a picked document: the upload and the message take the file's own path.
                    currLocalFileNonImage = MyUtils.getPath(this, currImageURI);
                    IsNonImageFile = true;
                    logger.info("imagefilenameonserver=" + imagefilenameonserver);
                    logger.info("currImageUriString=" + currImageUriString);
                } else {
                    logger.info("imagefilenameonserver=" + imagefilenameonserver);
                    logger.info("currImageUriString=" + currImageUriString);
                }

                IsFileMsg = true;
                doshare = true;

            }
        }

        tvTyping = findViewById(R.id.tvTyping);

        initToolbar();
        iniComponen();

        if (group==null)
        {
            logger.info("GROUP is NULL.");
        }

        Dbase dbase = new Dbase(this);

        if (group!=null) {
            logger.info("FETCHING data GROUP ID=" + group.GroupId);
            items = dbase.GetListChatMsgByGroupId(group.GroupId);
        }
        else
            items = dbase.GetListChatMsgByEmail(friend.Email);

        this.adapter = new MessageDetailsListAdapter(this,this, items,group);
        listview.setAdapter(adapter);

        listview.requestFocus();
        registerForContextMenu(listview);

        // scroll to the last message once the list is laid out
        listview.postDelayed(new Runnable() {
            @Override
            public void run() {
                listview.setSelection(adapter.getCount() - 1);
            }
        }, 1000);

        Tools.systemBarLolipop(this);

        Prepare();

        // Records which chat is open: the friend's email or the group id, plus a flag that says
        // group mode. onBackPressed resets this to "EMPTY", and onPause and onResume toggle the
        // foreground flag.
        if (group==null)
        {
            cfg.SetChatOnTop(friend.Email);
            cfg.SetChatOnTopModeGroup(false);
        }
        else {
            cfg.SetChatOnTop(group.GroupId);
            cfg.SetChatOnTopModeGroup(true);

        }

        cfg.SetChatOnForeground(true);

        // Clears the chat-message notification on entry; HandleBroadcast clears it again when the
        // service reports ready.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(FcmInstanceIdService.INT_FCM_MSG_CHATMSG);
        }

        ConfigStorage c = new ConfigStorage(this);
        // The Briker is keyed by the user's WarId as text. The walkie buttons record through it,
        // and BuildMessage reads its path and file name.
        brik = new Briker(this, Long.toString(c.GetMyProfile().WarId));

        // Long press on a message. Incoming messages get the full action menu. Outgoing messages
        // get the Re-Send menu only when their status is STATUS_NOTDELIVERED_PERMANENT, and the
        // normal menu otherwise.
        adapter.setOnLongItemClickListener(new MessageDetailsListAdapter.OnLongItemClickListener() {
            @Override
            public void onLongItemClick(final View anchor, final MessageDetails msg, int position) {

                if (msg.IsOutgoing.equals("NO")) {
                    ShowActionMenu(anchor,msg);
                }
                else
                {
                    if (msg.MsgStatus.equals(MessageDetails.STATUS_NOTDELIVERED_PERMANENT))
                        ShowActionMenuResend(anchor,msg);
                    else
                        ShowActionMenu(anchor,msg);
                }
            }
        });

        // Opening the chat marks its snippet as read and flags snippets for refresh.
        if (group==null)
            dbase.SnippetSetPeivateRead(friend.Email);
        else
            dbase.SnippetSetGroupRead(group.GroupId);

        cfg.SetRefreshSnippetNeeded(true);

        // The launcher badge shows the unread count across all chats; a count of zero removes the
        // badge.
        Integer numberOfMessages = dbase.GetAllUnreadMessages();

        if (numberOfMessages > 0) {
            ShortcutBadger.applyCount(this, numberOfMessages);
        }
        else
            ShortcutBadger.removeCount(this);

        // SetShakeDetector also restores the walkie mode saved in ConfigStorage, so llBrikerMan
        // and btn_walki must already be bound by iniComponen.
        SetShakeDetector();
        PrepareBMB();

        isoncreate = true;

    }

    /**
     * Popup for one message: Reply and Like for incoming messages, Copy and Delete for every
     * message. Any choice first builds the quote from the message and shows it in llPrevMsg. Copy
     * and Delete then clear it, while Reply and Like leave it pending, so a Like goes out quoting
     * the liked message.
     */
    private void ShowActionMenu(final View anchor, final MessageDetails msg) {

        final PopupMenu popup = new PopupMenu(ActivityChatDetails.this, anchor);

        if (msg.IsOutgoing.equals("NO")) {
            popup.getMenu().add(Menu.NONE, 1, 0, "Reply");
            popup.getMenu().add(Menu.NONE, 2, 0, "Like");
        }
        popup.getMenu().add(Menu.NONE, 3, 0, "Copy");
        popup.getMenu().add(Menu.NONE, 4, 0, "Delete");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                anchor.setBackgroundColor(ContextCompat.getColor(ActivityChatDetails.this, R.color.colorAccent));

                Dbase dbase = new Dbase(ActivityChatDetails.this);

                String msgFrom = "";

                // Private messages look up the sender's name in the stored Warga by email; group
                // messages carry the sender in WFrom.
                if (msg.IsGroupMsg.equals("NO")) {

                        String fname = dbase.GetWargaByEmail(msg.Email).Name;
                        msgFrom = fname;

                        // Text longer than 65 characters is cut to its first 64 plus "...>". A
                        // text of exactly 65 characters is quoted whole. The sender's name is
                        // wrapped in asterisks.
                        if (msg.MsgText.length()>65)
                            PrevMsg = "*" + msgFrom + " : *\n" + msg.MsgText.substring(0,64) + "...>" + "\n\n";
                        else
                            PrevMsg = "*" + msgFrom + " : *\n" + msg.MsgText + "\n";
                    }
                else
                    {

                        String fname = msg.WFrom.Name;
                        msgFrom = fname;

                        if (msg.MsgText.length()>65)
                            PrevMsg = "*" + msgFrom + " : *\n" + msg.MsgText.substring(0,64) + "...>" + "\n\n";
                        else
                            PrevMsg = "*" + msgFrom + " : *\n" + msg.MsgText + "\n";
                    }

                PrevMsgUID = msg.UID;

                llPrevMsg.setVisibility(View.VISIBLE);
                et_prevtext.setText(PrevMsg);

                // The cancel listener is set again on each choice; it hides the quote, empties the
                // input and drops both quote fields.
                imbutCancelPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        llPrevMsg.setVisibility(View.GONE);
                        et_content.setText("");
                        PrevMsg = "";
                        PrevMsgUID = "";
                    }
                });

                // Reply only clears and focuses the input; the quote built above is attached to
                // the next send.
                if (item.getItemId() == 1) {
                        et_content.setText("");
                        et_content.requestFocus();

                        et_content.setSelection(et_content.getText().length());
                }

                if (item.getItemId() == 2) {

                        // U+1F44D lies outside the Basic Multilingual Plane, so Character.toChars
                        // returns a surrogate pair to build the string.
                        int unicodeThumb = 0x1F44D;
                        String unicodeThumbAsString = new String(Character.toChars(unicodeThumb));

                        SendMessage(unicodeThumbAsString + " " + getString(R.string.acd_likethis));
                }

                if (item.getItemId() == 3) {

                        llPrevMsg.setVisibility(View.GONE);
                        et_content.setText("");
                        et_content.requestFocus();

                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("chat text", msg.MsgText);
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText(ActivityChatDetails.this, "Chat Text Copied.", Toast.LENGTH_LONG).show();
                        PrevMsg = "";
                        PrevMsgUID = "";
                    }


                    if (item.getItemId() == 4) {

                    llPrevMsg.setVisibility(View.GONE);
                    et_content.setText("");
                    et_content.requestFocus();
                    et_content.setSelection(et_content.getText().length());

                    // Delete removes the row by UID and then reloads the whole list from Dbase for
                    // whichever chat type is open.
                    dbase.RemoveChatMsgByUID(msg.UID);
                    PrevMsg = "";
                    PrevMsgUID = "";

                    if (friend!=null)
                        adapter.RefreshDataPrivate(friend);
                    if (group!=null)
                        adapter.RefreshDataGroup(group);
                }

                return true;
                }
            });

        // Removes the accent highlight set on click. Dismiss also fires when the popup closes
        // without a choice.
        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                anchor.setBackgroundColor(0);
            }
        });

        popup.show();

    }

    /**
     * invoke resend
     * @param anchor
     * @param msg
     */
    private void ShowActionMenuResend(final View anchor, final MessageDetails msg) {

        final PopupMenu popup = new PopupMenu(ActivityChatDetails.this, anchor);
        popup.getMenu().add(Menu.NONE, 1, 0, "Re-Send");

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                anchor.setBackgroundColor(ContextCompat.getColor(ActivityChatDetails.this, R.color.colorAccent));
                Dbase dbase = new Dbase(ActivityChatDetails.this);

                if (item.getItemId() == 1) {
                    // Re-Send resets the message by UID through ChatMsgTryAgain and reloads the
                    // list to show its new status.
                    dbase.ChatMsgTryAgain(msg.UID);

                    if (friend!=null)
                        adapter.RefreshDataPrivate(friend);
                    if (group!=null)
                        adapter.RefreshDataGroup(group);
                    }

                return true;
            }
        });

        popup.show();
    }

    /**
     * The standard title is set and then hidden in favour of the chatactionbar layout. That layout
     * shows the group name and description, or the friend's name with email and address. The
     * avatar is sized from the screen, and tapping it opens group info in read mode or the
     * friend's details. The method also reads MyName from the stored profile.
     */
    public void initToolbar() {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setIcon(R.mipmap.ic_launcher);

        if (group != null) {
            actionBar.setTitle(group.GroupName);
        } else if (friend != null) {
            actionBar.setTitle(friend.getName());
            String s = friend.getName() + " " + getString(R.string.acd_typing);
            tvTyping.setText(s);
        } else {
            actionBar.setTitle("INVALID DATA");
        }

        // replace default toolbar content with the custom chat layout
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
                R.layout.chatactionbar, null);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);
        TextView tvDisplayName = actionBarLayout.findViewById(R.id.tvChatTo);
        TextView tvDisplayDesc = actionBarLayout.findViewById(R.id.tvChatDispName);

        final ImageView chatImg = actionBarLayout.findViewById(R.id.chatImg);

        if (group != null) {
            tvDisplayName.setText(group.GroupName);
            tvDisplayDesc.setText(group.GroupDescription);
        } else if (friend != null) {
            tvDisplayName.setText(friend.getName());
            tvDisplayDesc.setText(friend.Email + " : " + friend.Address);

        } else {
            tvDisplayName.setText("INVALID DATA");
            tvDisplayDesc.setText("Error Internal!! please report");
        }

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        dheight = height;
        dwidth = width;

        // Avatar edge is one eighth of the screen width, for example 1080 / 8 = 135 px, applied to
        // both height and width.
        imgwidth = dwidth / 8;
        chatImg.getLayoutParams().height = imgwidth;
        chatImg.getLayoutParams().width = imgwidth;
        chatImg.requestLayout();

        chatImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (group != null) {
                    ActivityGroupInfo.navigate(ActivityChatDetails.this, view, group,ActivityGroupInfo.MODE_READ);
                } else if (friend != null) {
                    ActivityFriendDetails.navigate(ActivityChatDetails.this, view, friend);
                }
            }
        });

        // Avatars are drawn as circles and cached in memory and on disk; the launcher icon stands
        // in while loading, on failure and for an empty URI.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_launcher)
                .showStubImage(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .displayer(new CircleBitmapDisplayer())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        imageListener = new ImageDisplayListener();

        if (group == null) {
            // Friends whose Level is "WSD" get a local drawable instead of a loaded photo.
            if (friend.Level.equals("WSD")) {
                chatImg.setImageResource(R.drawable.ic_sensorwsd);
            }
            else
                imageLoader.displayImage(imgwebaddr + friend.Photo, chatImg, options, imageListener);
        } else {
            imageLoader.displayImage(imgwebaddr_groupphoto + group.GroupPhoto, chatImg, options, imageListener);
        }

        ConfigStorage c = new ConfigStorage(this);
        MyName = c.GetMyProfile().Name;
    }

    /**
     * Tells the adapter its data changed; any exception from the adapter is swallowed.
     */
    public void bindView() {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Binds the input bar, list and walkie views and wires their handlers. Both walkie buttons run
     * the same press-to-record logic.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void iniComponen() {

        bmb = findViewById(R.id.bmbChat);
        bmb.setButtonEnum(ButtonEnum.Ham);

        inputbar = findViewById(R.id.input_bar);
        llBrikerMan = findViewById(R.id.llBrikerMan);

        listview = findViewById(R.id.listview);
        btn_send = findViewById(R.id.btn_send);
        btn_walki = findViewById(R.id.btn_walki);
        btn_walkibig = findViewById(R.id.btn_walkibig);
        btn_brikermanclose = findViewById(R.id.butBrikerManClose);
        et_content = findViewById(R.id.text_content);
        svEditor = findViewById(R.id.svEditor);
        et_prevtext = findViewById(R.id.tvEtPrevMSg);

        llPrevMsg = findViewById(R.id.llPrevMsg);
        imbutCancelPrev = findViewById(R.id.imbutCancelPrev);

        ConfigStorage c = new ConfigStorage(this);

        // The darker list background applies only when auto-night is enabled and the stored
        // settings say it is currently night.
        if (c.IsAutoNight()) {

            if (c.IsCurrentlyNight()) {
                listview.setBackgroundColor(ContextCompat.getColor(this, R.color.grey_harder));

            }
        }

        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doplaysend makes the next REQUEST_SEND_FCM broadcast play the sent sound. The
                // text is read before the input is cleared, and clearing it fires the watcher,
                // which brings back the walkie controls.
                doplaysend = true;
                String content = et_content.getText().toString();
                et_content.setText("");
                bindView();
                SendMessage(content);
            }
        });

        et_content.addTextChangedListener(contentWatcher);

        if (et_content.length()==0) {
            btn_send.setEnabled(false);
        }

        hideKeyboard();

        final ActivityChatDetails ctx = this;

        // Hold to record: ACTION_DOWN starts recording and ACTION_UP stops it. On API 23 and above
        // without RECORD_AUDIO, the press only requests the permission and returns.
        btn_walki.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {

                        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            logger.info("NO.PERMISSION.");
                            AskPermission_RECORD_AUDIO();
                            return false;
                        }
                    }

                    logger.info("begin recording...");
                    btn_walki.setError(null);
                    rec_startTime = SystemClock.elapsedRealtime();
                    boolean res = brik.StartRecording();
                    if (res == false) {
                        ShowToast(getString(R.string.acd_failebrik));
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    btn_walki.setError(null);
                    boolean res = brik.StopRecording();
                    if (res == false) {
                        logger.info("stop recording ERROR.");
                    } else {
                        logger.info("stop recording OK.");
                        // Hold time in seconds from elapsedRealtime. A 1200 ms hold gives 1.2 s
                        // and is sent as a file message; a 400 ms hold gives 0.4 s, shows the
                        // hold-to-record error and sends nothing.
                        double rec_duration = (SystemClock.elapsedRealtime() - rec_startTime) / 1000.0;
                        if (rec_duration > 0.5) {
                            logger.info("Brik.Upload.Path=" + brik.GetPath() + ",fn=" + brik.GetFileName());

                            IsBriker = true;
                            SendMessage("BRIK BRIK!!");
                        } else {
                            logger.info("1 seconds less.");
                            btn_walki.setError(getString(R.string.acd_holdtorec));
                            btn_walki.requestFocus();
                        }

                    }
                    return false;
                }
                return false;
            }
        });

        // The large walkie button shown in walkie mode follows the same record, measure and send
        // steps as btn_walki.
        btn_walkibig.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {

                        if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            logger.info("NO.PERMISSION.");
                            AskPermission_RECORD_AUDIO();
                            return false;
                        }
                    }

                    logger.info("begin recording...");
                    btn_walkibig.setError(null);
                    rec_startTime = SystemClock.elapsedRealtime();
                    boolean res = brik.StartRecording();
                    if (res == false) {
                        ShowToast(getString(R.string.acd_failebrik));
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    btn_walkibig.setError(null);
                    boolean res = brik.StopRecording();
                    if (res == false) {
                        logger.info("stop recording ERROR.");
                    } else {
                        logger.info("stop recording OK.");
                        double rec_duration = (SystemClock.elapsedRealtime() - rec_startTime) / 1000.0;
                        if (rec_duration > 0.5) {
                            logger.info("Brik.Upload.Path=" + brik.GetPath() + ",fn=" + brik.GetFileName());

                            IsBriker = true;
                            SendMessage("BRIK BRIK!!");
                        } else {
                            logger.info("1 seconds less.");
                            btn_walkibig.setError(getString(R.string.acd_holdtorec));
                            btn_walkibig.requestFocus();
                        }

                    }
                    return false;
                }
                return false;
            }
        });

        btn_brikermanclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the walkie panel returns to normal mode and saves that mode.
                ModeNormal();
            }
        });
    }

    static final int REQUEST_IMAGE_CAPTURE  = 72;

    /**
     * Runs only if some app can handle ACTION_IMAGE_CAPTURE. createImageFile saves the photo's
     * name and path in ConfigStorage, and the REQUEST_IMAGE_CAPTURE result reads them back. If the
     * file cannot be created, a toast is shown and no camera starts.
     */
    private void dispatchTakePictureIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();

            } catch (IOException ex) {
                ShowToast("Internal Error");
            }

            if (photoFile != null) {
                Uri providerURI = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                     providerURI = FileProvider.getUriForFile(this, "zenvavia.com.wargakita1.provider", photoFile);
                else
                     providerURI = Uri.fromFile(photoFile);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, providerURI);
                startActivityForResult(cameraIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Copies the last capture into the MediaStore image table and asks the media scanner to index
     * it; a missing file is only logged.
     */
    private void galleryAddPicEx()
    {
        logger.info("galleryAddPicEx.currentPhotoPath="+currentPhotoPath);
        File f = new File(currentPhotoPath);
        try {
            MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), f.getName(), null);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
        }
        catch (FileNotFoundException pe)
        {
            logger.info("galleryAddPicEx.NOTFOUND");
            pe.printStackTrace();
        }

    }

    /**
     * Asks the media scanner to index the file at the given path so it shows up in galleries.
     */
    private void galleryAddPic(String sf)
    {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(sf);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Sends the same scan request for currentPhotoPath.
     */
    public void galleryAddPicV24()
    {
        logger.info("galleryAddPic.currentPhotoPath="+currentPhotoPath);

        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Hides the soft keyboard only when some view has focus, because it needs that view's window
     * token.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_details, menu);

        // Calls cannot be placed to groups, so both call items are hidden; DoVoiceRTC and
        // DoVideoRTC also refuse groups with a toast.
        if (group!=null)
        {
            menu.findItem(R.id.action_chat_dialrtc).setVisible(false);
            menu.findItem(R.id.action_chat_videortc).setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_chat_dialphone:
                // A phone number or email counts as set only when it is longer than five
                // characters, taken from the group when one is open and from the friend otherwise.
                if (group!=null ? (group.GroupPhone!=null && group.GroupPhone.length()>5) : (friend.Phone!=null && friend.Phone.length()>5)) {
                    DialPhone();
                } else {
                    Snackbar.make(parent_view,"Phone Number information not set for this person/group.",Snackbar.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_chat_sendemail:
                if (group!=null ? (group.PICEmail!=null && group.PICEmail.length()>5) : (friend.Email!=null && friend.Email.length()>5)) {
                    ChooseSendEmail();
                } else {
                    Snackbar.make(parent_view,"Email information not set for this person/group.",Snackbar.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_chat_sendloc:

                // On API 23 and above, the map opens only if fine location is already granted.
                // Otherwise the request dialog appears and the user must choose the item again,
                // because onRequestPermissionsResult only shows a toast.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

                    if (AskPermission_FINE_LOCATION()) {
                        StartMapLocationOnly();
                    }
                }
                else StartMapLocationOnly();
                return true;
            case R.id.action_chat_track:

                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {

                    if (AskPermission_FINE_LOCATION()) {
                        StartMapTracker();
                    }
                }
                else StartMapTracker();
                return true;
            // Switches between the rich editor and the plain input; IsRichMode tracks which one is
            // visible.
            case R.id.action_chat_html:
                if (IsRichMode == false) {
                    svEditor.setVisibility(View.VISIBLE);
                    et_content.setVisibility(View.GONE);
                    IsRichMode = true;
                } else {
                    svEditor.setVisibility(View.GONE);
                    et_content.setVisibility(View.VISIBLE);
                    IsRichMode = false;
                }
                return true;

            case R.id.action_chat_videortc:

                DoVideoRTC();
                return true;

            case R.id.action_chat_dialrtc:

                DoVoiceRTC();
                return true;

            // Clear deletes every message and the snippet for the open chat and then reloads the
            // empty list.
            case R.id.action_chat_clear:
                Snackbar.make(parent_view, "Clear Chat...", Snackbar.LENGTH_SHORT).show();
                Dbase dbase = new Dbase(this);

                if (friend != null) {
                    dbase.RemovePrivateChatMsg(friend.Email);
                    dbase.SnippetRemovePrivate(friend.Email);
                    adapter.RefreshDataPrivate(friend);
                }
                if (group != null) {
                    dbase.RemoveGroupChatMsg(group.GroupId);
                    dbase.SnippetRemoveGroup(group.GroupId);
                    adapter.RefreshDataGroup(group);
                }

                Snackbar.make(parent_view, "Cleared.", Snackbar.LENGTH_SHORT).show();
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    private void DoVideoRTC() {
        if (group==null) {
            ConfigStorage c = new ConfigStorage(this);
            Intent intent = new Intent(this, ConnectActivity.class);
            String roomId = getRandomString(5);
            String uniqName = c.GetMyProfile().Email;
            uniqName = uniqName.replace("@","");
            uniqName = uniqName.replace(".","");
            uniqName = uniqName + roomId;
            intent.putExtra("ROOM", uniqName);
            intent.putExtra("DIRECTION", "OUTGOING");
            intent.putExtra("MODE", "VIDEO");
            intent.putExtra("PARTY", friend.Name);
            intent.putExtra("PHOTO", friend.Photo);
            startActivityForResult(intent,AFR_VIDEORTC);
            SendMessage("Requesting Video Call... ID=" + uniqName);
        }
        else
            ShowToast(getString(R.string.rtc_cannotcallgroup));
    }

    /**
     * Same as DoVideoRTC, with MODE set to VOICE and the result routed through AFR_DIALRTC.
     */
    private void DoVoiceRTC() {
        if (group == null) {
            ConfigStorage c = new ConfigStorage(this);
            Intent intent = new Intent(this, ConnectActivity.class);
            String roomId = getRandomString(5);
            String uniqName = c.GetMyProfile().Email;
            uniqName = uniqName.replace("@", "");
            uniqName = uniqName.replace(".", "");
            uniqName = uniqName + roomId;
            intent.putExtra("ROOM", uniqName);
            intent.putExtra("DIRECTION", "OUTGOING");
            intent.putExtra("MODE", "VOICE");
            intent.putExtra("PARTY", friend.Name);
            intent.putExtra("PHOTO", friend.Photo);
            startActivityForResult(intent, AFR_DIALRTC);
            SendMessage("Requesting Audio Call... ID=" + uniqName);
        }
        else
            ShowToast(getString(R.string.rtc_cannotcallgroup));

    }

    /**
     * 36 characters: ten digits and the 26 lowercase letters.
     */
    private static final String ALLOWED_CHARACTERS = "0123456789qwertyuiopasdfghjklzxcvbnm";

    /**
     * Each character is drawn uniformly with SecureRandom from ALLOWED_CHARACTERS. Five characters
     * give 36^5 = 60,466,176 possible strings.
     */
    private static String getRandomString(final int sizeOfRandomString)
    {
        final Random random=new SecureRandom();
        final StringBuilder sb=new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, so it needs no CALL_PHONE
     * permission.
     */
    private void DialPhone() {
        String phoneNo = null;
        if (group==null)
             phoneNo = friend.Phone;
        else
             phoneNo = group.GroupPhone;

            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", phoneNo, null));
            startActivity(intent);

    }

    /**
     * Opens an email chooser addressed to the friend's email or the group's PIC email, with
     * placeholder subject and body.
     */
    private void ChooseSendEmail() {
        Intent i = null;
        if (group==null) {
            i = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts(
                            "mailto", friend.Email, null));

        }
        else {
             i = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts(
                            "mailto", group.PICEmail, null));

        }

        i.putExtra(Intent.EXTRA_SUBJECT, "Subject");
        i.putExtra(Intent.EXTRA_TEXT, "Body");

        startActivity(Intent.createChooser(i, "Send email..."));

    }

    /**
     * Order matters. BuildMessage stores the message locally, shows it and uses up the pending
     * file and quote state. Only then is the file upload started and the message queued. MyService
     * is null until onServiceConnected and again after a disconnect; then the message is only
     * stored.
     */
    private void SendMessage(String text) {

        MessageDetails m = BuildMessage(text);
        if (MyService == null) {
            logger.info("SendMessage()...Service not bound.");
            return;
        }

        // The upload starts before the message is queued. DoUploadFile returns false without
        // acting if any file field is empty, and the message is queued either way.
        if (m.IsFile.equals("YES"))  {

            DoUploadFile(m);
        }

        // Group messages go through SvcFcmSendToGroup; private messages go through
        // QueueToFcmManager.
        if (group!=null)
        {
            logger.info("SendMessage()...");
            MyService.SvcFcmSendToGroup(m);
        }
        else
            MyService.QueueToFcmManager(m);

    }

    /**
     * Creates the outgoing MessageDetails, uses up the pending walkie, file and quote state,
     * stores the message in Dbase and appends it to the adapter. Every caller gets back a message
     * that is already saved and visible.
     */
    private MessageDetails BuildMessage(String text) {

        MessageDetails m = null;
        Dbase dbase = new Dbase(this);
        ConfigStorage c = new ConfigStorage(this);

        if (group==null) {

            logger.info("BuildMessage.to PRIVATE="+friend.Email);

            String uid = friend.Email;
            // Private messages pass the friend's email to the constructor and set WTo. Group
            // messages pass "GRPCHAT" and set XGroup and GroupId.
            m = new MessageDetails(uid, "NO", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
            m.MsgText = text;
            m.WFrom = c.GetMyProfile();
            m.WTo = friend;
            m.IsOutgoing = "YES";
            m.IsGroupMsg = "NO";
        }
        else
        {
            logger.info("BuildMessage.to GROUP="+group.GroupName);
            logger.info("BuildMessage.to GROUP.GroupId="+group.GroupId);
            String uid = "GROUP_" + group.GroupId;
            m = new MessageDetails("GRPCHAT", "YES", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
            m.MsgText = text;
            m.WFrom = c.GetMyProfile();
            m.WTo = null;
            m.IsOutgoing = "YES";
            m.XGroup = group;
            m.GroupId = m.XGroup.GroupId;
            m.IsGroupMsg = "YES";
        }

        // MsgDate is local device time in "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        s.setTimeZone(TimeZone.getDefault());
        m.MsgDate = s.format(new Date());

        // A finished recording becomes pending-file state: a file URI from Briker's path,
        // audio/amr, non-image, with a fixed description. This runs before the IsFileMsg check, so
        // the same call sends it as a file.
        if (IsBriker==true)
        {
            imagefilenameonserver = brik.GetFileName();
            File f = new File(brik.GetPath());
            Uri u = Uri.fromFile(f);
            currImageUriString = u.toString();
            currLocalFileNonImage = currImageUriString;
            currMime="audio/amr";
            currFileDesc="BRIK BRIK !!";
            IsNonImageFile = true;
            IsFileMsg = true;

            IsBriker = false;

            logger.info("BuildMessage.IsBriker");

        }

        // For file messages, MsgText is replaced by the description with a size suffix from
        // SetFileSizeInfo, and FileLocalPath is chosen by IsNonImageFile.
        if (IsFileMsg == true) {

            m.IsFile = "YES";
            m.FileDownloadLink = imagefilenameonserver;
            m.FileMime = currMime;
            m.FileLocalPath = currImageUriString;
            m.MsgText = SetFileSizeInfo(currFileDesc,m.FileMime);
            IsFileMsg = false;

            logger.info("BuildMessage.IsFileMsg.FileDownloadLink="+imagefilenameonserver);
            logger.info("BuildMessage.IsFileMsg.FileMime="+currMime);

            if (IsNonImageFile == false) {

                logger.info("BuildMessage.IsFileMsg.Image.FileLocalPath="+currImageUriString);
                m.FileLocalPath = currImageUriString;
            }
            else {

                logger.info("BuildMessage.IsFileMsg.FileAny.FileLocalPath="+currLocalFileNonImage);
                m.FileLocalPath = currLocalFileNonImage;

            }

            IsFileMsg = false;
        }
        else
        {
            // Text messages get FileStatus STATUS_DELIVERED.
            m.FileStatus = MessageDetails.STATUS_DELIVERED;
        }

        m.Json = new Gson().toJson(m);
        String j =  m.Json;

        logger.info("BuildMessage.json="+j);

        // A quote of one character or less counts as none, and both quote fields are stored empty.
        if (PrevMsg.length()>1)
        {
            m.PrevMsgText = PrevMsg;
            m.PrevMsgUID = PrevMsgUID;
        }
        else
        {
            m.PrevMsgText = "";
            m.PrevMsgUID = "";
        }

        //Insert to DB
        dbase.AddChatMsg(m);

        // adapter
        adapter.AddItem(m);

        // Flags the chat snippets for refresh.
        c.SetRefreshSnippetNeeded(true);

        // The quote is used once; it is cleared and its preview hidden after every built message.
        PrevMsg = "";
        PrevMsgUID = "";
        llPrevMsg.setVisibility(View.GONE);

        return m;
    }

    ProgressDialog progress;

    /**
     * Undoes what onResume set up: unregisters the receiver, unbinds the service, clears the
     * foreground flag, clears the adapter's preview tasks and stops shake sensing.
     */
    @Override
    protected void onPause() {
        super.onPause();

        this.unregisterReceiver(this.MySvcReceiver);

        unbindService(mConnection);

        ConfigStorage cfg = new ConfigStorage(this);
        cfg.SetChatOnForeground(false);

        if (this.adapter != null)
            this.adapter.ClearPreviewTask();

        mSensorManager.unregisterListener(mSensorListener);

    }

    /**
     * Registers the receiver and binds NetService; BIND_AUTO_CREATE creates the service if it is
     * not running. The list reloads only when ConfigStorage asks for it and this is not the first
     * resume after onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();

        logger.info("onResume.");
        this.registerReceiver(this.MySvcReceiver, svcfilter);

        Intent i = new Intent(this, NetService.class);
        bindService(i, mConnection, BIND_AUTO_CREATE);

        ConfigStorage cfg = new ConfigStorage(this);
        cfg.SetChatOnForeground(true);

        if (group==null) {
            if (cfg.IsChatOnResumeNeedRefresh() && isoncreate == false) {
                this.adapter.RefreshDataPrivate(friend);
                logger.info("RefreshDataPrivate.");
            }
        }
        else
        {
            if (cfg.IsChatOnResumeNeedRefresh() && isoncreate == false) {
                this.adapter.RefreshDataGroup(group);
                logger.info("RefreshDataGroup.");
            }
        }

        // Shake sensing is registered here and removed in onPause, so it runs only while the chat
        // is in front.
        mSensorManager.registerListener(mSensorListener,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        isoncreate = false;

    }

    /**
     * Cancels one notification id; unlike onCreate's version, this does not check the manager for
     * null.
     */
    private void cancelNotification(int notificationId) {

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Builds the receiver and its filter. It must run before the first onResume, which registers
     * them.
     */
    private void Prepare() {
        this.MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    /* util */
    public class MyServiceBroadcastReceiver extends BroadcastReceiver {

        /**
         * Handles only broadcasts whose BroadcastData is addressed to
         * RECEIVER_ACTIVITYID_CHATTING. An empty address is ignored, and a missing BroadcastData
         * is only logged.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
                if (bd != null) {
                    if (bd.to.isEmpty()) return;
                    if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_CHATTING)) {
                        HandleBroadcast(bd);
                    }
                } else {
                    logger.info("BCAST.bd.NULL");
                }
            }
        }
    }

    /**
     * When bound, starts NetService with STARTROUTINE false and this activity's originator id.
     */
    public void StartMyService(boolean start_routine) {
        if (this.MyService != null) {
            Intent i = new Intent(this, NetService.class);
            i.putExtra("STARTROUTINE", false);
            i.putExtra(Constant.EXTRA_ORIGINATOR,Constant.RECEIVER_ACTIVITYID_CHATTING);
            startService(i);
        }
    }

    /**
     * Sends each service response to its screen update, matched by rr.ReqCode.
     * BROADCAST_SERVICE_READY starts deferred work; every other code goes to the long chain of
     * status, download, typing, incoming-message and join-group updates.
     */
    private void HandleBroadcast(BroadcastData bd) {

        if (bd == null) return;

        ReqResp rr = bd.rr;
        if (rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY))
        {
            logger.info("BCAST.BROADCAST_SERVICE_READY");

            // On service ready, a private chat sends a read notice, a shared file opens its
            // description dialog once, and the chat notification is cleared.
            if (group==null)
                SendReadStatusChat();

            if (doshare)
            {
                InputDlgFileTextDescShare();
                doshare = false;
            }

            cancelNotification(FcmInstanceIdService.INT_FCM_MSG_CHATMSG);

            if (this.friend!=null) {

                // A pending call marked in IceIdentity is reset to "CHAT" before it is placed, so
                // it starts only once.
                if (friend.IceIdentity.equals("VOICERTC")) {
                    friend.IceIdentity = "CHAT";
                    DoVoiceRTC();
                }
                else if (friend.IceIdentity.equals("VIDEORTC")) {
                    friend.IceIdentity = "CHAT";
                    DoVideoRTC();
                }
            }

        }

        if (rr != null && rr.ReqCode.equals(Constant.BROADCAST_SERVICE_READY) == false) {

            logger.info("BCAST.rr.reqcode=" + rr.ReqCode);

            // Long-send responses reload the private list from Dbase.
            if (rr.ReqCode.equals(Constant.REQUEST_SEND_FCM_LONG)) {

                if (this.friend!=null)
                    this.adapter.RefreshDataPrivate(friend);
            }

            // Applies rr.RespCode as the status of the message keyed by rr.Data1. The sent sound
            // plays only if the send button set doplaysend, and only once.
            if (rr.ReqCode.equals(Constant.REQUEST_SEND_FCM)) {

                this.adapter.SetStatus(rr.Data1, rr.RespCode);

                if (this.doplaysend) {

                    // Each sound gets its own MediaPlayer, released when it finishes.
                    MediaPlayer mp = MediaPlayer.create(ActivityChatDetails.this, R.raw.apsent);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer p) {
                            p.release();
                        }
                    });
                    mp.start();

                    this.doplaysend = false;
                }
            }

            if (rr.ReqCode.equals(Constant.REQUEST_FCMSEND_TOGROUP)) {

                this.adapter.SetStatus(rr.Data1, rr.RespCode);

            }

            // Download success stores STATUS_DOWNLOADED with rr.NewInsertId. Failure sets the
            // message back to STATUS_INPROGRESS with "EMPTY".
            if (rr.ReqCode.equals(Constant.REQUEST_DOWNLOAD) && rr.RespCode.equals("OK")) {
                logger.info("BCAST.rr.reqcode=" + rr.ReqCode + ",rr.Data1=" + rr.Data1);
                this.adapter.SetDownloadStatus(rr.Data1, MessageDetails.STATUS_DOWNLOADED, rr.NewInsertId);
            }

            if (rr.ReqCode.equals(Constant.REQUEST_DOWNLOAD) && rr.RespCode.equals("ERROR")) {
                this.adapter.SetDownloadStatus(rr.Data1, MessageDetails.STATUS_INPROGRESS, "EMPTY");
            }

            // In private chats the typing hint shows for 10000 ms; each event posts its own hide.
            if (rr.ReqCode.equals(Constant.EVENT_INCOMING_CHAT_TYPING)) {

                if (group==null) {
                    tvTyping.setVisibility(View.VISIBLE);
                    tvTyping.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvTyping.setVisibility(View.GONE);
                        }
                    }, 10000);
                }
            }

            // Any private incoming chat plays the receive sound while a private chat is open. Only
            // a sender matching this friend marks outgoing messages read, reloads the list and
            // scrolls to the end after 250 ms.
            if (rr.ReqCode.equals(Constant.EVENT_INCOMING_CHAT) && this.friend!=null) {

                MediaPlayer mp = MediaPlayer.create(ActivityChatDetails.this, R.raw.apreceive);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer p) {
                        p.release();
                    }
                });
                mp.start();

                logger.info("EVENT_INCOMING_CHAT.friend.OK");
                if (bd.friend.Email.equals(this.friend.Email)) {

                    Dbase dbase = new Dbase(this);
                    dbase.ChatMsgUpdateMessageOutgoingRead(bd.friend.Email);

                    this.adapter.RefreshDataPrivate(this.friend);

                    listview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listview.setItemChecked(adapter.getCount() - 1, true);
                            listview.setSelection(adapter.getCount() - 1);
                        }
                    }, 250);

                } else {
                    logger.info("EVENT_INCOMING_CHAT.bd.friend.differ.email=" + bd.friend.Email);
                }
            }

            // Group messages reload and scroll only when their GroupId matches the open group.
            if (rr.ReqCode.equals(Constant.EVENT_INCOMING_CHAT_GROUP) && this.group!=null) {

                if (bd.group.GroupId.equals(this.group.GroupId)) {

                    this.adapter.RefreshDataGroup(this.group);
                    listview.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listview.setSelection(adapter.getCount() - 1);
                        }
                    }, 250);

                }
            }

            // A join approval hides the progress dialog, shows an alert and marks the approval in
            // the adapter. With a group open, it also stores currWarga, flags the members list for
            // refresh and sends that person an approval.
            if (rr.ReqCode.equals(Constant.REQUEST_JOIN_GROUP)) {

                ProgressHide();

                AlertBox(getString(R.string.acd_joingroup), getString(R.string.acd_approved));

                this.adapter.UpdateMsgApproved();

                if (group != null) {

                    this.adapter.RefreshDataGroup(group);

                    if (currWarga != null) {

                        Dbase dbase = new Dbase(this);
                        dbase.AddWarga(currWarga);

                        ConfigStorage cfg = new ConfigStorage(this);
                        cfg.SetRefreshWargaNeeded(true);

                        SendApprovalJoinGroup(currWarga, group.GroupId);

                        currWarga = null;
                    }
                }
            }
        } else {

            // Runs on BROADCAST_SERVICE_READY. A feed passed in the intent is written into the
            // input with its id and title, once.
            if (feed!=null) {
                //input text
                String i = this.feed.FeedId + getString(R.string.acd_aboutfeed) + feed.FeedTitle + "\n\n";
                et_content.setText(i);
                et_content.requestFocus();
                feed = null;
            }
        }
    }

    /**
     * Builds a private control message carrying the group id and queues it directly; it is not
     * stored in Dbase or shown in the list. Setting ListGuest and ListWpg to null also changes the
     * caller's Warga, and Gson leaves null fields out of the JSON by default. MyService must be
     * bound.
     */
    private void SendApprovalJoinGroup(Warga wg, String groupid) {

        Warga myprofile;

        ConfigStorage c = new ConfigStorage(this);
        myprofile = c.GetMyProfile();

        MessageDetails m = null;

        String uid = FcmInstanceIdService.FCM_MSG_GRP_APPROVED;
        m = new MessageDetails(uid, "NO", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        m.MsgText = FcmInstanceIdService.FCM_MSG_GRP_APPROVED;
        m.WFrom = myprofile;
        m.WTo = wg;
        m.WTo.ListGuest = null;
        m.WTo.ListWpg = null;
        m.IsOutgoing = "YES";
        m.XGroup = null;
        m.GroupId = groupid;
        m.IsGroupMsg = "NO";

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        s.setTimeZone(TimeZone.getDefault());
        m.MsgDate = s.format(new Date());

        m.IsFile = "NO";
        m.FileStatus = MessageDetails.STATUS_DELIVERED;

        m.Json = new Gson().toJson(m);
        String j =  m.Json;

        logger.info("BuildMessage.json="+j);

        MyService.QueueToFcmManager(m);

    }

    /**
     * Shows a cancelable alert with one OK button that closes it.
     */
    private void AlertBox(String title, String msg) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);
        dialogBuilder.setCancelable(true);

        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Before KitKat, uses a GET_CONTENT chooser for any type; from KitKat on, uses OPEN_DOCUMENT
     * limited to openable items. Both return under AFR_PICKATTACHDOC.
     */
    public void DoAttachFile() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.acd_selectfile)), AFR_PICKATTACHDOC);
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            intent.setType("*/*");
            startActivityForResult(intent, AFR_PICKATTACHDOC);
        }
    }

    /**
     * The attach flow spans several results: boom button 0 opens the description dialog,
     * ARESULT_DLGINPUT_FILEDESC stores the text and opens the picker, and AFR_PICKATTACHDOC fills
     * the file fields and sends. The camera and shared-file paths end in SendMessage in the same
     * way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            ConfigStorage cfg = new ConfigStorage(this);
            // Reloads the last capture name on every OK result, because the activity may have been
            // recreated while another app was in front.
            currentPhotoPath = cfg.GetCurrentPhotoCapture();

            if (requestCode==AFR_DIALRTC)
            {

                SendMessage(getString(R.string.rtc_audiocallok));

            }

            if (requestCode==AFR_VIDEORTC)
            {

                SendMessage(getString(R.string.rtc_videocallok));

            }
            // Sends a static map URL built from the returned latitude and longitude, centred on
            // the point with a red marker, zoom 15 and 200x200 size.
            if (requestCode == MAP_GET_MYLOC)
            {
                String lat = data.getExtras().getString("LATITUDE");
                String lon = data.getExtras().getString("LONGITUDE");
                SendMessage("http://maps.google.com/maps/api/staticmap?center="+lat+","+lon+"&markers=color:red|"+lat+","+lon+"&zoom=15&size=200x200&sensor=false");
            }

            if (requestCode==AFR_PICKATTACHDOC) {
                currImageURI = null;

                String display = "";
                currImageURI = data.getData();

                if (currImageURI == null)
                {
                    ShowToast("Invalid File.");
                    return;
                }

                currMime = getContentResolver().getType(currImageURI);
                currImageUriString = currImageURI.toString();
                logger.info("Selected Current URI=" + currImageURI.toString());
                logger.info("mime:type=" +currMime);

                logger.info("currImageUriString="+currImageUriString);

                File pathFile = new File(currImageURI.toString());
                String filePath = pathFile.getAbsolutePath();

                logger.info("path="+filePath);

                Warga friend;
                friend = cfg.GetMyProfile();

                if (currImageUriString.startsWith("content://"))
                {
                    logger.info("currImageUriString="+"content://");

                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(currImageURI, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            display = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }

                }
                else if (currImageUriString.startsWith("file://"))
                {
                    logger.info("currImageUriString="+"file:/");

                    display = pathFile.getName();

                    imagefilenameonserver = display;
                    currImageUriString =  pathFile.getPath();

                    logger.info("imagefilenameonserver="+imagefilenameonserver);
                    logger.info("currImageUriString="+currImageUriString);
                }

                logger.info("display="+display);

                // With no type from the resolver, "file/" matches neither list below, so the file
                // is rejected.
                if (currMime==null)
                    currMime = "file/";


                // Documents, audio and video take their server name from the display name and
                // their local path from MyUtils.getPath. The | operator evaluates every test, and
                // any single match is enough.
                if (currMime.contains("application/pdf") |
                        currMime.contains("mp4") |
                        currMime.contains("mpeg") |
                        currMime.contains("avi") |
                        currMime.contains("3gpp") |
                        currMime.contains("flac") |
                        currMime.contains("mp3") |
                        currMime.contains("excel") |
                        currMime.contains("msword") |
                        currMime.contains("officedocument.spreadsheetml.sheet") |
                        currMime.contains("officedocument.wordprocessingml.document")) {

                    String bf = MyUtils.getPath(this, data.getData());
                    imagefilenameonserver = display;
                    currLocalFileNonImage = bf;

                    logger.info("[RESULT] imagefilenameonserver="+imagefilenameonserver);
                    logger.info("[RESULT] currLocalFileNonImage.path="+currLocalFileNonImage);
                    IsNonImageFile = true;

                }

                if (currMime.contains("image/")) {

                    String s = new Random().nextInt(100000000) + "";
                    String r = new String();
                    r = (friend.Email.replace('@', '_')).replace('.', '-') + s + ".jpg";
                    imagefilenameonserver = r;

                    logger.info("[RESULT] imagefilenameonserver="+imagefilenameonserver);
                    logger.info("[RESULT] currImageUriString="+currImageUriString);
                    IsNonImageFile = false;
                }

                IsFileMsg = true;

                // Only these types are sent, with the description stored earlier. Any other type
                // shows a toast and clears IsFileMsg so the next text message is not sent as a
                // file.
                if (currMime.contains("mp4") |
                        currMime.contains("mpeg") |
                        currMime.contains("avi") |
                        currMime.contains("3gpp") |
                        currMime.contains("flac") |
                        currMime.contains("mp3") |
                        currMime.contains("image") |
                        currMime.contains("excel") |
                        currMime.contains("msword") |
                        currMime.contains("pdf") |
                        currMime.contains("officedocument.spreadsheetml.sheet") |
                        currMime.contains("officedocument.wordprocessingml.document"))
                    SendMessage(currFileDesc);
                else {
                    ShowToast("Sorry. Supported file for now only Image, Pdf and Video");
                    IsFileMsg = false;
                }
            } //AFR_PICKATTACHDOC


            // Stores the description, using "" when none is returned, and then opens the picker.
            if (requestCode == ARESULT_DLGINPUT_FILEDESC) {

                String s = "";
                s = data.getStringExtra(ActivityInputDialog.RESULT_INPUT1);
                currFileDesc = s;
                if (s==null) currFileDesc = "";
                Toast.makeText(this, getString(R.string.acd_filedesc) + s, Toast.LENGTH_LONG).show();
                DoAttachFile();
            }

            // For a shared file, the description is the last step, so it sends at once.
            if (requestCode == ARESULT_DLGINPUT_FILEDESC_SHARE) {

                String s = "";
                s = data.getStringExtra(ActivityInputDialog.RESULT_INPUT1);
                currFileDesc = s;
                if (s==null) currFileDesc = "";
                Toast.makeText(this, getString(R.string.acd_filedesc) + s, Toast.LENGTH_LONG).show();

                SendMessage(currFileDesc);
            }

            // Reads the capture's name and path back from ConfigStorage and looks up a content URI
            // for the file under the external "kawalo" folder. If the lookup gives null,
            // currImageUriString keeps its previous value.
            if (requestCode == REQUEST_IMAGE_CAPTURE) {

                ConfigStorage c = new ConfigStorage(this);
                String curphotopath = c.GetCurrentPhotoCapturePath();
                imagefilenameonserver = c.GetCurrentPhotoCapture();

                File f = new File(Environment.getExternalStorageDirectory() + "/kawalo/" + imagefilenameonserver);
                Uri contentUri = null;

                contentUri = getImageContentUri(this,f.getAbsolutePath());
                if (contentUri!=null)
                {
                    currImageUriString = contentUri.toString();
                }

                Log.i("zenvavia", "REQUEST_TAKE_PHOTO.imagefilenameonserver=" + imagefilenameonserver);
                Log.i("zenvavia", "REQUEST_TAKE_PHOTO.mCurrentPhotoPath=" + curphotopath);
                Log.i("zenvavia", "REQUEST_TAKE_PHOTO.currimcurrimageuriString=" + currImageUriString);

                galleryAddPic(curphotopath);

                galleryAddPicV24();

                IsFileMsg = true;
                currMime = "image/jpeg";
                IsNonImageFile = false;
                currFileDesc = "My Camera Shot";
                SendMessage(currFileDesc);
            }

        } else {
            // A cancelled or failed call screen posts the matching fail message into the chat.
            if (requestCode==AFR_DIALRTC)
            {

                SendMessage(getString(R.string.rtc_audiocallfail));

            }

            if (requestCode==AFR_VIDEORTC)
            {

                SendMessage(getString(R.string.rtc_videocallfail));

            }
        }

    }

    /**
     * Finds the MediaStore image row whose DATA equals imagePath and returns its content URI. With
     * no row, it inserts one for that path and returns the new URI; an empty path returns null.
     */
    private Uri getImageContentUri(Context context, String imagePath) {
        Log.v("zenvavia", "getImageContentUri: "+imagePath);
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{imagePath}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        } else {
            if (cursor != null)
                cursor.close();
            if (imagePath.isEmpty() == false) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Creates a uniquely named .jpg in the external "kawalo" folder, with a prefix of "WKCAM" plus
     * a yyyyMMdd_HHmmss timestamp. The name and absolute path are saved in ConfigStorage for the
     * capture result. createTempFile throws IOException if the folder does not exist.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "WKCAM" + timeStamp + "_";
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                new File(Environment.getExternalStorageDirectory() + "/kawalo")      /* directory */
        );

        String photoPath = image.getAbsolutePath();
        imagefilenameonserver = image.getName();

        Log.i("zenvavia", "imagefilenameonserver=" + imagefilenameonserver);
        Log.i("zenvavia", "mCurrentPhotoPath=" + photoPath);

        ConfigStorage cfg = new ConfigStorage(this);
        cfg.SetCurrentPhotoCapture(imagefilenameonserver);
        cfg.SetCurrentPhotoCapturePath(photoPath);

        return image;
    }

    /**
     * Starts the upload only when the message and the URI, server name and MIME fields are all
     * non-empty. The remote path is the folder plus the name, for example
     * "group_file/48213307_report.pdf" for a group message.
     */
    private boolean DoUploadFile(MessageDetails m) {

        if (m!= null && currImageUriString != null && !currImageUriString.equals("") && imagefilenameonserver != null && !imagefilenameonserver.equals("") && currMime != null && !currMime.equals("")) {

            String folder = "warga_file";
            if (m.IsGroupMsg.equals("YES"))
                folder="group_file";

            logger.info("DoUploadFile.currImageUriString="+currImageUriString);
            logger.info("m.UID="+m.UID);
            logger.info("imagefilenameonserver="+imagefilenameonserver);
            logger.info("currMime="+currMime);
            MyService.SvcUploadFile(currImageUriString, m.UID, folder + "/" + imagefilenameonserver, currMime);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Appends a human-readable size to the description and, except for amr audio, adds a line with
     * the file name. For example, a 2,500,000-byte PDF gives "Report (2.5 MB)" and then "file :
     * report.pdf". A path that cannot be resolved returns the description unchanged.
     */
    private String SetFileSizeInfo(String desc,String mime) {

        String filepath = MyUtils.getPath(this, Uri.parse(currImageUriString));

        if (filepath!=null) {

            File file = new File (filepath);
            String s = humanReadableByteCount(file.length(),true);
            // A size of zero falls back to the camera capture's file.
            if (s.equals("0 B")) {
                file = new File(currentPhotoPath);
                s = humanReadableByteCount(file.length(), true);
            }

            String fs = s;
            String fn = file.getName();

            String newdesc = desc + " (" + fs + ")";

            if (mime.contains("amr")==false)
                newdesc = newdesc + "\n" + "file : " + fn;

            return newdesc;

        }
        else {
            return desc;
        }
    }

    /**
     * Picks the largest unit power not above the size. With si true, 1536 bytes gives exp =
     * floor(log 1536 / log 1000) = 1, so the result is "1.5 kB"; anything below the unit stays in
     * bytes, such as "999 B". Locale.US keeps the decimal point.
     */
    private String humanReadableByteCount(long bytes,boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.US,"%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Opens the description dialog for the attach flow; its result opens the file picker.
     */
    private void InputDlgFileTextDesc() {
        Intent intent = new Intent(getApplicationContext(), ActivityInputDialog.class);
        intent.putExtra("TITLE",getString(R.string.acd_enterfiledesc));
        intent.putExtra("EDTXT1_HINT",getString(R.string.acd_enterfiledesc1));
        intent.putExtra("BUTSAVE_TEXT","OK");
        startActivityForResult(intent, ARESULT_DLGINPUT_FILEDESC);

    }

    /**
     * Same dialog for a shared file; its result sends right away.
     */
    private void InputDlgFileTextDescShare() {
        Intent intent = new Intent(getApplicationContext(), ActivityInputDialog.class);
        intent.putExtra("TITLE",getString(R.string.acd_enterfiledesc));
        intent.putExtra("EDTXT1_HINT",getString(R.string.acd_enterfiledesc1));
        intent.putExtra("BUTSAVE_TEXT","OK");
        startActivityForResult(intent, ARESULT_DLGINPUT_FILEDESC_SHARE);

    }

    /**
     * Leaving the chat clears the foreground and open-chat records, so the chat no longer counts
     * as on top, and marks its snippet read.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        Dbase dbase = new Dbase(this);
        ConfigStorage c = new ConfigStorage(this);

        c.SetChatOnForeground(false);
        c.SetChatOnTop("EMPTY");

        if (group==null)
            dbase.SnippetSetPeivateRead(friend.Email);
        else
            dbase.SnippetSetGroupRead(group.GroupId);

        c.SetRefreshSnippetNeeded(true);
    }

    /**
     * Keeps MyService in step with the binding. On connect, it also starts the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            MyService = ((NetService.MyBinder) service).getService();
            if (MyService != null) {
                logger.info("Service Starting...");
                StartMyService(true);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            MyService = null;
            logger.info("Service Disconnected.");
        }
    };

    public void ShowToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Pending-send flags read by BuildMessage and HandleBroadcast: doplaysend asks for the sent
     * sound, IsFileMsg marks the next message as a file, IsNonImageFile picks which local path it
     * stores, and currFileDesc is the file's description.
     */
    boolean doplaysend = false;
    boolean IsFileMsg = false;
    boolean IsNonImageFile = false;

    String currFileDesc = "";

    /**
     * All three results only show a toast on grant or log a denial; the action that asked for the
     * permission is not repeated.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RECORD_AUDIO: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShowToast(getString(R.string.acd_nowyou));
                } else {
                    logger.info("PERMISSION.NOT ALLOWED BY USER.!!!");
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShowToast(getString(R.string.acd_nowyou));
                } else {
                    logger.info("PERMISSION.NOT ALLOWED BY USER.!!!");
                }
                break;
            }

            case MY_PERMISSIONS_REQUEST_FINE_LOCATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShowToast(getString(R.string.acd_nowyou));
                } else {
                    logger.info("PERMISSION.NOT ALLOWED BY USER.!!!");
                }
                break;
            }
        }

    }

    /**
     * Requests RECORD_AUDIO when it is not granted; the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean AskPermission_RECORD_AUDIO() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

        } else {

            return false;
        }

        return false;

    }

    /**
     * Queues a read-receipt control message to the friend. Like the typing notice, it is neither
     * stored nor shown. It clears the friend's ListGuest and ListWpg before serializing, and needs
     * MyService bound.
     */
    private void SendReadStatusChat() {

        Warga myprofile;

        ConfigStorage c = new ConfigStorage(this);
        myprofile = c.GetMyProfile();

        MessageDetails m = null;

        String uid = FcmInstanceIdService.FCM_MSG_CHATMSG_READ;
        m = new MessageDetails(uid, "NO", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        m.MsgText = FcmInstanceIdService.FCM_MSG_CHATMSG_READ;
        m.WFrom = myprofile;
        m.WTo = friend;
        m.WTo.ListGuest = null;
        m.WTo.ListWpg = null;
        m.IsOutgoing = "YES";
        m.XGroup = null;
        m.GroupId = "";
        m.IsGroupMsg = "NO";

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        s.setTimeZone(TimeZone.getDefault());
        m.MsgDate = s.format(new Date());

        m.IsFile = "NO";
        m.FileStatus = MessageDetails.STATUS_DELIVERED;

        m.Json = new Gson().toJson(m);
        String j =  m.Json;

        logger.info("BuildMessage.json="+j);

        MyService.QueueToFcmManager(m);

    }

    /**
     * Allows one typing notice per burst. Set on sending and cleared by the watcher when the input
     * becomes blank.
     */
    boolean istypingsent = false;

    /**
     * Queues a typing control message to the friend, at most once until istypingsent is cleared.
     */
    private void SendTypingStatusChat() {

        if (istypingsent) return;

        istypingsent = true;

        Warga myprofile;

        ConfigStorage c = new ConfigStorage(this);
        myprofile = c.GetMyProfile();

        MessageDetails m = null;

        String uid = FcmInstanceIdService.FCM_MSG_CHATMSG_TYPING;
        m = new MessageDetails(uid, "NO", "NO", "YES", MessageDetails.STATUS_INPROGRESS);
        m.MsgText = FcmInstanceIdService.FCM_MSG_CHATMSG_TYPING;
        m.WFrom = myprofile;
        m.WTo = friend;
        m.WTo.ListGuest = null;
        m.WTo.ListWpg = null;
        m.IsOutgoing = "YES";
        m.XGroup = null;
        m.GroupId = "";
        m.IsGroupMsg = "NO";

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        s.setTimeZone(TimeZone.getDefault());
        m.MsgDate = s.format(new Date());

        m.IsFile = "NO";
        m.FileStatus = MessageDetails.STATUS_DELIVERED;

        m.Json = new Gson().toJson(m);
        String j =  m.Json;

        logger.info("BuildMessage.json="+j);

        MyService.QueueToFcmManager(m);

    }

    /**
     * Scrolls smoothly toward pos and then sets the selection there directly.
     */
    public void ScrollToPos(int pos) {
        listview.smoothScrollToPosition(pos);
        listview.setSelection(pos);
    }

    private int deleteFilesOlderThanNdays_old(int newDays, String path) {

        logger.info("deleteFilesOlderThanNdays.30.");

        int nt = 0;
        final File folder = new File(path);

        if (folder.exists()) {
            File[] files = folder.listFiles();
            long purgeTime = System.currentTimeMillis() - (newDays * 24 * 60 * 60 * 1000);

            logger.info("deleteFilesOlderThanNdays.FOUND.purgeTime=" + purgeTime);

            for (File file : files) {
                logger.info("deleteFilesOlderThanNdays.lastModified=" + file.lastModified());
                if (file.lastModified() > purgeTime) {
                    logger.info("deleteFilesOlderThanNdays.FOUND.lastModified=" + file.lastModified());
                    if (!file.delete()) {
                        System.err.println("Unable to delete file: " + file);
                    }
                    nt++;
                }
            }
        }

        logger.info("deleteFilesOlderThanNdays.30.RESULT=" + nt);

        return nt;
    }

    /**
     * Age is counted in whole days by integer division, and a file is deleted when that age
     * exceeds newDays. With 30 days, a file 31 days old is deleted and one 30.9 days old counts as
     * 30 and is kept. Only successful deletes are counted.
     */
    private int deleteFilesOlderThanNdays(int newDays, String path) {

        logger.info("deleteFilesOlderThanNdays.30.");

        int nt = 0;
        final File folder = new File(path);
        Date currDate = new Date();

        if (folder.exists()) {
            File[] files = folder.listFiles();

            for (File file : files) {

                int diff = (int) ((currDate.getTime() - file.lastModified()) / (24 * 60 * 60 * 1000L));
                logger.info("file="+file.getName()+",diff="+diff);
                if (diff > newDays) {

                    if (!file.delete()) {
                        logger.info("Unable to delete file: " + file);
                    }
                    else
                        nt++;
                }
            }
        }

        logger.info("deleteFilesOlderThanNdays.30.RESULT=" + nt);

        return nt;
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests the
     * permission and returns false.
     */
    private boolean AskPermission_FINE_LOCATION() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_FINE_LOCATION);

            Log.i("zenvavia", "AskPermission_FINE_LOCATION...");

        } else {

            Log.d("zenvavia", "AskPermission_FINE_LOCATION.Already.OK");
            return true;
        }

        return false;
    }

    /**
     * Request code for picking the user's own location on the map; its result sends a map link.
     */
    int MAP_GET_MYLOC = 32;

    /**
     * Opens the map in pick-only mode and waits for the coordinates.
     */
    private void StartMapLocationOnly() {
        Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
        intent.putExtra("LOCATION_ONLY","YES");
        startActivityForResult(intent,MAP_GET_MYLOC);

    }

    /**
     * Opens the tracking map for this chat, keyed by group id or friend email with the matching
     * mode; no result is expected.
     */
    private void StartMapTracker() {

        Intent intent = new Intent(getApplicationContext(), MapsActivity.class);
        if (this.group!=null)
        {
            intent.putExtra("NAME_CHAT", this.group.GroupName);
            intent.putExtra("KEYID", this.group.GroupId);
            intent.putExtra("KEY_MODE", "GROUP");
            startActivity(intent);
        }
        else {
            intent.putExtra("NAME_CHAT", this.friend.Name);
            intent.putExtra("KEYID", this.friend.Email);
            intent.putExtra("KEY_MODE", "PRIVATE");
            startActivity(intent);
        }

    }

    /**
     * Reuses one ProgressDialog and shows it with the posting text.
     */
    public void ProgressShow() {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.ak_posting));

            progress.show();
        } else {
            progress.setMessage(getString(R.string.ak_posting));
            progress.show();
        }
    }

    /**
     * Hides the dialog without dismissing it, so ProgressShow can show it again.
     */
    public void ProgressHide() {
        if (progress != null)
            progress.hide();
    }

    /**
     * Dismisses the dialog before the window goes away.
     */
    @Override
    protected void onDestroy() {
        if (progress != null) progress.dismiss();
        super.onDestroy();
    }

    /**
     * A scroll gesture on the input enlarges the walkie button to 200x200 px and hides the boom
     * menu and the input.
     */
    private void SetupDrag() {

        // Gesture detector that enlarges the walkie button when the input is scrolled
        final GestureDetectorCompat mDetector = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                        if (et_content==null) return true;

                        ViewGroup.LayoutParams params = btn_walki.getLayoutParams();
                        params.height=200;
                        params.width=200;

                        btn_walki.setLayoutParams(params);

                        bmb.setVisibility(View.GONE);
                        et_content.setVisibility(View.GONE);

                        return true;
                    }

                }
        );

        et_content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        });

    }

    /**
     * Registers the accelerometer listener when a sensor manager exists, then applies the walkie
     * mode saved in ConfigStorage.
     */
    private void SetShakeDetector()
    {
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (mSensorManager != null) {
            Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(mSensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

        ConfigStorage c = new ConfigStorage(this);
        if (c.IsBrikerMan())
            ModeBrikerMan();
        else
            ModeNormal();

    }

    /**
     * Normal mode hides the walkie panel, shows the small walkie button and saves the mode;
     * ModeBrikerMan does the reverse.
     */
    private void ModeNormal() {
        llBrikerMan.setVisibility(View.GONE);
        btn_walki.setVisibility(View.VISIBLE);
        IsModeBrikerMan=false;
        ConfigStorage c = new ConfigStorage(this);
        c.SetBrikerMan(false);
    }

    private void ModeBrikerMan() {
        llBrikerMan.setVisibility(View.VISIBLE);
        btn_walki.setVisibility(View.GONE);
        IsModeBrikerMan=true;
        ConfigStorage c = new ConfigStorage(this);
        c.SetBrikerMan(true);
    }

    private boolean IsModeBrikerMan = false;
    BoomMenuButton bmb;
    List<BoomButton> lbmb = new ArrayList<>();

    /**
     * HAM_2 overrides HAM_1, so the menu has two pieces. Button 0 is attach, which opens the
     * description dialog first. Button 1 is the camera.
     */
    private void PrepareBMB() {
            bmb.clearBuilders();
            lbmb.clear();

        bmb.setPiecePlaceEnum(PiecePlaceEnum.HAM_1);
        bmb.setButtonPlaceEnum(ButtonPlaceEnum.HAM_1);
        bmb.setPiecePlaceEnum(PiecePlaceEnum.HAM_2);
        bmb.setButtonPlaceEnum(ButtonPlaceEnum.HAM_2);

        for (int i = 0; i < bmb.getPiecePlaceEnum().pieceNumber(); i++) {

            int icon=0;
            int color=0;
            String title = "";
            String subtitle = "";

            if (i == 0) {
                color = R.color.colorPrimaryDark;
                icon = R.drawable.ic_attach;
                title = "Attach Document";
                subtitle = "Images/Video/PDF";
            }
            if (i == 1) {
                color = R.color.colorPrimaryLighter;
                icon = android.R.drawable.ic_menu_camera;
                title = "Take Picture";
                subtitle = "Image";
            }

            HamButton.Builder builder = new HamButton.Builder()
                    .normalImageRes(icon)
                    .normalColorRes(color)
                    .imageRect(new Rect(5, 5, Util.dp2px(38), Util.dp2px(38)))
                    .imagePadding(new Rect(0, 0, 0, 0))
                    .textPadding(new Rect(0, 0, 0, 0))
                    .textRect(new Rect(Util.dp2px(40), Util.dp2px(10), Util.dp2px(280), Util.dp2px(40)))
                    .textGravity(Gravity.LEFT)
                    .normalText(title)
                    .subNormalText(subtitle)
                    .highlightedImageRes(icon)
                    .containsSubText(true)
                    .maxLines(2)
                    .ellipsize(TextUtils.TruncateAt.MARQUEE)
                    .textSize(16)

                    .listener(new OnBMClickListener() {
                        @Override
                        public void onBoomButtonClick(int index) {

                            if (index==0)
                                InputDlgFileTextDesc();
                            else {
                                dispatchTakePictureIntent();
                            }
                        }
                    });
            bmb.addBuilder(builder);

            bmb.setShadowEffect(false);
            bmb.setNormalColor(ContextCompat.getColor(this,R.color.colorPrimary));
            bmb.setPadding(0,0,0,0);
            bmb.setButtonRightMargin(0f);

        }
        lbmb = bmb.getBoomButtons();
    }

    /**
     * Ignores events while the screen is not interactive. Within that, toggles walkie mode at most
     * once per 3000 ms when acceleration beyond gravity exceeds the threshold.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent se) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (!pm.isInteractive()) return;
            } else {
                if (!pm.isScreenOn()) return;
            }

            long curTime = System.currentTimeMillis();
            // only allow one toggle every MIN_TIME_BETWEEN_SHAKES_MILLISECS
            if ((curTime - mLastShakeTime) > MIN_TIME_BETWEEN_SHAKES_MILLISECS) {

                float x = se.values[0];
                float y = se.values[1];
                float z = se.values[2];

                // Subtracting GRAVITY_EARTH from the vector length leaves about 0 when the phone
                // is held still.
                double acceleration = Math.sqrt(Math.pow(x, 2) +
                        Math.pow(y, 2) +
                        Math.pow(z, 2)) - SensorManager.GRAVITY_EARTH;

                // invoke shake action
                if (acceleration > SHAKE_THRESHOLD) {

                    mLastShakeTime = curTime;

                    logger.info("Acceleration is : " + acceleration + "m/s^2");

                    if (IsModeBrikerMan==false) {
                        ModeBrikerMan();
                        Toast.makeText(ActivityChatDetails.this, "Briker Mania Mode", Toast.LENGTH_LONG).show();
                    }
                    else
                        ModeNormal();

                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {


        }
    };

    /**
     * Fades an avatar in over 500 ms the first time its URI loads. The static synchronized list is
     * shared by all instances, so later loads of the same URI show without the fade.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }

    /**
     * Recorder for walkie messages, created in onCreate with the user's WarId.
     */
    Briker brik;

}
