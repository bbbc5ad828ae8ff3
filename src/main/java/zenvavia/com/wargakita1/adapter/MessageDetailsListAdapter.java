/*
 * Binds a list of chat messages to row views for a chat screen. Each message becomes a group
 * sender header, a call-status line or a plain private bubble, and the row then gets its
 * attachment, link preview, static map and run spacing. getView does all binding on the UI thread
 * and reuses rows through ViewHolder, so every widget it touches is reset or set again on each
 * call. Downloads and group joins go through the ActivityChatDetails passed in. SetDownloadStatus
 * and UpdateMsgApproved record their results, and UpdateMsgApproved relies on CurrMsgPos, which
 * AcceptGroupJoin sets. Beside mMessages sit two caches: listWPG, filled by background GetWPGTask
 * lookups and read by IsRanked, and listpreview, filled by link crawls and read on later getView
 * passes.
 */
package zenvavia.com.wargakita1.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.michael.easydialog.EasyDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.ActivityChatDetails;
import zenvavia.com.wargakita1.ActivityFriendDetails;
import zenvavia.com.wargakita1.ActivityShowFullImage;
import zenvavia.com.wargakita1.R;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.MessageDetails;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.model.WargaPropGroup;
import zenvavia.com.wargakita1.previewurl.LinkPreviewCallback;
import zenvavia.com.wargakita1.previewurl.SourceContent;
import zenvavia.com.wargakita1.previewurl.TextCrawler;
import zenvavia.com.wargakita1.utils.ALogger;
import zenvavia.com.wargakita1.utils.Briker;
import zenvavia.com.wargakita1.utils.BrikerStream;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Holds the message list by reference: add, remove and the Refresh methods change it, and only
 * some of them call notifyDataSetChanged themselves.
 */
public class MessageDetailsListAdapter extends BaseAdapter {
/**
 * Millisecond units used only by getTimeAgo's buckets; DAY_MILLIS is 86,400,000, well within int
 * range, as are the 48-hour and 90-minute products built from these.
 */
private static final int SECOND_MILLIS = 1000;
private static final int MINUTE_MILLIS = 60 * SECOND_MILLIS;
private static final int HOUR_MILLIS = 60 * MINUTE_MILLIS;
private static final int DAY_MILLIS = 24 * HOUR_MILLIS;
/**
 * Base URLs that a file name is appended to directly, so each must end with a slash. imgwebaddr
 * takes member photos; the groupfile and wargafile bases take attachments of group and private
 * chats.
 */
private static String imgwebaddr ="https://files.example/nwargakita/warga_photo/";
private static String imgwebaddr_groupphoto ="https://files.example/nwargakita/group_photo/";
private static String imgwebaddr_groupfile ="https://files.example/nwargakita/group_file/";
private static String imgwebaddr_wargafile ="https://files.example/nwargakita/warga_file/";
private Context ctx;
private List<MessageDetails> mMessages;

DisplayImageOptions options;
DisplayImageOptions optionsCircle;
/**
 * Screen size in pixels, read once in the constructor; AdjustImageLayout sizes attachment squares
 * from dwidth alone, so rotation is not picked up.
 */
int dheight, dwidth;
/**
 * Side of the last square set by AdjustImageLayout; each call overwrites it, so it only holds the
 * most recent row's value.
 */
int imgwidth =64;
ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
private ImageLoadingListener imageListener = null;

private Logger logger = null;

/**
 * Optional; when it is null, long presses are still consumed but do nothing.
 */
private OnLongItemClickListener mOnLongItemClickListener;
/**
 * Link-preview cache keyed by message UID. getView adds an entry the first time it sees a link in
 * a message, and nothing in this class removes entries, so each message is crawled at most once
 * per adapter.
 */
List<Previewer> listpreview = new ArrayList<>();

/**
 * Receives the long-pressed row view, its message and its position; the row background is already
 * set to colorAccent when this runs and is cleared on the row's next bind.
 */
public interface OnLongItemClickListener {
    void onLongItemClick(View v, MessageDetails obj, int position);
}

public void setOnLongItemClickListener(OnLongItemClickListener mOnLongItemClickListener) {
    this.mOnLongItemClickListener = mOnLongItemClickListener;
}

/**
 * Chat screen that owns this adapter: its service handles downloads and group joins, and
 * ScrollToPos jumps to quoted messages. DownloadFile, AcceptGroupJoin and the Android N file
 * openers need it set.
 */
private ActivityChatDetails Chatter;
/**
 * Group being shown, or null for a private chat; the run-spacing block in getView shows the sender
 * header only when it is set.
 */
private TGroup group;
/**
 * Read by getTimeAgo to choose between the raw timestamp and a relative age.
 */
ConfigStorage mcfg;

/**
 * Cached child views of one row_message_details row, stored as the row's tag so a recycled row
 * skips the findViewById calls.
 */
private static class ViewHolder {
    TextView time;
    TextView message;
    CardView lyt_thread;
    LinearLayout lyt_parent;
    ImageView image_status;
    ImageView imgRank, imgAttach;
    Button butAccept;
    ProgressBar pbDownloading;
    LinearLayout llFrom, llFP;
    TextView tvFromName;
    ImageView imgChatFrom;
    View viewSepar;
    TextView tvMime, tvMod, tvFSize;
    TextView tvPrevious;
    LinearLayout llPrevious;
    FrameLayout flWebMap;
    WebView web;
    Button butShowMap;
    ImageView imgHead, imgHeadMine;
    LinearLayout dropPreview;
}

/**
 * Fades an image in over 500 ms only the first time its URI finishes loading; later loads of the
 * same URI, including into recycled rows, show it at once.
 */
private static class ImageDisplayListener extends SimpleImageLoadingListener {
    /**
     * Static, so the seen set is shared by every adapter instance for the life of the process;
     * lookups are linear and entries are never removed, so it grows with each distinct URI.
     */
    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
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
 * p supplies the chat screen for downloads, joins and scrolling. ctx must be an Activity, since
 * avatar taps cast it to AppCompatActivity and dialogs are built on it. mMessages is kept by
 * reference, and g may be null for private chats.
 */
public MessageDetailsListAdapter(ActivityChatDetails p, Context ctx, List<MessageDetails> mMessages,TGroup g) {
        this.ctx = ctx;
        this.mMessages = mMessages;
        this.group=g;
        if (logger == null) {
                logger = ALogger.getLogger(MessageDetailsListAdapter.class);
        }
        // options, used for attachments and previews: the no-image icon while loading, on failure
        // and for an empty URI, cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_noimage)
                .showStubImage(R.mipmap.ic_noimage)
                .showImageForEmptyUri(R.mipmap.ic_noimage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // optionsCircle, used for sender avatars: the same policy with the launcher icon as
        // placeholder, drawn as a circle.
        optionsCircle = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_launcher)
                .showStubImage(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .displayer(new CircleBitmapDisplayer())
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        // One listener instance serves every displayImage call in this adapter, so the fade-in
        // bookkeeping is shared across rows.
        imageListener = new ImageDisplayListener();

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        dheight = dm.heightPixels;
        dwidth = dm.widthPixels;

        Chatter=p;
        mcfg = new ConfigStorage(this.ctx);
}

@Override
public int getCount() {
        return mMessages.size();
}

@Override
public MessageDetails getItem(int position) {
        return mMessages.get(position);
}

@Override
public long getItemId(int position) {
        // Row ids come from the message's MsgId, so two messages with the same MsgId get the same
        // id.
        return mMessages.get(position).MsgId;
}

/**
 * lastAnimPos is the last-row position that has already played its entrance animation; because it
 * starts at 0, a list whose only row is position 0 does not animate it. handler runs those
 * animations 250 ms later on the thread that built the adapter.
 */
int lastAnimPos=0;
final Handler handler = new Handler();
/**
 * Position of the message whose join was accepted in AcceptGroupJoin, -1 until then;
 * UpdateMsgApproved indexes mMessages with it.
 */
public int CurrMsgPos=-1;
@Override
public View getView(int position, View convertView, ViewGroup parent) {
final MessageDetails msg = getItem(position);

ViewHolder holder;
// A new row is inflated and its views cached only when no recycled row is offered. Otherwise the
// cached holder is reused, so every field below has to be set again for this message.
if (convertView == null) {
        holder = new ViewHolder();
        convertView = LayoutInflater.from(ctx).inflate(R.layout.row_message_details, parent, false);
        holder.time = convertView.findViewById(R.id.text_time);
        holder.message = convertView.findViewById(R.id.text_content);
        holder.lyt_thread = convertView.findViewById(R.id.lyt_thread);
        holder.lyt_parent = convertView.findViewById(R.id.lyt_parent);
        holder.image_status = convertView.findViewById(R.id.image_status);
        holder.imgRank = convertView.findViewById(R.id.imgRank);
        holder.imgAttach = convertView.findViewById(R.id.imgAttach);
        holder.butAccept = convertView.findViewById(R.id.butChatAttachAccept);
        holder.pbDownloading = convertView.findViewById(R.id.pbDownloading);
        holder.llFrom = convertView.findViewById(R.id.llFrom);
        holder.llFP = convertView.findViewById(R.id.llFileProp);
        holder.llPrevious = convertView.findViewById(R.id.llPreviousContent);
        holder.tvFromName = convertView.findViewById(R.id.tvFromName);
        holder.imgChatFrom = convertView.findViewById(R.id.imgChatFrom);
        holder.viewSepar = convertView.findViewById(R.id.viewSeparator);
        holder.tvMod = convertView.findViewById(R.id.tvFPMod);
        holder.tvMime = convertView.findViewById(R.id.tvFPMime);
        holder.tvFSize = convertView.findViewById(R.id.tvFPSize);
        holder.tvPrevious = convertView.findViewById(R.id.tvPreviousText);
        holder.flWebMap = convertView.findViewById(R.id.flWebMap);
        holder.web = convertView.findViewById(R.id.webPage);
        holder.butShowMap = convertView.findViewById(R.id.butShowMap);
        holder.imgHead = convertView.findViewById(R.id.imgChatHead);
        holder.imgHeadMine = convertView.findViewById(R.id.imgChatHeadMine);
        holder.dropPreview = convertView.findViewById(R.id.drop_preview);
        convertView.setTag(holder);
} else {
        holder = (ViewHolder) convertView.getTag();
}
// Read on every bind, so a changed font setting shows on the next redraw: 18 sp when big,
// otherwise 14 sp.
ConfigStorage cfg = new ConfigStorage(ctx);
if (cfg.IsChatFontBig()){
        holder.message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
} else{
        holder.message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
}

// Resets the quote and file-property panels, which only some message kinds turn back on, so a
// recycled row does not keep them.
holder.llPrevious.setVisibility(View.GONE);
holder.llFP.setVisibility(View.GONE);
// Group message: the sender comes from the message JSON when incoming and from the stored profile
// when outgoing, and it overwrites msg.WFrom on every bind.
if (msg.IsGroupMsg.equals("YES")) {
        holder.llFrom.setVisibility(View.VISIBLE);
        holder.viewSepar.setVisibility(View.VISIBLE);
        if (msg.IsOutgoing.equals("NO")) {
                Gson json = new Gson();
                // Gson fills a fresh MessageDetails from msg.Json, and only its WFrom is kept.
                MessageDetails m = json.fromJson(msg.Json, MessageDetails.class);
                msg.WFrom = m.WFrom;
        } else {
                msg.WFrom = cfg.GetMyProfile();
        }
        // Starts a background lookup of this sender's group position on every bind. It only fills
        // listWPG and its onPostExecute is empty, so a rank it finds shows on a later redraw;
        // IsRanked below reads whatever listWPG holds right now.
        new GetWPGTask(msg).execute("noparam");
        if (msg.WFrom != null) {
                // Any position other than MEMBER shows a rank icon: the security icon when the
                // position contains Security or security, the other rank icon otherwise. A sender
                // not yet in listWPG counts as MEMBER and gets no icon.
                String _levela = IsRanked(Long.toString(msg.WFrom.WarId));
                if (!_levela.equals("MEMBER")) {
                        holder.imgRank.setVisibility(View.VISIBLE);
                        if (_levela.contains("Security") || _levela.contains("security")) {
                                holder.imgRank.setImageResource(R.drawable.ic_rank_security);
                        } else{
                                holder.imgRank.setImageResource(R.drawable.ic_rank_pengurus);
                        }
                        final ViewHolder fholder=holder;
                        holder.imgRank.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // Looks the position up again at tap time, so the tooltip
                                        // shows the latest value in listWPG rather than the one
                                        // seen at bind.
                                        String _levelb=IsRanked(Long.toString(msg.WFrom.WarId));
                                        ToolTipEx(fholder.imgRank, "Position", _levelb);
                                }
                        });
                } else {
                        holder.imgRank.setVisibility(View.GONE);
                }
        } else {
                holder.imgRank.setVisibility(View.GONE);
        }

        // Senders whose Email is one of these two report markers get a red name; all others get
        // black, which also resets a recycled row.
        if (msg.Email.equals("STRICT_MODE_REPORT") || (msg.Email.equals("WIO_REPORT"))) {
                holder.tvFromName.setTextColor(ContextCompat.getColor(ctx, R.color.redCP));
        } else {
                holder.tvFromName.setTextColor(ContextCompat.getColor(ctx, R.color.black));
        }

        if (msg.WFrom != null) {
                holder.tvFromName.setText(msg.WFrom.Name);
                // WSD senders always get the sensor icon. Others load their photo from imgwebaddr
                // only when the photo name is longer than 5 characters; a shorter or null name
                // falls back to the people icon.
                if (msg.WFrom.Level.equals("WSD")) {
                        holder.imgChatFrom.setImageResource(R.drawable.ic_sensorwsd);
                } else {
                        if ((msg.WFrom.Photo != null) && (msg.WFrom.Photo.length() > 5)) {
                                imageLoader.displayImage(imgwebaddr + msg.WFrom.Photo, holder.imgChatFrom, optionsCircle, imageListener);
                        } else {
                                holder.imgChatFrom.setImageResource(R.drawable.ic_form_people);
                        }
                }
                // Opens the sender's details with the local record for that email when one exists;
                // if none exists, the message's WFrom is stored first and then used. The cast
                // requires ctx to be an AppCompatActivity.
                holder.imgChatFrom.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                Dbase dbase = new Dbase(ctx);
                                Warga tx=dbase.GetWargaByEmail(msg.WFrom.Email);
                                if (tx==null){
                                        dbase.AddWarga(msg.WFrom);
                                        tx=msg.WFrom;
                                }
                                ActivityFriendDetails.navigate((AppCompatActivity) ctx, view, tx);
                        }
                });
        } else {
                holder.tvFromName.setText("Unknown");
        }
} else {
        //Call status message
        if ((msg.MsgText.toLowerCase().contains("requesting audio call..."))||
            (msg.MsgText.toLowerCase().contains("requesting video call..."))||
            (msg.MsgText.toLowerCase().contains("audio call sukses."))||
            (msg.MsgText.toLowerCase().contains("audio call success."))||
            (msg.MsgText.toLowerCase().contains("video call sukses."))||
            (msg.MsgText.toLowerCase().contains("video call success."))||
            (msg.MsgText.toLowerCase().contains("audio call failed."))||
            (msg.MsgText.toLowerCase().contains("audio call gagal."))||
            (msg.MsgText.toLowerCase().contains("video call failed."))||
            (msg.MsgText.toLowerCase().contains("video call gagal.")) ){
                // A call status line, matched case-insensitively anywhere in the text, in both
                // spellings of each outcome. The text moves into the header name and the body is
                // hidden; the last statement of getView keeps this header visible.
                holder.llFrom.setVisibility(View.VISIBLE);
                holder.tvFromName.setVisibility(View.VISIBLE);
                holder.tvFromName.setText(msg.MsgText);
                holder.message.setVisibility(View.GONE);
                holder.imgRank.setVisibility(View.GONE);
                holder.viewSepar.setVisibility(View.VISIBLE);
                // Requesting and success icons are chosen here by the first phrase that matches;
                // failure phrases match none of these and are handled in the block below.
                if(msg.MsgText.toLowerCase().contains("requesting audio call...")){
                        holder.imgChatFrom.setImageResource(R.drawable.ic_menu_voicertc_requesting);
                }else{
                if(msg.MsgText.toLowerCase().contains("requesting video call...")){
                        holder.imgChatFrom.setImageResource(R.drawable.ic_menu_videortc_requesting);
                }else{
                if(msg.MsgText.toLowerCase().contains("audio call sukses.")){
                        holder.imgChatFrom.setImageResource(R.drawable.ic_menu_voicertc_success);
                }else{
                if(msg.MsgText.toLowerCase().contains("audio call success.")){
                        holder.imgChatFrom.setImageResource(R.drawable.ic_menu_voicertc_success);
                }else{
                if(msg.MsgText.toLowerCase().contains("video call success.")){
                        holder.imgChatFrom.setImageResource(R.drawable.ic_menu_videortc_success);
                }else{
                if(msg.MsgText.toLowerCase().contains("video call sukses.")){
                        holder.imgChatFrom.setImageResource(R.drawable.ic_menu_videortc_success);
                }}}}}}

                // Failure icons depend on direction: an outgoing call that failed gets the failed
                // icon, an incoming one the missed icon. Example: incoming 'Video call failed.'
                // lowercases to a match and shows the video missed icon.
                if(msg.IsOutgoing.equals("YES")){
                        if(msg.MsgText.toLowerCase().contains("video call failed.")) holder.imgChatFrom.setImageResource(R.drawable.ic_menu_videortc_failed);
                        else if(msg.MsgText.toLowerCase().contains("audio call failed.")) holder.imgChatFrom.setImageResource(R.drawable.ic_menu_voicertc_failed);
                        else if(msg.MsgText.toLowerCase().contains("audio call gagal.")) holder.imgChatFrom.setImageResource(R.drawable.ic_menu_voicertc_failed);
                        else if(msg.MsgText.toLowerCase().contains("video call gagal.")) holder.imgChatFrom.setImageResource(R.drawable.ic_menu_videortc_failed);
                } else{
                        if(msg.MsgText.toLowerCase().contains("video call failed.")) holder.imgChatFrom.setImageResource(R.drawable.ic_menu_videortc_missed);
                        else if(msg.MsgText.toLowerCase().contains("audio call failed.")) holder.imgChatFrom.setImageResource(R.drawable.ic_menu_voicertc_missed);
                        else if(msg.MsgText.toLowerCase().contains("audio call gagal.")) holder.imgChatFrom.setImageResource(R.drawable.ic_menu_voicertc_missed);
                        else if(msg.MsgText.toLowerCase().contains("video call gagal.")) holder.imgChatFrom.setImageResource(R.drawable.ic_menu_videortc_missed);
                }

        } else {
                //Regular private message
                holder.llFrom.setVisibility(View.GONE);
                // A plain private message keeps the sender header hidden but makes the name, body
                // and rank views visible again, undoing a call-line layout left on a recycled row.
                holder.tvFromName.setVisibility(View.VISIBLE);
                holder.message.setVisibility(View.VISIBLE);
                holder.imgRank.setVisibility(View.VISIBLE);
                holder.viewSepar.setVisibility(View.GONE);
        }
}
// Progress bar and accept button start hidden on every bind. Only an attachment tap shows the
// progress bar again, so the next redraw after a download hides it.
holder.pbDownloading.setVisibility(View.GONE);
holder.butAccept.setAlpha(0.5f);
holder.butAccept.setVisibility(View.GONE);

// Only WIO_REPORT messages get the check-in and check-out phrase highlighting on top of '*' bold
// and '_' italic.
SpannableString ss;
if (msg.Email.equals("WIO_REPORT")) {
        ss = Boldify(msg.MsgText, true, "*");
} else {
        ss = Boldify(msg.MsgText, false, "*");
}

// Laughter anywhere in the text shakes the body on each bind, so it plays again whenever the row
// is redrawn.
if ((msg.MsgText.toLowerCase().contains("haha")) || (msg.MsgText.toLowerCase().contains("hihi")) || (msg.MsgText.toLowerCase().contains("wkwk"))) {
        Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.shake);
        holder.message.startAnimation(shake);
}

// A quote exists when PrevMsgText has more than one character, so the field must not be null. The
// quote is always styled with the report highlighting on.
if (msg.PrevMsgText.length() > 1) {
        holder.llPrevious.setVisibility(View.VISIBLE);
        SpannableString ssPrev = Boldify(msg.PrevMsgText, true, "*");
        holder.tvPrevious.setText(ssPrev);
        holder.message.setText(ss);
        logger.info("PrevMsg=" + msg.PrevMsgText);
        logger.info("PrevMsgUID=" + msg.PrevMsgUID);
} else {
        holder.llPrevious.setVisibility(View.GONE);
        holder.message.setText(ss);
}

// Linkify returns true when it found links. Selectable text would take the taps meant for those
// links, so selection is turned on only when there are none.
if (Linkify.addLinks(holder.message, Linkify.ALL)) {
        holder.message.setTextIsSelectable(false);
} else {
        holder.message.setTextIsSelectable(true);
}
holder.message.setLinkTextColor(ContextCompat.getColor(ctx, R.color.colorPrimaryLight));

holder.time.setText(getTimeAgo(msg.MsgDate));
// Hidden here and shown again only by the file branches below.
holder.imgAttach.setVisibility(View.GONE);

// Outgoing rows show a status icon by MsgStatus: in-progress and not-yet-delivered both show the
// sending icon, permanent failure the failed icon, delivered the sent icon and read the read icon.
if (msg.IsOutgoing.equals("YES")) {
        holder.image_status.setVisibility(View.VISIBLE);
        if (msg.MsgStatus.equals(MessageDetails.STATUS_DELIVERED)) {
                holder.image_status.setImageResource(R.drawable.ic_chat_sent);
        }
        if (msg.MsgStatus.equals(MessageDetails.STATUS_INPROGRESS)) {
                holder.image_status.setImageResource(R.drawable.ic_chat_sending);
        }
        if (msg.MsgStatus.equals(MessageDetails.STATUS_NOTDELIVERED)) {
                holder.image_status.setImageResource(R.drawable.ic_chat_sending);
        }
        if (msg.MsgStatus.equals(MessageDetails.STATUS_NOTDELIVERED_PERMANENT)) {
                holder.image_status.setImageResource(R.drawable.ic_chat_failed);
        }
        if (msg.MsgStatus.equals(MessageDetails.STATUS_INBOUND_READ)) {
                holder.image_status.setImageResource(R.drawable.ic_chat_read);
        }

        // Outgoing attachment branches are keyed by substrings of FileMime, tested in order: pdf,
        // image, amr, then media and office types. The tag holds FileLocalPath for the thumbnail
        // check below.
        if (msg.IsFile.equals("YES")) {
                logger.info("m.OUTGOING.FILE.Mime=" + msg.FileMime);
                holder.imgAttach.setTag(msg.FileLocalPath);
                holder.imgAttach.setVisibility(View.VISIBLE);
                if (msg.FileMime.contains("pdf")) {
                        holder.llFP.setVisibility(View.VISIBLE);
                        // AdjustImageLayout divides the screen width: 4 for PDFs, 2 for images and
                        // video thumbnails, 5 for other media and office files, 6 for voice clips.
                        // Example: on a 1080 px wide screen, divisor 4 gives a 270 px square.
                        AdjustImageLayout(holder.imgAttach, 4);
                        holder.imgAttach.setImageResource(R.drawable.ic_sending_pdf);
                        // Shows the local file's modification time as yyyy-MMM-dd HH:mm:ss, its
                        // MIME type, and its name in tvFSize. A missing file reports lastModified
                        // 0, so time zero is shown.
                        File file = new File(msg.FileLocalPath);
                        Date lastModDate = new Date(file.lastModified());
                        final String mod = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.getDefault()).format(lastModDate);
                        holder.tvMime.setText(msg.FileMime);
                        holder.tvMod.setText("MOD: " + mod);
                        holder.tvFSize.setText(file.getName());
                        holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        Toast.makeText(ctx, "Opening...", Toast.LENGTH_LONG).show();
                                        OpenPDFFileOutgoing(msg.FileLocalPath, msg.FileMime);
                                }
                        });
                } else {
                        if (msg.FileMime.contains("image")) {
                                AdjustImageLayout(holder.imgAttach, 2);
                                // LoadPhoto decodes the local image on the UI thread on every
                                // bind, and a null result clears the view. A tap opens the full
                                // image with IsLocal true.
                                Bitmap b= LoadPhoto(msg.FileLocalPath);
                                holder.imgAttach.setImageBitmap(b);
                                logger.info("Msg.FileLocalPath="+msg.FileLocalPath);
                                logger.info("Msg.Text="+msg.MsgText);
                                holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                                StartActivityFullImage(msg.FileLocalPath,true);
                                        }
                                });
                        } else {
                                // Voice clip: a tap replays it with Briker, which gets only the
                                // file name of the path resolved from the stored URI. Nothing
                                // plays when that path cannot be resolved.
                                if (msg.FileMime.contains("amr")){
                                        AdjustImageLayout(holder.imgAttach, 6);
                                        holder.imgAttach.setImageResource(R.drawable.ic_walki_in);
                                        final ViewHolder fholder=holder;
                                        holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
                                                        fholder.imgAttach.startAnimation(anim);
                                                        Toast.makeText(ctx, "Briker OUT Replay...", Toast.LENGTH_LONG).show();
                                                        logger.info("Briker.Replay. Local:" + msg.FileLocalPath);
                                                        Briker br = new Briker(ctx, "0");
                                                        Uri u = Uri.parse(msg.FileLocalPath);
                                                        if (u != null) {
                                                                String fp = MyUtils.getPath(ctx, u);
                                                                if (fp != null) {
                                                                        File f = new File(fp);
                                                                        br.PlayAudio(f.getName());
                                                                }
                                                        }
                                                }
                                        });
                                }else{
                                // Media and office files share the open action,
                                // OpenVideoFileOutgoing with the full local path. Mimes containing
                                // xls, doc or powerpoint switch to the file icon; the Office Open
                                // XML word and spreadsheet types qualify through the 'doc' inside
                                // 'officedocument'.
                                if (msg.FileMime.contains("mp4") ||
                                    msg.FileMime.contains("mpeg") ||
                                    msg.FileMime.contains("avi") ||
                                    msg.FileMime.contains("3gpp") ||
                                    msg.FileMime.contains("flac") ||
                                    msg.FileMime.contains("mp3") ||
                                    msg.FileMime.contains("excel") ||
                                    msg.FileMime.contains("msword") ||
                                    msg.FileMime.contains("powerpoint") ||
                                    msg.FileMime.contains("officedocument.spreadsheetml.sheet") ||
                                    msg.FileMime.contains("officedocument.wordprocessingml.document")) {
                                        AdjustImageLayout(holder.imgAttach, 5);
                                        holder.imgAttach.setImageResource(R.drawable.ic_video_ready);
                                        if(msg.FileMime.contains("xls")||(msg.FileMime.contains("doc"))||(msg.FileMime.contains("powerpoint"))){
                                                holder.imgAttach.setImageResource(R.drawable.ic_sending_file);
                                        }
                                        holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                        Toast.makeText(ctx, "Opening...", Toast.LENGTH_LONG).show();
                                                        OpenVideoFileOutgoing(msg.FileLocalPath, msg.FileMime);
                                                }
                                        });
                                        // Video mimes replace the icon with a frame thumbnail
                                        // carrying a play overlay, at half the screen width. If no
                                        // frame can be read, the video icon stays.
                                        if (msg.FileMime.contains("video")) {
                                                AdjustImageLayout(holder.imgAttach, 2);
                                                Bitmap thumb = BuildThumbOutgoing(msg.FileLocalPath);
                                                if (thumb != null) {
                                                        if (holder.imgAttach.getTag().equals(msg.FileLocalPath)) {
                                                                holder.imgAttach.setImageBitmap(thumb);
                                                        }
                                                }
                                        }
                                }
                        }}
                }
        }
} else {
        // Incoming rows tag the attachment with FileDownloadLink, which the video thumbnail check
        // compares against, and show no status icon.
        holder.imgAttach.setTag(msg.FileDownloadLink);
        holder.image_status.setVisibility(View.GONE);
        if (msg.IsFile.equals("YES")) {
                logger.info("m.INCOMING.FILE.mime=" + msg.FileMime);
                holder.imgAttach.setVisibility(View.VISIBLE);
                // Incoming PDF, media and office files follow one pattern. Until FileStatus is
                // STATUS_DOWNLOADED, a tap shows the progress bar and requests the file from the
                // base URL plus FileDownloadLink; after that, a tap opens FileLocalPath resolved
                // under external storage.
                if (msg.FileMime.contains("pdf")) {
                        logger.info("m.INCOMING.FILE.PDF");
                        AdjustImageLayout(holder.imgAttach, 4);
                        // Group chats download from the group-file base, private chats from the
                        // member-file base.
                        String folder;
                        if (msg.IsGroupMsg.equals("YES")) {
                                folder = imgwebaddr_groupfile;
                        } else {
                                folder = imgwebaddr_wargafile;
                        }
                        if (!msg.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                                holder.pbDownloading.setVisibility(View.GONE);
                                logger.info("m.INCOMING.FILE.PDF.Status=" + msg.FileStatus);
                                holder.imgAttach.setImageResource(R.drawable.ic_needdownload_pdf);
                                final ViewHolder fholder=holder;
                                final String sfolder = folder;
                                holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                                // The bar stays visible until a later bind hides it;
                                                // SetDownloadStatus causes that bind when it updates
                                                // the message and calls notifyDataSetChanged.
                                                fholder.pbDownloading.setVisibility(View.VISIBLE);
                                                Toast.makeText(ctx, "Downloading file...", Toast.LENGTH_LONG).show();
                                                DownloadFile(sfolder + msg.FileDownloadLink, msg.UID, msg.FileDownloadLink, msg.FileMime);
                                        }
                                });
                        } else {
                                holder.llFP.setVisibility(View.VISIBLE);
                                File file = new File(msg.FileLocalPath);
                                Date lastModDate = new Date(file.lastModified());
                                final String mod = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.getDefault()).format(lastModDate);
                                holder.tvMime.setText(msg.FileMime);
                                holder.tvMod.setText("MOD: " + mod);
                                holder.tvFSize.setText(file.getName());
                                holder.pbDownloading.setVisibility(View.GONE);
                                logger.info("m.INCOMING.FILE.PDF.Status=" + msg.FileStatus);
                                holder.imgAttach.setImageResource(R.drawable.ic_ready_pdf);
                                holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                                Toast.makeText(ctx, "Opening...", Toast.LENGTH_LONG).show();
                                                OpenPDFFile(msg.FileLocalPath, msg.FileMime);
                                        }
                                });
                        }
                } else {
                        // Incoming images are never stored through DownloadFile: the image loader
                        // fetches and caches them from the base URL plus FileDownloadLink, and a
                        // tap opens that same remote URL with IsLocal false.
                        if (msg.FileMime.contains("image")) {
                                if (msg.FileDownloadLink != null) {
                                        AdjustImageLayout(holder.imgAttach, 1);
                                        String folder;
                                        logger.info("Msg.FileDownloadLink="+msg.FileDownloadLink);
                                        if (msg.IsGroupMsg.equals("YES")) {
                                                folder = imgwebaddr_groupfile;
                                        } else {
                                                folder = imgwebaddr_wargafile;
                                        }
                                        imageLoader.displayImage(folder + msg.FileDownloadLink, holder.imgAttach, options, imageListener);
                                        final String sfolder = folder;
                                        holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                        StartActivityFullImage(sfolder + msg.FileDownloadLink,false);
                                                }
                                        });
                                }
                        } else {
                                // Incoming voice clip: streamed from the remote file URL through
                                // BrikerStream on every tap.
                                if (msg.FileMime.contains("amr")){
                                        AdjustImageLayout(holder.imgAttach, 6);
                                        holder.imgAttach.setImageResource(R.drawable.ic_walki_in);
                                        final ViewHolder fholder=holder;
                                        holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.fadein);
                                                        fholder.imgAttach.startAnimation(anim);
                                                        Toast.makeText(ctx, "Briker IN Replay...", Toast.LENGTH_LONG).show();
                                                        String folder;
                                                        if (msg.IsGroupMsg.equals("YES")) {
                                                                folder = imgwebaddr_groupfile;
                                                        } else {
                                                                folder = imgwebaddr_wargafile;
                                                        }
                                                        logger.info("Briker.Replay. BrikerStreaming:" + msg.FileDownloadLink);
                                                        String fnam=folder + msg.FileDownloadLink;
                                                        BrikerStream brs=new BrikerStream(ctx,fnam);
                                                        brs.ThreadPlayWTDontWait();
                                                }
                                        });
                                }else{
                                // Incoming audio and video: after download, video mimes try a
                                // thumbnail from BuildThumb, which reads FileLocalPath under
                                // external storage. Audio, or a video whose frame cannot be read,
                                // shows the ready icon.
                                if (msg.FileMime.contains("mp4") ||
                                    msg.FileMime.contains("mpeg") ||
                                    msg.FileMime.contains("avi") ||
                                    msg.FileMime.contains("3gpp") ||
                                    msg.FileMime.contains("flac") ||
                                    msg.FileMime.contains("mp3")){
                                        AdjustImageLayout(holder.imgAttach, 5);
                                        String folder;
                                        if (msg.IsGroupMsg.equals("YES")) {
                                                folder = imgwebaddr_groupfile;
                                        } else {
                                                folder = imgwebaddr_wargafile;
                                        }
                                        if (!msg.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                                                holder.imgAttach.setImageResource(R.drawable.ic_video_needdownload);
                                                final ViewHolder fholder=holder;
                                                final String sfolder = folder;
                                                holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                                fholder.pbDownloading.setVisibility(View.VISIBLE);
                                                                Toast.makeText(ctx, "Downloading file...", Toast.LENGTH_LONG).show();
                                                                DownloadFile(sfolder + msg.FileDownloadLink, msg.UID, msg.FileDownloadLink, msg.FileMime);
                                                        }
                                                });
                                        } else {
                                                holder.pbDownloading.setVisibility(View.GONE);
                                                logger.info("m.INCOMING.FILE.Video.Status=" + msg.FileStatus);
                                                holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                                Toast.makeText(ctx, "Opening...", Toast.LENGTH_LONG).show();
                                                                OpenVideoFile(msg.FileLocalPath, msg.FileMime);
                                                        }
                                                });
                                                if (msg.FileMime.contains("video")) {
                                                        AdjustImageLayout(holder.imgAttach, 2);
                                                        Bitmap thumb = BuildThumb(msg.FileLocalPath);
                                                        if ((thumb != null) && (holder.imgAttach.getTag().equals(msg.FileDownloadLink))) {
                                                                logger.info("m.INCOMING.FILE.Video.SET.THUMB.");
                                                                holder.imgAttach.setImageBitmap(thumb);
                                                        } else {
                                                                logger.info("m.INCOMING.FILE.Video.SET.ic_video_ready.");
                                                                holder.imgAttach.setImageResource(R.drawable.ic_video_ready);
                                                        }
                                                } else {
                                                        logger.info("m.INCOMING.FILE.NOT.Video.SET.ic_video_ready.");
                                                        holder.imgAttach.setImageResource(R.drawable.ic_video_ready);
                                                }
                                        }
                                }else{
                                // Incoming office files open through OpenPDFFile, which passes the
                                // message's own MIME type, so any viewer registered for that type
                                // can take it.
                                if (msg.FileMime.contains("excel") ||
                                    msg.FileMime.contains("msword") ||
                                    msg.FileMime.contains("officedocument.spreadsheetml.sheet") ||
                                    msg.FileMime.contains("powerpoint") ||
                                    msg.FileMime.contains("officedocument.wordprocessingml.document")) {
                                        AdjustImageLayout(holder.imgAttach, 5);
                                        String folder;
                                        if (msg.IsGroupMsg.equals("YES")) {
                                                folder = imgwebaddr_groupfile;
                                        } else {
                                                folder = imgwebaddr_wargafile;
                                        }
                                        if (!msg.FileStatus.equals(MessageDetails.STATUS_DOWNLOADED)) {
                                                holder.imgAttach.setImageResource(R.drawable.ic_needdownload_file);
                                                final ViewHolder fholder = holder;
                                                final String sfolder = folder;
                                                holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                                fholder.pbDownloading.setVisibility(View.VISIBLE);
                                                                Toast.makeText(ctx, "Downloading file...", Toast.LENGTH_LONG).show();
                                                                DownloadFile(sfolder + msg.FileDownloadLink, msg.UID, msg.FileDownloadLink, msg.FileMime);
                                                        }
                                                });
                                        } else {
                                                holder.pbDownloading.setVisibility(View.GONE);
                                                logger.info("m.INCOMING.FILE.Status=" + msg.FileStatus);
                                                holder.imgAttach.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                                Toast.makeText(ctx, "Opening...", Toast.LENGTH_LONG).show();
                                                                OpenPDFFile(msg.FileLocalPath, msg.FileMime);
                                                        }
                                                });
                                                holder.imgAttach.setImageResource(R.drawable.ic_ready_file);
                                        }
                                }
                        }}}
                }
        }
}

// Cleared first so a recycled row does not keep another message's approval tap.
holder.lyt_parent.setOnClickListener(null);
if (msg.WFrom != null) {
        // A sender waiting for group approval gets a hint appended to the name. Tapping the row
        // offers AcceptGroupJoin only when the local database says this user is an admin of the
        // group, so group must be set for such messages.
        if (msg.WFrom.Status.equals(Constant.WAIT_GROUP_APPROVAL)) {
                String txs = msg.WFrom.Name + ctx.getString(R.string.gf_clickheretoapprove);
                holder.tvFromName.setText(txs);
                holder.lyt_parent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                                Dbase dbase = new Dbase(ctx);
                                if (dbase.IsMySelfAdminForThisGroup(group.GroupId)) {
                                        AcceptGroupJoin(msg, msg.WFrom, position);
                                }
                        }
                });
        }
}

// Feed notices replace the styled body with a link span over everything before the last line
// break; LinkMovementMethod is what lets the span receive taps.
if (msg.MsgText.contains("About Feed Titled :")) {
        holder.message.setMovementMethod(LinkMovementMethod.getInstance());
        holder.message.setText(setClickablePart(msg.MsgText), TextView.BufferType.SPANNABLE);
}

//DO IF OUTGOING
if (msg.IsOutgoing.equals("YES")) {
        // Outgoing bubbles use the own-side avatar, right alignment with 100 px left padding, and
        // the colorPrimary4 card.
        holder.imgHead.setVisibility(View.GONE);
        holder.imgHeadMine.setVisibility(View.VISIBLE);
        holder.lyt_parent.setPadding(100, 3, 15, 3);
        holder.lyt_parent.setGravity(Gravity.RIGHT);
        holder.lyt_thread.setCardBackgroundColor(ContextCompat.getColor(ctx, R.color.colorPrimary4));

        // Only the last row animates, once per position: it is hidden now and slid in after 250
        // ms. When a message is appended, the new last position differs from lastAnimPos, so the
        // animation plays once, and redraws of the same row do not repeat it.
        if (position == getCount() - 1) {
                if (lastAnimPos>=0){
                        if (lastAnimPos!=position) {
                                holder.lyt_thread.setVisibility(View.INVISIBLE);
                                lastAnimPos = position;
                                final ViewHolder fholder=holder;
                                Runnable r = new Runnable() {
                                        public void run() {
                                                fholder.lyt_thread.setVisibility(View.VISIBLE);
                                                Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.slide_in_bottom_chat);
                                                fholder.lyt_thread.startAnimation(anim);
                                        }
                                };
                                handler.postDelayed(r, 250);
                        }
                }
        }
} else {
        holder.imgHead.setVisibility(View.VISIBLE);
        holder.imgHeadMine.setVisibility(View.GONE);
        if (position == getCount() - 1) {
                if (lastAnimPos>=0){
                        if (lastAnimPos!=position) {
                                // Incoming last rows get the same delayed entrance, with a shake,
                                // but only in private chats.
                                if(msg.IsGroupMsg.equals("NO")) {
                                        holder.lyt_thread.setVisibility(View.INVISIBLE);
                                        lastAnimPos = position;
                                        final ViewHolder fholder = holder;
                                        Runnable r = new Runnable() {
                                                public void run() {
                                                        fholder.lyt_thread.setVisibility(View.VISIBLE);
                                                        Animation anim = AnimationUtils.loadAnimation(ctx, R.anim.shake);
                                                        fholder.lyt_thread.startAnimation(anim);
                                                }
                                        };
                                        handler.postDelayed(r, 250);
                                }
                        }
                }
        }

        // Incoming bubbles are left-aligned with 100 px right padding and a white card.
        holder.lyt_parent.setPadding(15, 3, 100, 3);
        holder.lyt_parent.setGravity(Gravity.LEFT);
        holder.lyt_thread.setCardBackgroundColor(Color.parseColor("#FFFFFF"));
}

// Replaced on every bind so the listener captures this row's message and position. Returning true
// consumes the long press even when no listener is set.
holder.lyt_parent.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
                if(mOnLongItemClickListener != null) {
                        v.setBackgroundColor(ContextCompat.getColor(ctx, R.color.colorAccent));
                        mOnLongItemClickListener.onLongItemClick(v, msg, position);
                }
                return true;
        }
});

// Clears any colorAccent highlight a long press left on this recycled row view.
holder.lyt_parent.setBackgroundColor(0);

// Tapping the quote scrolls the chat to the first message whose UID equals PrevMsgUID. UIDs of 5
// characters or fewer are ignored, and nothing happens when no message matches.
holder.llPrevious.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
                logger.info("llPrevious.Clicked.PrevUId="+msg.PrevMsgUID);
                if ((msg.PrevMsgUID!=null)&&(msg.PrevMsgUID.length()>5)){
                        logger.info("going to scroll");
                        for (int i=0;i<getCount();i++){
                                MessageDetails a=getItem(i);
                                if (a.UID.equals(msg.PrevMsgUID)){
                                        logger.info("Scrolling...FOUND.");
                                        Chatter.ScrollToPos(i);
                                        break;
                                }
                        }
                }
        }
});

// Static map rows: the body becomes the my-location label and the map URL loads in the WebView.
// The button reads the text between the first '=' and the first '&' and splits it on the comma.
// For '...staticmap?center=1.5,103.8&zoom=15' that gives lat 1.5 and lon 103.8. If the first
// parameter is not lat,lon, substring or the array index throws.
if (isStaticMapUrl(msg.MsgText)){
        holder.flWebMap.setVisibility(View.VISIBLE);
        String t=ctx.getString(R.string.acd_myloc)+"\n";
        holder.message.setText(t);
        holder.web.loadUrl(msg.MsgText);
        holder.butShowMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        String s = msg.MsgText;
                        int j = s.indexOf("&");
                        int l = s.indexOf("=");
                        String s2 = s.substring(l+1, j);
                        logger.info("MAP.LatLon='" + s2 + "'");
                        String[] s3 = s2.split(",");
                        String lat = s3[0];
                        String lon = s3[1];
                        LaunchGoogleMap(lat, lon);
                }
        });
}else{
        holder.flWebMap.setVisibility(View.GONE);
}

String f="www.";
String h="http";
if ((msg.MsgText.toLowerCase().contains(f))||(msg.MsgText.toLowerCase().contains(h))){
        Previewer px=IsPreviewExist(msg);
        if (px==null) {
                // Texts under 30 characters are padded with spaces in the message object itself,
                // so the change stays in mMessages and shows in the body on later binds.
                if (msg.MsgText.length()<30){
                        msg.MsgText=msg.MsgText+"                                                              ";
                }
                logger.info("Preview ADDED.");
                Previewer pv = new Previewer();
                pv.text = msg.MsgText;
                pv.uid = msg.UID;
                pv.llv = holder.dropPreview;
                // The tag holds the UID so the crawl callback can tell whether this layout still
                // belongs to the same message.
                holder.dropPreview.setTag(msg.UID);
                holder.dropPreview.removeAllViews();
                pv.tc = new TextCrawler();
                listpreview.add(pv);
                PreviewGo(pv);
        }else{
                // Until the crawl finishes, the cached title, description and URL are null and
                // imgurl is EMPTY, so the card shows empty text and no image.
                holder.dropPreview.setVisibility(View.VISIBLE);
                holder.dropPreview.setTag(msg.UID);
                holder.dropPreview.removeAllViews();
                LayoutInflater mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view= mLayoutInflater.inflate(R.layout.preview_content , null);
                LinearLayout info_wrap = view.findViewById( R.id.info_wrap );
                LinearLayout title_wrap = info_wrap.findViewById( R.id.title_wrap );
                TextView title = title_wrap.findViewById( R.id.title );
                TextView desc = view.findViewById( R.id.description );
                TextView url = view.findViewById( R.id.url );
                ImageView image = view.findViewById( R.id.image_post_set );
                title.setText(px.title);
                desc.setText(px.desc);
                url.setText(px.canon);
                holder.dropPreview.addView(view);
                // EMPTY is the no-image marker set by Previewer and by the crawl callback.
                if ((px.imgurl!=null)&&(!px.imgurl.equals("EMPTY"))){
                        image.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(px.imgurl, image, options, imageListener);
                }else{
                        image.setVisibility(View.GONE);
                }
        }
}else{
        holder.dropPreview.setVisibility(View.GONE);
}

// XGroup marks runs of consecutive messages. "CHILD" hides the avatar but keeps its space and
// drops the top margin. "TAIL" adds a 10 px bottom margin. Any other value starts a run with a
// visible avatar and a 10 px top margin. Outgoing rows get an extra 50 px left margin. This block
// overrides the sender header and separator visibility set earlier; only a call line's header is
// shown again after it.
if ((msg.XGroup!=null)&&(msg.IsOutgoing.equals("NO"))){
        if (msg.XGroup.GroupIceIdentity.equals("CHILD")) {
                holder.imgHead.setVisibility(View.INVISIBLE);
                holder.viewSepar.setVisibility(View.GONE);
                setMargins(holder.lyt_thread, 0, 0, 5, 0);
                holder.llFrom.setVisibility(View.GONE);
        }else if (msg.XGroup.GroupIceIdentity.equals("TAIL")) {
                holder.imgHead.setVisibility(View.INVISIBLE);
                holder.viewSepar.setVisibility(View.VISIBLE);
                setMargins(holder.lyt_thread, 0, 0, 5, 10);
                holder.llFrom.setVisibility(View.GONE);
        } else {
                if (group!=null) {
                        holder.llFrom.setVisibility(View.VISIBLE);
                        holder.viewSepar.setVisibility(View.VISIBLE);
                }else{
                        holder.llFrom.setVisibility(View.GONE);
                        holder.viewSepar.setVisibility(View.GONE);
                }
                holder.imgHead.setVisibility(View.VISIBLE);
                setMargins(holder.lyt_thread, 0, 10, 5, 0);
        }
}else if((msg.XGroup!=null)&&(msg.IsOutgoing.equals("YES"))){
        if (msg.XGroup.GroupIceIdentity.equals("CHILD")) {
                holder.imgHeadMine.setVisibility(View.INVISIBLE);
                holder.viewSepar.setVisibility(View.GONE);
                setMargins(holder.lyt_thread, 50, 0, 5, 0);
                holder.llFrom.setVisibility(View.GONE);
        }else if (msg.XGroup.GroupIceIdentity.equals("TAIL")) {
                holder.imgHeadMine.setVisibility(View.INVISIBLE);
                holder.viewSepar.setVisibility(View.GONE);
                setMargins(holder.lyt_thread, 50, 0, 5, 10);
                holder.llFrom.setVisibility(View.GONE);
        } else {
                if (group!=null) {
                        holder.llFrom.setVisibility(View.VISIBLE);
                        holder.viewSepar.setVisibility(View.VISIBLE);
                }else{
                        holder.llFrom.setVisibility(View.GONE);
                        holder.viewSepar.setVisibility(View.GONE);
                }
                holder.imgHeadMine.setVisibility(View.VISIBLE);
                setMargins(holder.lyt_thread, 50, 10, 5, 0);
        }
}
else{
        // Without XGroup each row is its own run, with 10 px top and bottom margins; outgoing rows
        // keep the extra 50 px left margin.
        if (msg.IsOutgoing.equals("YES")) {
                holder.imgHeadMine.setVisibility(View.VISIBLE);
                holder.imgHead.setVisibility(View.GONE);
                setMargins(holder.lyt_thread, 50,10,5,10);
        }else{
                holder.imgHeadMine.setVisibility(View.GONE);
                holder.imgHead.setVisibility(View.VISIBLE);
                setMargins(holder.lyt_thread, 0,10,5,10);
        }
        if (group!=null) {
                holder.llFrom.setVisibility(View.VISIBLE);
                holder.viewSepar.setVisibility(View.VISIBLE);
        }else{
                holder.llFrom.setVisibility(View.GONE);
                holder.viewSepar.setVisibility(View.GONE);
        }
}
// A call line's text stands in the sender header (its body is hidden), so the header stays.
if (holder.message.getVisibility() == View.GONE) holder.llFrom.setVisibility(View.VISIBLE);

return convertView;
}

/**
 * Changes margins only when the view's layout params support them; with other params the call does
 * nothing. Values are raw pixels, not dp.
 */
private void setMargins(View v, int l, int t, int r, int b) {
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                p.setMargins(l, t, r, b);
                v.requestLayout();
        }
}

/**
 * Linear search of listpreview by UID; returns the first matching entry, or null.
 */
Previewer IsPreviewExist(MessageDetails m){
        if (listpreview.size()>0){
                for (int i=0;i<listpreview.size();i++){
                        if (listpreview.get(i).uid.equals(m.UID)){
                                return listpreview.get(i);
                        }
                }
        }
        return null;
}

    /**
     * True only for http, not https, URLs on maps.google.com with exactly the path
     * /maps/api/staticmap; the query is not checked here. A null text gives false.
     */
    private boolean isStaticMapUrl(String s){
            if (s == null) return false;
            Uri u = Uri.parse(s);
            return "http".equalsIgnoreCase(u.getScheme())
                    && "maps.google.com".equalsIgnoreCase(u.getHost())
                    && "/maps/api/staticmap".equals(u.getPath());
    }

    /**
     * Opens a location query for lat,lng. When the Maps app is installed, the intent is pinned to
     * it; otherwise Android resolves the view intent. NEW_TASK lets the start work from a
     * non-Activity context.
     */
    private void LaunchGoogleMap(String lat, String lng){
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                       Uri.parse("http://maps.google.com/maps?q=loc:"
                                                 + lat + "," + lng));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (isPackageInstalled("com.google.android.apps.maps")){
                intent.setClassName("com.google.android.apps.maps",
                                    "com.google.android.maps.MapsActivity");
            intent.setPackage("com.google.android.apps.maps");}
            ctx.startActivity(intent);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that is
     * read as false.
     */
    private boolean isPackageInstalled(String nam){
            PackageManager pm = ctx.getPackageManager();
            try {
                    pm.getPackageInfo(nam, 0);
                    return true;
            } catch (PackageManager.NameNotFoundException e) {
                    return false;
            }
    }

/**
 * Formats a byte count with one decimal: si uses powers of 1000 with k, M and so on; otherwise
 * powers of 1024 with Ki, Mi. Example: 1536 bytes with si false gives exp = floor(ln 1536 / ln
 * 1024) = 1, prefix Ki, and 1536/1024 = 1.5, so '1.5 KiB'. Counts below the unit print as plain
 * bytes, such as '999 B'.
 */
private String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
}

/**
 * Makes everything before the last newline tappable; text without a newline gets no span. A tap
 * takes the first non-empty line as a feed id: for 'abc\nAbout Feed Titled : News' the span covers
 * 'abc' and a tap looks up feed 'abc'.
 */
private  SpannableStringBuilder setClickablePart(final String str) {
SpannableStringBuilder ssBuilder = new SpannableStringBuilder(str);
int index = str.lastIndexOf("\n");

ClickableSpan myClickableSpan = new ClickableSpan() {
@Override
public void onClick(View textView) {
        StringTokenizer st = new StringTokenizer(str, "\n");
        String s = st.nextToken();
        if (s != null) {
                GotoFeed(s);
        }
}
};

if (index >= 0) {
        ssBuilder.setSpan(myClickableSpan, 0, index, 0);
}
return ssBuilder;
}

/**
 * Builds a thumbnail for a received video stored under external storage at the given relative
 * path: a MINI_KIND frame with the play icon drawn over it at alpha 150 of 255. Returns null when
 * no frame can be read.
 */
private Bitmap BuildThumb(String videofile){
        logger.info("BuildThumb.for="+videofile);
        String folder =  Environment.getExternalStorageDirectory() + "/" + videofile;
        File file = new File(folder);
        String filePath = file.getAbsolutePath();
        Bitmap imagePlay = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_video_play);
        Bitmap immutableThumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (immutableThumb!=null){
                Paint myPaint = new Paint();
                myPaint.setAlpha(150); //a number between 0 and 255.
                Bitmap b = Bitmap.createBitmap(immutableThumb.getWidth(), immutableThumb.getHeight(), immutableThumb.getConfig());
                Canvas drawCanvas = new Canvas(b);
                drawCanvas.drawBitmap(immutableThumb, 0,  0, null);
                // The icon's top-left sits 32 px up and left of the frame centre, which centres a
                // 64 px icon. Example: a 512×384 frame puts it at (224, 160).
                drawCanvas.drawBitmap(imagePlay,  (immutableThumb.getWidth()/2)-32, (immutableThumb.getHeight()/2)-32, myPaint);
                logger.info("BuildThumb.OK.");
                return b;
        }else{
                logger.info("BuildThumb.NULL.");
                return null;
        }
}

/**
 * Same as BuildThumb, but takes a full path, as stored for files sent from this device.
 */
private Bitmap BuildThumbOutgoing(String fullpathfile){
        logger.info("BuildThumbOutgoing.for="+fullpathfile);
        String filePath = fullpathfile;
        Bitmap imagePlay = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_video_play);
        Bitmap immutableThumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
        if (immutableThumb!=null){
                Paint myPaint = new Paint();
                myPaint.setAlpha(150); //a number between 0 and 255.
                Bitmap b = Bitmap.createBitmap(immutableThumb.getWidth(), immutableThumb.getHeight(), immutableThumb.getConfig());
                Canvas drawCanvas = new Canvas(b);
                drawCanvas.drawBitmap(immutableThumb, 0,  0, null);
                drawCanvas.drawBitmap(imagePlay,  (immutableThumb.getWidth()/2)-32, (immutableThumb.getHeight()/2)-32, myPaint);
                logger.info("BuildThumbOutgoing.OK.");
                return b;
        }else{
                logger.info("BuildThumbOutgoing.NULL.");
                return null;
        }
}

/**
 * Draws b onto a new bitmap of the same size and config, then the PDF icon at (10, 150) with alpha
 * 190, leaving b unchanged. An image 150 px tall or less shows none of the icon.
 */
private Bitmap BmpPdfAddIcon(Bitmap b){
        Bitmap bmOverlay = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
        Bitmap imagePlay = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_pdf);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(b, 0, 0, null);
        Paint myPaint = new Paint();
        myPaint.setAlpha(190); //a number between 0 and 255.
        canvas.drawBitmap(imagePlay,  10, 150, myPaint);
        return bmOverlay;
}

/**
 * Looks the feed up locally by id and shows its title and text in a dialog, or a Not Found notice.
 */
private void GotoFeed(String fid){
        Dbase dbase=new Dbase(ctx);
        Feed f=dbase.GetFeedById(fid);
        if (f!=null){
                AlertBox(f.FeedTitle,f.FeedText);
        }else{
                AlertBox("Feed Info","Not Found");
        }
}

/**
 * One-button dismissible dialog built on ctx, which therefore has to be an Activity.
 */
private void AlertBox( String title, String message ){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable( true );
        alertDialog.setPositiveButton("OK",
                                      new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                      dialog.cancel();
                                              }
                                      });
        AlertDialog alert = alertDialog.create();
        alert.show();
}

/**
 * Yes asks the chat screen's service to join w to the group, shows progress, and records w and the
 * row position for UpdateMsgApproved; it does nothing without a chat screen or group. No only
 * rewrites curr.MsgText in memory; nothing here saves it or redraws, so it shows on the next bind.
 */
private void AcceptGroupJoin(final MessageDetails curr, final Warga w,final int position){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx, R.style.AppCompatAlertDialogStyle);
        alertDialog.setTitle("Accept Join Group");
        alertDialog.setMessage("Sure to accept this user to join the group ?");
        alertDialog.setCancelable( true );
        logger.info("AcceptGroupJoin.w.FCMID="+w.FCMID);
        alertDialog.setPositiveButton("Yes",
                                      new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                      dialog.cancel();
                                                      if (Chatter!=null) {
                                                              if (group!=null) {
                                                                      Chatter.ProgressShow();
                                                                      Chatter.MyService.SvcJoinGroupByWarga(Constant.RECEIVER_ACTIVITYID_CHATTING, group, w);
                                                                      Chatter.currWarga=w;
                                                                      CurrMsgPos=position;
                                                              }
                                                      }
                                              }
                                      });

        alertDialog.setNegativeButton("No",
                                      new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                      dialog.cancel();
                                                      curr.MsgText=w.Name+" REJECTED to join group";
                                              }
                                      });

        AlertDialog alert = alertDialog.create();
        alert.show();
}

/**
 * Opens ActivityShowFullImage with the path or URL in Data, IsLocal telling which one it is, and
 * FORCE_ROTATE off.
 */
private void StartActivityFullImage(String fullpath,boolean islocal) {
        Intent i = new Intent(ctx, ActivityShowFullImage.class);
        i.putExtra("Data", fullpath);
        i.putExtra("IsLocal", islocal);
        i.putExtra("FORCE_ROTATE", false);
        ctx.startActivity(i);
}

/**
 * NOTHING marks a message with no local image and gives null. Otherwise the string is parsed as a
 * URI and decoded with its orientation corrected; a read error is printed and also gives null.
 */
private Bitmap LoadPhoto(String imgpath){
        if (!imgpath.equals("NOTHING")) {
                Uri u = Uri.parse(imgpath);
                Bitmap bit= null;
                try {
                        bit = MyUtils.GetCorrectlyOrientedImage(ctx.getApplicationContext(),u,"URI");
                        if (bit!=null){
                                return bit;
                        } else{
                                return null;
                        }
                } catch (IOException e) {
                        e.printStackTrace();
                }
        }
        return null;
}

/**
 * Changes the list without notifyDataSetChanged; the caller must notify, unlike with AddItem.
 */
public void remove(int position) {
        mMessages.remove(position);
}

/**
 * Appends without redrawing; the caller must call notifyDataSetChanged.
 */
public void add(MessageDetails r) {
        mMessages.add(r);
}

/**
 * Updates the status of the first message with this UID and redraws; an unknown UID changes
 * nothing.
 */
public void SetStatus(String muid,String status) {
for (int x=0;x<mMessages.size();x++){
MessageDetails ms = mMessages.get(x);
if (ms.UID.equals(muid)){
ms.MsgStatus=status;
notifyDataSetChanged();
break;
}
}
}

/**
 * Records the download result on the first message with this UID and redraws, which also hides its
 * progress bar. When found, element 0 is then replaced by a copy made by CopyMessageDetails and
 * the list redraws again, so listeners bound earlier to row 0 still hold the old object.
 */
public void SetDownloadStatus(String muid,String filestatus,String filelocalpath) {
logger.info("SetDownloadStatus.forUID="+muid);
boolean found=false;
for (int x=0;x<mMessages.size();x++){
        MessageDetails ms = mMessages.get(x);
        if (ms.UID.equals(muid)){
                ms.FileStatus=filestatus;
                ms.FileLocalPath=filelocalpath;
                found=true;
                logger.info("SetDownloadStatus.FOUND.");
                notifyDataSetChanged();
                break;
        }
}

if ((mMessages.size()>0)&&(found==true)){
        MessageDetails m=mMessages.get(0);
        MessageDetails mx=new MessageDetails();
        mx.CopyMessageDetails(m);
        mMessages.remove(0);
        mMessages.add(0,mx);
        notifyDataSetChanged();
}else{
logger.info("SetDownloadStatus.NOT FOUND.");
}
}

/**
 * Returns stime unchanged when full dates are configured. Otherwise it parses yyyy-MM-dd HH:mm:ss
 * and buckets the age by integer division: under 1 min 'just now', under 2 'a minute ago', under
 * 50 'N mins ago', under 90 'an hour ago', under 24 h 'N hrs ago', under 48 h 'yesterday', else 'N
 * days ago'. Example: 5 h 40 min gives '5 hrs ago'; 73 h gives '3 days ago'.
 */
private String getTimeAgo(final String stime){
        if (mcfg.IsChatDTFull()){
                return stime;
        }

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long time=0;
        try {
                Date date = inputFormat.parse(stime);
                time=date.getTime();
        } catch (ParseException e) {
                logger.info("getTimeAgo.error="+e.toString());
                e.printStackTrace();
        }

        // Millisecond values at or above 10^13 are shown raw; times later than now also read 'just
        // now'.
        if (time<10000000000000L) {
                final long now = System.currentTimeMillis();
                if (time == 0) {
                        return "just now";
                } else if (time <= now && time > 0) {
                        final long diff = now - time;
                        if (diff < MINUTE_MILLIS) {
                                return "just now";
                        } else if (diff < 2 * MINUTE_MILLIS) {
                                return "a minute ago";
                        } else if (diff < 50 * MINUTE_MILLIS) {
                                return diff / MINUTE_MILLIS + " mins ago";
                        } else if (diff < 90 * MINUTE_MILLIS) {
                                return "an hour ago";
                        } else if (diff < 24 * HOUR_MILLIS) {
                                return diff / HOUR_MILLIS + " hrs ago";
                        } else if (diff < 48 * HOUR_MILLIS) {
                                return "yesterday";
                        } else {
                                return diff / DAY_MILLIS + " days ago";
                        }
                } else {
                        return "just now";
                }
        }else{
                return stime;
        }
}

/**
 * Sets the view to a square dwidth / idiv pixels wide and records the side in imgwidth. Integer
 * division: 1080 / 6 = 180.
 */
private void AdjustImageLayout(final ImageView iview,final int idiv){

imgwidth = dwidth/idiv;
logger.info("AdjustImageLayout.div="+idiv+",width now="+imgwidth);
iview.getLayoutParams().height = imgwidth;
iview.getLayoutParams().width = imgwidth;
iview.requestLayout();
}

/**
 * Passes the full URL, message UID, link and MIME to the chat screen's service as a
 * REQUEST_DOWNLOAD; without a chat screen, only a toast is shown.
 */
private void DownloadFile(String sFile,String sUid, String sDownloadLink,String mime){
if (Chatter!=null){Chatter.MyService.DownloadFile(sFile,sUid,sDownloadLink, Constant.REQUEST_DOWNLOAD,mime);
}else{
Toast.makeText(ctx,"Try again later",Toast.LENGTH_LONG).show();
}
}

private void OpenVideoFile(String sfile, String mime){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+sfile);
                File filex= new File(file.getAbsolutePath());
                if (!filex.exists()){
                        logger.info("OpenVideoFile().N.NOT EXIST="+filex.getAbsolutePath());
                        AlertBox("Open File Failed","Try open it from your Explorer App");
                        return;
                }else{
                        logger.info("OpenVideoFile().N.EXIST="+filex.getAbsolutePath());
                }

                logger.info("OpenVideoFile().N.ABOVE=" + filex.getName());
                // The authority must match this app's declared FileProvider, and Chatter must be
                // set; the read grant lets the viewer open the content URI.
                Uri photoURI = FileProvider.getUriForFile(Chatter, "zenvavia.com.wargakita1.provider", filex);
                Intent target = new Intent(Intent.ACTION_VIEW);
                logger.info("OpenVideoFile().uri="+photoURI.toString());
                target.setDataAndType(photoURI, "video/*");
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // On N and above the intent is started straight from the chat screen, without a
                // chooser.
                Chatter.startActivity(target);
        } else {

        logger.info("OpenVideoFile().spath=" + sfile);
        File file = new File(Environment.getExternalStorageDirectory() + "/" + sfile);
        logger.info("OpenVideoFile().file="+file.getAbsolutePath());
        if (!file.exists()) {
                logger.info("OpenVideoFile().N.NOT EXIST="+file.getAbsolutePath());
                AlertBox("Open File Failed","Try open it from your Explorer App");
                return;
        }else{
                logger.info("OpenVideoFile().N.EXIST="+file.getAbsolutePath());
        }

        // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser lets the user pick a viewer; a missing handler turns into a toast instead of
        // a crash.
        Intent j = Intent.createChooser(intent, "Open File");
        try {
                ctx.startActivity(j);
        } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
        }
}}

/**
 * Same as OpenVideoFile, but for files sent from this device, whose spath is already a full path
 * in both branches.
 */
private void OpenVideoFileOutgoing(String spath, String mime){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file=new File(spath);
                File filex= new File(file.getAbsolutePath());
                if (!filex.exists()){
                        logger.info("OpenVideoFile().N.NOT EXIST="+filex.getAbsolutePath());
                        AlertBox("Open File Failed","Try open it from your Explorer App");
                        return;
                }else{
                        logger.info("OpenVideoFile().N.EXIST="+filex.getAbsolutePath());
                }

                logger.info("OpenVideoFile().N.ABOVE=" + filex.getName());
                Uri photoURI = FileProvider.getUriForFile(Chatter, "zenvavia.com.wargakita1.provider", filex);
                Intent target = new Intent(Intent.ACTION_VIEW);
                logger.info("OpenVideoFile().uri="+photoURI.toString());
                target.setDataAndType(photoURI, "video/*");
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Chatter.startActivity(target);
        }else{
        logger.info("OpenVideoFile().spath=" + spath);
        // This branch uses spath as given, a full path, just as the N branch above does.
        File file = new File(spath);
        if (!file.exists()) {
                logger.info("OpenVideoFile().N.NOT EXIST="+file.getAbsolutePath());
                AlertBox("Open File Failed","Try open it from your Explorer App");
                return;
        }else{
                logger.info("OpenVideoFile().N.EXIST="+file.getAbsolutePath());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "video/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent j = Intent.createChooser(intent, "Open File");
        try {
                ctx.startActivity(j);
        } catch (ActivityNotFoundException e) {
                Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
        }
}}

private void OpenPDFFile(String sfile, String mime){
logger.info("OpenPDFFile().spath="+ sfile);
if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+sfile);
        File filex= new File(file.getAbsolutePath());
        if (!filex.exists()){
                logger.info("OpenPDFFile().N.NOT EXIST="+filex.getAbsolutePath());
                AlertBox("Open File Failed","Try open it from your Explorer App");
                return;
        }else{
                logger.info("OpenPDFFile().N.EXIST="+filex.getAbsolutePath());
        }

        logger.info("OpenPDFFile().N.ABOVE=" + filex.getName());
        Uri photoURI = FileProvider.getUriForFile(Chatter, "zenvavia.com.wargakita1.provider", filex);
        Intent target = new Intent(Intent.ACTION_VIEW);
        logger.info("OpenPDFFile().uri="+photoURI.toString());
        target.setDataAndType(photoURI, mime);
        target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Chatter.startActivity(target);
}else{
File file = new File(Environment.getExternalStorageDirectory() + "/" + sfile);
if (!file.exists()) {
        logger.info("OpenPDFFile().NOT EXIST="+file.getAbsolutePath());
        AlertBox("Open File Failed","Try open it from your Explorer App");
        return;
}else{
logger.info("OpenPDFFile().EXIST="+file.getAbsolutePath());
}
Intent intent = new Intent(Intent.ACTION_VIEW);

intent.setDataAndType(Uri.fromFile(file), mime);
intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

Intent j = Intent.createChooser(intent, "Open File");
try {
        ctx.startActivity(j);
} catch (ActivityNotFoundException e) {
        Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
}
}}

/**
 * Opens a sent PDF; sfile is resolved under external storage in both branches, just as in
 * OpenPDFFile.
 */
private void OpenPDFFileOutgoing(String sfile, String mime){
        logger.info("OpenPDFFile().spath=" + sfile);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                File file=new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+sfile);
                File filex= new File(file.getAbsolutePath());
                if (!filex.exists()){
                        logger.info("OpenPDFFile().N.NOT EXIST="+filex.getAbsolutePath());
                        AlertBox("Open File Failed","Try open it from your Explorer App");
                        return;
                }else{
                        logger.info("OpenPDFFile().N.EXIST="+filex.getAbsolutePath());
                }

                logger.info("OpenPDFFile().N.ABOVE=" + filex.getName());
                Uri photoURI = FileProvider.getUriForFile(Chatter, "zenvavia.com.wargakita1.provider", filex);
                Intent target = new Intent(Intent.ACTION_VIEW);
                logger.info("OpenPDFFile().uri="+photoURI.toString());
                target.setDataAndType(photoURI, mime);
                target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                target.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                Chatter.startActivity(target);
        }else{
                File file = new File(Environment.getExternalStorageDirectory() + "/" + sfile);
                if (!file.exists()) {
                        logger.info("OpenPDFFile().NOT EXIST="+file.getAbsolutePath());
                        AlertBox("Open File Failed","Try open it from your Explorer App");
                        return;
                }else{
                        logger.info("OpenPDFFile().EXIST="+file.getAbsolutePath());
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setDataAndType(Uri.fromFile(file), mime);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent j = Intent.createChooser(intent, "Open File");
                try {
                        ctx.startActivity(j);
                } catch (ActivityNotFoundException e) {
                        Toast.makeText(ctx, "No Application to handle the file", Toast.LENGTH_LONG).show();
                }
        }}

/**
 * Reloads all messages of group g from the local database. clear() empties the list object
 * currently held, which on first use is the one given to the constructor, before the field points
 * at the new list.
 */
public void RefreshDataGroup(TGroup g){
        logger.info("RefreshDataGroup()...");
        mMessages.clear();
        Dbase dbase=new Dbase(ctx);
        mMessages=dbase.GetListChatMsgByGroupId(g.GroupId);
        notifyDataSetChanged();
}

/**
 * Same as RefreshDataGroup, for a private chat keyed by the partner's email.
 */
public void RefreshDataPrivate(Warga w){
    logger.info("RefreshDataPrivate()...email="+w.Email);
    mMessages.clear();
    Dbase dbase=new Dbase(ctx);
    mMessages=dbase.GetListChatMsgByEmail(w.Email);
    notifyDataSetChanged();
}

/**
 * Appends and redraws at once.
 */
public void AddItem(MessageDetails m){
        mMessages.add(m);
        notifyDataSetChanged();
}

/**
 * Highlights the first occurrence of each check phrase in bold: the OUT and Keluar phrases in red,
 * the IN and Masuk phrases in colorPrimaryDark. End indexes add each phrase's length; 'Checked
 * OUT...' is 14 characters. Spans go onto builder itself, which is what callers use, and the
 * return value holds the same content.
 */
private SpannableString MarkWIOReport(String text,SpannableStringBuilder builder){
        SpannableString ssx=new SpannableString(builder);
        int ib=0;
        int ob=text.indexOf("Checked OUT...", ib);
        int oe=ob+14;

        int ob1=text.indexOf("Checked IN...", ib);
        int oe1=ob1+13;

        int j=text.indexOf("Keluar...", ib);
        int j2=j+9;

        int k=text.indexOf("Masuk...", ib);
        int k2=k+8;

        if (ob>=0){
                StyleSpan ss=new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(ss,ob,oe,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(foregroundColorSpan,ob,oe,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ssx=new SpannableString(builder);
        }

        if (ob1>=0){
                StyleSpan ss=new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(ctx,R.color.colorPrimaryDark));
                builder.setSpan(ss,ob1,oe1,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(foregroundColorSpan,ob1,oe1,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ssx=new SpannableString(builder);
        }

        if (j>=0){
                StyleSpan ss=new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(ss,j,j2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(foregroundColorSpan,j,j2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ssx=new SpannableString(builder);
        }

        if (k>=0){
                StyleSpan ss=new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(ctx,R.color.colorPrimaryDark));
                builder.setSpan(ss,k,k2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(foregroundColorSpan,k,k2,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ssx=new SpannableString(builder);
        }

        if ((ob<0)&&(ob1<0)){
                 return new SpannableString((builder));
        }else{
                 return ssx;
        }
}

/**
 * Marks only the first 'haha', found case-insensitively, as bold red text at twice the size, and
 * returns whether one was found. Lowercasing keeps the length of ASCII text, so the index fits the
 * builder.
 */
private boolean Hahaha(String text,SpannableStringBuilder builder){
        String xtext=text.toLowerCase();
        SpannableString ssx=new SpannableString(builder);
        int ib=0;
        int ob=xtext.indexOf("haha", ib);
        int oe=ob+4;

        if (ob>=0){
                RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(2f);
                StyleSpan ss=new StyleSpan(Typeface.BOLD);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(ss,ob,oe,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(foregroundColorSpan,ob,oe,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                builder.setSpan(relativeSizeSpan,ob,oe,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ssx=new SpannableString(builder);
                return true;
        }else{
                return false;
        }
}

/**
 * Turns each pair of gtoken markers into a span: '*' gives bold, '_' italic. Both markers become
 * spaces shrunk to a tenth of the size, which keeps the length, so indexes from text stay valid in
 * builder for Italicy and Hahaha. An unpaired last marker is left as it is. Example: in 'hi *yo*
 * x' the markers sit at 3 and 6; bold covers 3..6 and the text reads 'hi  yo  x'.
 */
private SpannableString Boldify(String text,boolean IsWio,String gtoken){
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int ib=0;
        int ob=0;
        int oe=0;
        int k=0,k1=0;
        int tmode=0;
        ob=text.indexOf(gtoken, ib);
        // With no marker, the '_' italics, the report highlight and the laughter styling are still
        // applied.
        if (ob<0){
                Italicy(text,builder,"_",IsWio);
                Hahaha(text,builder);
                return new SpannableString(builder);
        }else{
                ib=0;
                ob=0;
                oe=0;
                k=0;
                k1=0;
                tmode=0;
        }
ListenerBreaker:
        while (true) {
                // Each pass searches from just past the previous marker, and the loop ends when no
                // marker is left.
                final int ib1 = ib;
                ob = text.indexOf(gtoken, ib1);
                if (ob >= 0) {
                        if ((ob >= 0) && (ob < text.length())) {
                                ib = ob + 1;
                                // k1 marks an opened token, tmode a closed pair k..oe
                                if (k1 == 0) {
                                        k = ob;
                                        k1 = 1;
                                } else {
                                        k1 = 0;
                                        oe = ob;
                                        tmode = 1;
                                }
                                if (tmode == 1) {
                                        StyleSpan ss = null;
                                        // The style comes from the character at k, which equals
                                        // gtoken, so gtoken has to be * or _ for a style to be
                                        // set.
                                        String s=text.substring(k,k+1);
                                        if (s.equals("*")){
                                                ss = new StyleSpan(Typeface.BOLD);
                                        } else {
                                                if (s.equals("_")) {
                                                        ss = new StyleSpan(Typeface.ITALIC);
                                                }
                                        }

                                        builder.replace(k, k+1, " ");
                                        builder.replace(oe, oe+1, " ");
                                        builder.setSpan(ss,k,oe,Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                        if ((text.length()>0)&&(k>=0)&&(oe<=text.length())){
                        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(.1f);
                        builder.setSpan(relativeSizeSpan,k,k+1,0);
                        relativeSizeSpan = new RelativeSizeSpan(.1f);
                        builder.setSpan(relativeSizeSpan,oe,oe+1,0);
                                        }

                                        k1 = 0;
                                        tmode = 0;
                                }
                        } else {
                                ib++;
                        }
                }else{
                        break ListenerBreaker;
                }
        }

        //END OF WHILE
        Italicy(text,builder,"_",IsWio);
        Hahaha(text,builder);
        return new SpannableString(builder);
}

/**
 * Same pairing as Boldify, but the markers stay in the text, only shrunk to a tenth of the size.
 * Texts shorter than 2 characters come back as they are, so the report highlight is skipped for
 * them. Example: '_ok_' italicises 0..3 and shrinks the underscores at 0 and 3.
 */
private SpannableString Italicy(String text,SpannableStringBuilder builder,String gtoken,boolean IsWio){
        if ((text != null) && (text.length() >= 2)) {
                int ib = 0;
                int ob = 0;
                int oe = 0;
                int k = 0, k1 = 0;
                int tmode = 0;
                ob = text.indexOf(gtoken, ib);
                if (ob < 0) {
                        if (IsWio) {
                                MarkWIOReport(text, builder);
                        }
                        return new SpannableString(builder);
                } else {
                        ib = 0;
                        ob = 0;
                        oe = 0;
                        k = 0;
                        k1 = 0;
                        tmode = 0;
                }
        ListenerBreaker:
                while (true) {
                        final int ib1 = ib;
                        ob = text.indexOf(gtoken, ib1);
                        if (ob >= 0) {
                                if ((ob >= 0) && (ob < text.length())) {
                                        ib = ob + 1;
                                        // k1 marks an opened token, tmode a closed pair k..oe
                                        if (k1 == 0) {
                                                k = ob;
                                                k1 = 1;
                                        } else {
                                                k1 = 0;
                                                oe = ob;
                                                tmode = 1;
                                        }
                                        if (tmode == 1) {
                                                StyleSpan ss = null;
                                                String s = text.substring(k, k + 1);
                                                if (s.equals("*")) {
                                                        ss = new StyleSpan(Typeface.BOLD);
                                                } else {
                                                        if (s.equals("_")) {
                                                                ss = new StyleSpan(Typeface.ITALIC);
                                                        }
                                                }

                                                builder.setSpan(ss, k, oe, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                if ((text.length()>0)&&(k>=0)&&(oe<=text.length())){
                                                        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(.1f);
                                                        builder.setSpan(relativeSizeSpan,k,k+1,0);
                                                        relativeSizeSpan = new RelativeSizeSpan(.1f);
                                                        builder.setSpan(relativeSizeSpan,oe,oe+1,0);
                                                }
                                                k1 = 0;
                                                tmode = 0;
                                        }
                                } else {
                                        ib++;
                                }
                        } else {
                                break ListenerBreaker;
                        }
                }

                //END OF WHILE
                if (IsWio) {
                        MarkWIOReport(text, builder);
                }
                return new SpannableString(builder);
        }else{
                return new SpannableString(builder);
        }

}

/**
 * Bold pass for '*' only: each pair gets bold, with its markers replaced by spaces coloured black.
 * When no marker is left, it deletes the character at the last pair's k and then the one at oe-1,
 * which is shifted by the first deletion. Example: '*a*' becomes ' a ' and then 'a'.
 */
private SpannableString Boldify_Old(String text,boolean IsWio){
SpannableStringBuilder builder = new SpannableStringBuilder(text);
int ib=0;
int ob=0;
int oe=0;
int k=0,k1=0;
ob=text.indexOf("*", ib);
if (ob<0){
        return new SpannableString(builder);
}

while (true) {
        ob = text.indexOf("*", ib);
        if (ob >= 0) {
            if ((ob >= 0) && (ob < text.length())) {
                ib = ob + 1;

                if (k1 == 0) {
                        k = ob;
                        k1 = 1;
                } else {
                        k1 = 0;
                        oe = ob;

                        StyleSpan ss = new StyleSpan(Typeface.BOLD);
                        builder.replace(k, k+1, " ");
                        builder.replace(oe, oe+1, " ");
                        builder.setSpan(ss, k, oe, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        if (IsWio) {
                                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.black)), k, k + 1, 0);
                                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.black)), oe, oe + 1, 0);
                        } else {
                                builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.black)), k, k + 1, 0);
                                if (oe + 1 < text.length()-1) {
                                        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ctx, R.color.black)), oe, oe + 1, 0);
                                }
                        }
                }
            }
        } else {
            //END OF WHILE
            if ((k >= 0) && (oe >= 1)) {
                builder.replace(k, k+1, "");
                builder.replace(oe-1, oe, "");
            }
            return new SpannableString(builder);
        }
    }
}

/**
 * Sets the sender of the accepted join message to INIT, saves the whole message as JSON under its
 * UID and redraws. CurrMsgPos must have been set by AcceptGroupJoin and must still point at the
 * same message.
 */
public void UpdateMsgApproved(){
        if (CurrMsgPos>=0){
                mMessages.get(CurrMsgPos).WFrom.Status="INIT";
        }
        Dbase dbase=new Dbase(ctx);
        Gson json=new Gson();
        String jsxx=json.toJson(mMessages.get(CurrMsgPos),MessageDetails.class);
        dbase.ChatMsgUpdateJson(mMessages.get(CurrMsgPos).UID,jsxx);
        notifyDataSetChanged();
}

/**
 * Returns the stored position for warid in listWPG, or MEMBER when absent; only non-MEMBER
 * positions are ever stored.
 */
String IsRanked(String warid){
        if (listWPG.size()>0){
                for (int i=0;i<listWPG.size();i++){
                        if (listWPG.get(i).WargaId.equals(warid)){
                                return listWPG.get(i).Position;
                        }
                }
        }
        return "MEMBER";
}

/**
 * Adds wpg unless an entry with the same WargaId already exists; the first entry stays, and the
 * result says whether wpg was added.
 */
boolean AddWpg(WargaPropGroup wpg){
        if (listWPG.size()>0){
                for (int i=0;i<listWPG.size();i++){
                        if (listWPG.get(i).WargaId.equals(wpg.WargaId)){
                                return false;
                        }
                }
        }
        listWPG.add(wpg);
        return true;
}

/**
 * Filled from GetWPGTask's background thread and read on the UI thread, so it is a synchronized
 * list.
 */
List<WargaPropGroup> listWPG = Collections.synchronizedList(new ArrayList<WargaPropGroup>());
/**
 * Looks up the sender's position in the message's group off the UI thread and keeps it in listWPG
 * when it is not MEMBER.
 */
private class GetWPGTask extends AsyncTask<String, Void, String> {
        MessageDetails m;
        String sgroupid;
        ImageView imgv;

        public GetWPGTask(MessageDetails message){
                m=message;
                // Sets sSql on the message object itself, which stays in mMessages.
                this.m.sSql="DRAWING";
                sgroupid = m.GroupId;
        }

        protected String doInBackground(String... params) {
                Dbase dbase=new Dbase(ctx);
                if (m.WFrom!=null) {
                        // GroupId must be a numeric string, since Long.parseLong throws otherwise.
                        WargaPropGroup wpg = dbase.GetPropGroup(m.WFrom.WarId, Long.parseLong(sgroupid));
                        if (wpg != null) {
                                if ((wpg.Position!=null)&&(!wpg.Position.equals("MEMBER"))){
                                        AddWpg(wpg);
                                }
                        }
                }
                return "";
        }

        protected void onPostExecute(final String result) {

        }
}

/**
 * Shows a small dialog below v with tip as its text and icc on its button. It slides in along x
 * over 1000 ms while fading in from 0.3, slides and fades out over 500 ms, and closes on a touch
 * outside.
 */
private void ToolTipEx( View v,String tip, String icc){
        LayoutInflater mLayoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view= mLayoutInflater.inflate(R.layout.layout_tip_content_horizontal,null);
        TextView tt=view.findViewById(R.id.tooltipText);
        tt.setText(tip);
        final Button bt=view.findViewById(R.id.tooltipButOK);
        bt.setText(icc);
        EasyDialog tipDialog = new EasyDialog(ctx);
        tipDialog.setLayout(view)
                 .setBackgroundColor(ContextCompat.getColor(ctx, R.color.background_color_black))
                 .setLocationByAttachedView(v)
                 .setGravity(EasyDialog.GRAVITY_BOTTOM)
                 .setAnimationTranslationShow(EasyDialog.DIRECTION_X, 1000, -600f, 100f, -50f, 50f, 0f)
                 .setAnimationAlphaShow(1000, 0.3f, 1.0f)
                 .setAnimationTranslationDismiss(EasyDialog.DIRECTION_X, 500, -50f, 800f)
                 .setAnimationAlphaDismiss(500, 1.0f, 0.0f)
                 .setTouchOutsideDismiss(true)
                 .setMatchParent(true)
                 .setMarginLeftAndRight(24, 24)
                 .show();

}

/**
 * Removes element 0 and puts it back at the same index, so the content is unchanged, then redraws;
 * the list must not be empty.
 */
public void RefreshDisplay(){
        MessageDetails m=mMessages.get(0);
        mMessages.remove(0);
        mMessages.add(0,m);
        notifyDataSetChanged();
}

/**
 * Cached preview for one message: imgurl stays EMPTY when the page had no image, and llv is the
 * layout the crawl was started on.
 */
class Previewer{
        String uid,text,title,desc,canon;
        String imgurl= "EMPTY";
        LinearLayout llv;
        TextCrawler tc;
}

/**
 * Starts the crawl for pv. On success the callback stores title, description, canonical URL and
 * first image through SetPreviewData. It does not redraw the list, so the filled card appears on
 * the row's next bind.
 */
private void PreviewGo(final Previewer pv){
        logger.info("Crawling...");
        LinkPreviewCallback linkPreviewCallback = new LinkPreviewCallback() {
                @Override
                public void onPre(){
                        logger.info("preview.OnPre...");
                }

                @Override
                public void onPos(LinearLayout layout, String uid, SourceContent sourceContent, boolean isNull){
                        // The row may have been recycled for another message since the crawl
                        // began; the tag check keeps this callback from clearing that message's
                        // layout.
                        if (uid.equals(layout.getTag())) {
                                layout.removeAllViews();
                        }
                        logger.info("preview.OnPos...");
                        // A null result or an empty final URL counts as a failed crawl and stores
                        // nothing, so the entry keeps its empty fields.
                        if((!isNull) && (!sourceContent.getFinalUrl().equals(""))) {
                                String previewImgURL="EMPTY";
                                if (sourceContent.getImages().size() >= 1) {
                                        logger.info("Preview Data. Got Image : " + sourceContent.getImages().get(0));
                                        previewImgURL=sourceContent.getImages().get(0);
                                }

                                final String previewTitle = sourceContent.getTitle();
                                final String previewDesc = sourceContent.getDescription();
                                final String previewCannonical = sourceContent.getCannonicalUrl();
                                SetPreviewData(uid,previewTitle,previewDesc,previewCannonical,previewImgURL);
                        } else {
                                logger.info("preview.OnPre...FAILED.");
                        }
                }
        };
        pv.tc.makePreview(pv.llv,pv.uid,linkPreviewCallback, pv.text);
}

/**
 * Cancels every crawl in listpreview; the cached entries stay.
 */
public void ClearPreviewTask(){
        if (listpreview.size()>0){
                for (int i=0;i<listpreview.size();i++){
                        listpreview.get(i).tc.cancel();
                }
        }
}

/**
 * Stores crawl results on the first entry with this UID, and returns false when there is none.
 * Descriptions over 256 characters are cut to 255 plus '...', so 300 characters become 258.
 */
boolean SetPreviewData(final String uid, String title,String desc,String canon,String imgurl){
    if (listpreview.size()>0){
        for (int i=0;i<listpreview.size();i++){
                if (listpreview.get(i).uid.equals(uid)){
                        listpreview.get(i).title=title;
                        String xdesc=desc;
                        if (desc.length()>256){
                                xdesc = desc.substring(0,255)+"...";
                        }
                        listpreview.get(i).desc=xdesc;
                        listpreview.get(i).canon=canon;
                        listpreview.get(i).imgurl=imgurl;
                        return true;
                }
            }
        }
    return false;
}

}
