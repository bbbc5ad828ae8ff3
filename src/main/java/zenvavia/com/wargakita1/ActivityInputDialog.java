/*
 * Shows a reusable input dialog that the launching intent configures entirely through extras: up
 * to four text fields, permission check boxes, an optional photo, an optional date and time
 * picker, and NFC action buttons. onCreate reads the extras once, shows or locks widgets to match,
 * and wires the buttons. The Save handler packs field text, check box states, the chosen date-time
 * and the photo name and URI into the result intent, then finishes. A photo comes from the camera,
 * written to a file under external storage through a FileProvider URI, or from a document picker;
 * onActivityResult updates the preview and the photo fields that Save later returns. A flag in
 * ConfigStorage marks a pending camera capture, and while it is set onCreate skips loading the
 * caller's photo. For new guests, NFC foreground dispatch runs between onResume and onPause, and a
 * broadcast receiver copies a guest tag's name into the fourth field.
 */
package zenvavia.com.wargakita1;

import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.MGuestPurpose;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.BitmapLoader;
import zenvavia.com.wargakita1.utils.MyNFC;
import zenvavia.com.wargakita1.utils.MyUtils;
import zenvavia.com.wargakita1.utils.NumberTextWatcher;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ActivityInputDialog  extends AppCompatActivity {
    /**
     * Keys of the result intent. Save fills all four input keys from their fields, including
     * fields that stay hidden.
     */
    public static String RESULT_INPUT1="resultinput1";
    public static String RESULT_INPUT2="resultinput2";
    public static String RESULT_INPUT3="resultinput3";
    public static String RESULT_INPUT4="resultinput4";
    public static String RESULT_CB="resultcb";
    public static String RESULT_CBCREDIT="resultcredit";
    /**
     * Boolean extra keys that show each check box and preset its checked state. A missing key
     * reads as false, so whenever any extras arrive the admin box shows only if CB_ISADMIN is
     * true, despite showCbAdmin starting true.
     */
    public static String CB_ISADMIN="CB_ISADMIN";
    public static String CB_ISADMIN_CHECKED="CB_ISADMIN_CHECKED";
    public static String CB_ISCREDIT="CB_ISCREDIT";
    public static String CB_ISCANADDGUEST="CB_ISCANADDGUEST";
    public static String CB_ISCANADDGUEST_CHECKED="CB_ISCANADDGUEST_CHECKED";
    public static String CB_ISCANPATROL="CB_ISCANPATROL";
    public static String CB_ISCANPATROL_CHECKED="CB_ISCANPATROL_CHECKED";
    public static String RESULT_CBCANADDGUEST="RESULT_CBCANADDGUEST";
    public static String RESULT_CBCANPATROL="RESULT_CBCANPATROL";
    public static String RESULT_DT="RESULT_DT";
    public static String RESULT_PHOTO_URI="RESULT_PHOTO_URI";
    public static String RESULT_PHOTO="RESULT_PHOTO";

    ConfigStorage cfg;
    TGroup group;
    EditText edTxt1,edTxt3,edTxt4;
    Button butCreateCrad;
    ImageButton butiTakePicture;
    ImageButton butiGalery;
    ImageView imgSelectPurpose;
    ImageView imgPhoto;
    CheckBox cbAdmin;
    CheckBox cbCredit;
    CheckBox cbCanAddGuest;
    CheckBox cbCanPatrol;
    Warga warga;
    /**
     * Set when the DTPICKER extra is present; it only decides whether the date-time row is
     * visible.
     */
    boolean IsDTPicker=false;
    /**
     * True after a NEWKASTRX extra or a new camera or gallery photo. While false, Save may return
     * a cancel for photo dialogs instead of the field values.
     */
    boolean IsPhotoChange=false;
    /**
     * Request code of the camera capture, checked in onActivityResult.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    DisplayImageOptions options;
    ImageLoader imageLoader=ImageLoader.getInstance();
    private ImageLoadingListener imageListener=null;
    boolean IsUsePhoto=false;
    boolean showCbAddGuest=false;
    boolean checkedCbAddGuest=false;
    boolean showCbPatrol=false;
    boolean checkedCbPatrol=false;
    boolean checkedCbCredit=false;
    boolean showCbAdmin=true;
    boolean checkedCbAdmin=false;
    boolean showCbCredit=false;
    /**
     * URI and MIME type of the image chosen in the document picker.
     */
    private Uri currImageURI;
    private String currMime;
    String title="Enter Canal's Name";
    boolean bEdt1Decimal=false;
    /**
     * Set by BUTCANCEL_GONE or ALWAYS_CANCEL. It also keeps the camera and gallery buttons hidden.
     */
    boolean isalwaysCancel=false;
    String gUID="";
    /**
     * Base address that imagefilenameonserver is appended to when a server photo is shown or
     * opened full size.
     */
    static private String imgwebaddr="https://www.imagehost.example/nwargakita/group_file/";
    boolean isReadOnly=false;
    /**
     * File name returned as RESULT_PHOTO. It comes from the GUEST_PHOTO extra, the camera's temp
     * file name, or a generated name for a picked image.
     */
    private String imagefilenameonserver;
    boolean IsNFC=false;
    LinearLayout llNfcButtons;
    Button butNFCAck,butNFCCheckout;
    ArrayList<MGuestPurpose> arrPurpose=new ArrayList<>();
    boolean IsOutgoing=true;    //TRUE: foto lokal (Uri), FALSE: foto dari server.
    boolean IsNewGuest=false;
    MyNFC mnfc;
    Tag mytag;
    /**
     * Action string the NFC result receiver is registered for in onResume.
     */
    private static final String broadcastNFC="zenvavia.com.NFCTag.Action";
    IntentFilter nfcFilter=null;
    NfcAdapter nfcAdapter=null;
    PendingIntent nfcPendingIntent=null;
    nfcBroadcastReceiver nfcReceiver=null;
    IntentFilter[] readTagFilters=null;
    /**
     * Holds the date chosen in the date picker; the date picker reopens at this value, which
     * starts as the current moment.
     */
    Calendar myCalendar=Calendar.getInstance();
    DatePickerDialog.OnDateSetListener date;
    int mHour, mMinute;
    /**
     * "EMPTY" until a date is picked. Then it holds "yyyy-MM-dd", and " HH:mm:00" is appended once
     * a time is set.
     */
    String currKasTrxDT="EMPTY";
    TextView tvKasDT,tvKasTime;
    /**
     * Request codes for the card writer and the image picker, matched in onActivityResult.
     */
    int AFR_CREATECARD=7632;
    int AFR_PICKIMAGE=762;
    /**
     * Local photo URI or path string returned as RESULT_PHOTO_URI. "EMPTY" means no local photo,
     * and LoadPhoto returns null for it.
     */
    String currimageuriString="EMPTY";
    boolean isgalery=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window has no title bar and is fullscreen, then gets resized to full width and
        // content height so it looks like a dialog.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_input_dialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
        setTitle(title);
        cfg=new ConfigStorage(this);
        new Dbase(this);
        // Memory and disk caching for server photos loaded through ImageLoader.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageListener=new ImageDisplayListener();
        llNfcButtons=findViewById(R.id.llNFCActions);
        butNFCAck=findViewById(R.id.butDlgInputGAck);
        butNFCCheckout=findViewById(R.id.butDlgInputGCheckout);
        imgSelectPurpose=findViewById(R.id.imgSelectPurpose);
        imgPhoto=findViewById(R.id.imgvCaptured);
        butiTakePicture=findViewById(R.id.butiTakePhoto);
        // The capture flag is set after the camera activity is launched. startActivityForResult
        // returns at once, so the flag is already stored when any recreated instance runs
        // onCreate.
        butiTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isgalery=false;
                dispatchTakePictureIntent();
                cfg.SetIsTakingPhoto(true);
            }
        });

        butiGalery=findViewById(R.id.butiGalery);
        butiGalery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isgalery=true;
                DoSelectImage();
            }
        });

        edTxt1=findViewById(R.id.edDlgInput1);
        EditText edTxt2=findViewById(R.id.edDlgInput2);
        edTxt3=findViewById(R.id.edDlgInput3);
        edTxt4=findViewById(R.id.edDlgInput4);
        FrameLayout flPhoto=findViewById(R.id.flPhoto);
        Button butSave=findViewById(R.id.butDlgInputSave);
        Button butCancel=findViewById(R.id.butDlgInputCancel);
        butCreateCrad=findViewById(R.id.butDlgInputCreateCard);
        cbAdmin=findViewById(R.id.cbIsAdmin);
        cbCredit=findViewById(R.id.cbIsCredit);
        cbCanAddGuest=findViewById(R.id.cbCanAddGuest);
        cbCanPatrol=findViewById(R.id.cbCanPatrol);
        // The photo frame and buttons start hidden. Only USEPHOTO, GUEST_PHOTO_LOCAL or
        // GUEST_PHOTO show them again.
        flPhoto.setVisibility(View.GONE);
        butiTakePicture.setVisibility(View.GONE);
        butiGalery.setVisibility(View.GONE);
        // Most string extras work as presence flags: any non-null value turns the option on and
        // the value is ignored. EDTXT1_DECIMAL must equal "YES".
        Bundle extras=getIntent().getExtras();
        if (extras!=null)
        {
            IsNFC=extras.getBoolean("SHOW_NFCBUTTONS",false);
            if(IsNFC==true)llNfcButtons.setVisibility(View.VISIBLE);
            group=extras.getParcelable("TGROUP");
            if(group==null)
                Log.i("zenvavia", "Guest.Group NULL.");
            warga=extras.getParcelable("WARGA");
            if(group!=null)butCreateCrad.setVisibility(View.VISIBLE);
            if(IsNewGuest==true)butCreateCrad.setVisibility(View.GONE);
            setTitle(extras.getString("TITLE"));
            // A new guest gets the purpose picker on the image, and later gets NFC tag reading in
            // onCreate.
            if(extras.getString("NEW_GUEST")!=null)
            {
                IsNewGuest=true;
                imgSelectPurpose.setVisibility(View.VISIBLE);
                imgSelectPurpose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogSelectPurpose();
                    }
                });
            }
            if(extras.getString("BUTCANCEL_GONE")!=null)
            {
                butCancel.setVisibility(View.GONE);
                isalwaysCancel=true;
            }
            butSave.setText(extras.getString("BUTSAVE_TEXT"));
            edTxt1.setHint(extras.getString("EDTXT1_HINT"));
            if(extras.getString("EDTXT1_DECIMAL")!=null)
                if(extras.getString("EDTXT1_DECIMAL").equals("YES"))bEdt1Decimal=true;
            if(extras.getString("NEWKASTRX")!=null)
                IsPhotoChange =true;
            if(extras.getString("DTPICKER")!=null)
                IsDTPicker=true;
            // Each preset text shows its field and locks it. The EDTXT*_TEXT_ENABLED checks come
            // after all of these, so they re-enable a field whatever order the keys arrived in.
            if (extras.getString("EDTXT1_TEXT")!=null)
            {
                edTxt1.setVisibility(View.VISIBLE);
                edTxt1.setText(extras.getString("EDTXT1_TEXT"));
                edTxt1.setEnabled(false);
            }
            if(extras.getString("RESULT_UID")!=null)
                gUID=extras.getString("RESULT_UID");
            if (extras.getString("EDTXT2_TEXT")!=null)
            {
                edTxt2.setVisibility(View.VISIBLE);
                edTxt2.setText(extras.getString("EDTXT2_TEXT"));
                // For a new cash transaction both the first and second fields stay editable;
                // otherwise the preset second field is locked.
                if(extras.getString("NEWKASTRX")!=null)
                    edTxt1.setEnabled(true);
                else
                    edTxt2.setEnabled(false);
            }
            if (extras.getString("EDTXT3_TEXT")!=null)
            {
                edTxt3.setVisibility(View.VISIBLE);
                edTxt3.setText(extras.getString("EDTXT3_TEXT"));
                edTxt3.setEnabled(false);
            }
            if (extras.getString("EDTXT4_TEXT")!=null)
            {
                edTxt4.setVisibility(View.VISIBLE);
                edTxt4.setText(extras.getString("EDTXT4_TEXT"));
                edTxt4.setEnabled(false);
            }
            if(extras.getString("EDTXT1_TEXT_ENABLED")!=null)
                edTxt1.setEnabled(true);
            if(extras.getString("EDTXT2_TEXT_ENABLED")!=null)
                edTxt2.setEnabled(true);
            if(extras.getString("EDTXT3_TEXT_ENABLED")!=null)
                edTxt3.setEnabled(true);
            if(extras.getString("EDTXT4_TEXT_ENABLED")!=null)
                edTxt4.setEnabled(true);
            // Any BUTCANCEL_TEXT value hides the cancel button; the text itself is not used.
            if(extras.getString("BUTCANCEL_TEXT")!=null)
                butCancel.setVisibility(View.GONE);
            // Presence of these keys disables the matching check box, so its preset state can't be
            // changed.
            if (extras.getString("CB_ISADMIN_ENABLE")!=null){
                cbAdmin.setEnabled(false);
            }
            if (extras.getString("CB_ISCANADDGUEST_ENABLE")!=null){
                cbCanAddGuest.setEnabled(false);
            }
            if (extras.getString("CB_ISCANPATROL_ENABLE")!=null){
                cbCanPatrol.setEnabled(false);
            }
            if(extras.getString("ALWAYS_CANCEL")!=null){
                isalwaysCancel=true;
            }
            isReadOnly=(extras.getString("READONLY")!=null);
            if (extras.getString("EDTXT2_HINT")!=null) {
                edTxt2.setVisibility(View.VISIBLE);
                edTxt2.setHint(extras.getString("EDTXT2_HINT"));
            }
            if (extras.getString("EDTXT3_HINT")!=null) {
                edTxt3.setVisibility(View.VISIBLE);
                edTxt3.setHint(extras.getString("EDTXT3_HINT"));
            }
            if (extras.getString("EDTXT4_HINT")!=null) {
                edTxt4.setVisibility(View.VISIBLE);
                edTxt4.setHint(extras.getString("EDTXT4_HINT"));
            }
            // USEPHOTO shows the photo frame, but the camera and gallery buttons appear only when
            // Save can really save, meaning isalwaysCancel is false.
            if(extras.getString("USEPHOTO")!=null)
            {
                flPhoto.setVisibility(View.VISIBLE);
                IsUsePhoto=true;
                if(!isalwaysCancel)
                {
                    butiTakePicture.setVisibility(View.VISIBLE);
                    butiGalery.setVisibility(View.VISIBLE);
                }
            }
            // Local photo given as a URI string. It is loaded into the preview further down.
            if(extras.getString("GUEST_PHOTO_LOCAL")!=null){
                IsOutgoing=true;
                currimageuriString=extras.getString("GUEST_PHOTO_LOCAL");
                flPhoto.setVisibility(View.VISIBLE);
            }
            // The server photo name is ignored while a capture is pending, so the new capture
            // keeps its place. Because it is read after the local photo, a server photo wins when
            // both extras are given, since IsOutgoing ends up false.
            if(extras.getString("GUEST_PHOTO")!=null&&cfg.IsTakingPhoto()==false)
            {
                IsOutgoing=false;
                imagefilenameonserver=extras.getString("GUEST_PHOTO");
                flPhoto.setVisibility(View.VISIBLE);
            }
            // getBoolean returns false for every key the caller left out.
            showCbAdmin=extras.getBoolean(CB_ISADMIN);
            checkedCbAdmin=extras.getBoolean(CB_ISADMIN_CHECKED);
            showCbCredit=extras.getBoolean(CB_ISCREDIT);
            checkedCbCredit=extras.getBoolean("CB_ISCREDIT_CHECKED");
            showCbAddGuest=extras.getBoolean(CB_ISCANADDGUEST);
            checkedCbAddGuest=extras.getBoolean(CB_ISCANADDGUEST_CHECKED);
            showCbPatrol=extras.getBoolean(CB_ISCANPATROL);
            checkedCbPatrol=extras.getBoolean(CB_ISCANPATROL_CHECKED);
        }
        if(showCbAdmin==true)
        {
            cbAdmin.setVisibility(View.VISIBLE);
            cbAdmin.setChecked(checkedCbAdmin);
            cbAdmin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checking admin also checks patrol and add-guest. Unchecking admin leaves
                    // both boxes as they are.
                    if (cbAdmin.isChecked()){
                        //sebagai admin bisa tambah tamu.
                        cbCanPatrol.setChecked(true);
                        cbCanAddGuest.setChecked(true);
                    }
                }
            });
        }
        else
            cbAdmin.setVisibility(View.GONE);
        if(showCbCredit==true)
            cbCredit.setVisibility(View.VISIBLE);
        else
            cbCredit.setVisibility(View.GONE);
        // The credit box takes its preset state even when it is hidden, and Save still returns
        // that state.
        cbCredit.setChecked(checkedCbCredit);
        // Disabling credit also hides the photo buttons, overriding USEPHOTO.
        if(extras!=null&&extras.getString("CB_ISCREDIT_DISABLED")!=null)
        {
            cbCredit.setEnabled(false);
            butiGalery.setVisibility(View.GONE);
            butiTakePicture.setVisibility(View.GONE);
        }
        if(showCbAddGuest==true)
        {
            cbCanAddGuest.setVisibility(View.VISIBLE);
            cbCanAddGuest.setChecked(checkedCbAddGuest);
        }
        else
            cbCanAddGuest.setVisibility(View.GONE);
        if(showCbPatrol==true)
        {
            cbCanPatrol.setVisibility(View.VISIBLE);
            cbCanPatrol.setChecked(checkedCbPatrol);
        }
        else
            cbCanPatrol.setVisibility(View.GONE);

        // The NFC buttons return only an OPS extra ("ACK" or "CHECKOUT"), with none of the field
        // values.
        butNFCAck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent();
                in.putExtra("OPS","ACK");
                setResult(RESULT_OK,in);
                finish();
            }
        });
        butNFCCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in=new Intent();
                in.putExtra("OPS","CHECKOUT");
                setResult(RESULT_OK,in);
                finish();
            }
        });
        findViewById(R.id.butDlgInputSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Trace: viewing an existing guest with USEPHOTO and no new photo gives
                // IsPhotoChange false, IsUsePhoto true and IsNewGuest false, so the dialog returns
                // RESULT_CANCELED. After a new photo, with isalwaysCancel false, the block is
                // skipped and the values are returned. With isalwaysCancel true the block is
                // always entered.
                if (isalwaysCancel==true||IsPhotoChange==false)
                {
                    if(IsUsePhoto==true&&IsNewGuest==false)
                    {
                        // Every exit clears the capture flag, so a later dialog starts without a
                        // pending capture.
                        cfg.SetIsTakingPhoto(false);
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                    if (isReadOnly==true)
                    {
                        cfg.SetIsTakingPhoto(false);
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                }
                Intent in=new Intent();
                in.putExtra(RESULT_INPUT1,edTxt1.getText().toString());
                in.putExtra(RESULT_INPUT2,edTxt2.getText().toString());
                in.putExtra(RESULT_INPUT3,edTxt3.getText().toString());
                in.putExtra(RESULT_INPUT4,edTxt4.getText().toString());
                in.putExtra("RESULT_UID",gUID);
                in.putExtra(RESULT_CB,cbAdmin.isChecked());
                in.putExtra(RESULT_CBCREDIT,cbCredit.isChecked());
                in.putExtra(RESULT_CBCANADDGUEST,cbCanAddGuest.isChecked());
                in.putExtra(RESULT_CBCANPATROL,cbCanPatrol.isChecked());
                // Returns "EMPTY" when no date was picked, and only the date part if the time
                // dialog was dismissed.
                in.putExtra(RESULT_DT,currKasTrxDT);
                // RESULT_PHOTO carries the server file name, which may be null; RESULT_PHOTO_URI
                // carries the local URI or path, or "EMPTY".
                if(isgalery==true){
                    in.putExtra(RESULT_PHOTO,imagefilenameonserver);
                    in.putExtra(RESULT_PHOTO_URI,currimageuriString);
                }
                else {
                    in.putExtra(RESULT_PHOTO, imagefilenameonserver);
                    in.putExtra(RESULT_PHOTO_URI, currimageuriString);
                }
                setResult(RESULT_OK,in);
                cfg.SetIsTakingPhoto(false);
                finish();
            }
        });
        findViewById(R.id.butDlgInputCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                cfg.SetIsTakingPhoto(false);
                finish();
            }
        });

        if(bEdt1Decimal==true)
        {
            // Numeric keyboard. The watcher formats text as it is typed, and DoDecimal formats the
            // preset text once.
            edTxt1.setInputType(InputType.TYPE_CLASS_NUMBER);
            edTxt1.addTextChangedListener(new NumberTextWatcher(edTxt1));
            DoDecimal(edTxt1);
        }

        // Local photo branch. With the "EMPTY" sentinel LoadPhoto returns null and the preview
        // stays blank. The URI is still stored in ConfigStorage as the current capture URI. A tap
        // opens it full size as a local image.
        if(IsOutgoing==true&&currimageuriString!=null)
        {
            if(cfg.IsTakingPhoto()==false){
                Bitmap bm=LoadPhoto(currimageuriString);
                if(bm!=null)
                    imgPhoto.setImageBitmap(bm);
                cfg.SetCurrentPhotoCaptureuri(currimageuriString);
            }
            else
                Log.i("zenvavia", "draw.isoutgoing.is taking photo.");
            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StartActivityFullImage(currimageuriString,true);
                }
            });
        }
        else
        {
            // Server photo branch. The image is fetched from the base address plus the file name
            // and fades in through ImageDisplayListener; a tap opens the same full address.
            if(imagefilenameonserver!=null){
                imageLoader.displayImage(imgwebaddr+imagefilenameonserver,imgPhoto,options,imageListener);
                imgPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StartActivityFullImage(imgwebaddr+imagefilenameonserver,false);
                    }
                });
            }

        }
        // The capture flag is cleared once onCreate has used it, so it affects only the instance
        // created while the capture was pending.
        cfg.SetIsTakingPhoto(false);
        butCreateCrad.setVisibility(View.GONE);
        butCreateCrad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        LinearLayout llKasDT=findViewById(R.id.llKasDT);
        if (IsDTPicker)
            llKasDT.setVisibility(View.VISIBLE);
        Button butPickDT=findViewById(R.id.butPickDT);
        tvKasDT=findViewById(R.id.tvKasDT);
        tvKasTime=findViewById(R.id.tvKasTime);
        // Must run before the date button can be tapped, because it creates the listener passed to
        // DatePickerDialog.
        PickerDateSet();
        butPickDT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(ActivityInputDialog.this,date,myCalendar.get(Calendar.YEAR),
                        myCalendar.get(Calendar.MONTH),myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        tvKasDT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // NFC is set up only for new guests. On failure the receiver and adapter are nulled, so
        // onResume and onPause skip both registration and foreground dispatch.
        if (IsNewGuest)
        {
            boolean b=PrepareNFC();
            if (b==false)
            {
                nfcReceiver=null;
                nfcAdapter=null;
            }
        }
    }
    /**
     * Builds the receiver and its filter, then looks up the adapter. Returns false with a toast
     * when the device has no NFC, and false without a toast when NFC is turned off.
     */
    public boolean PrepareNFC()
    {
        nfcReceiver=new nfcBroadcastReceiver();
        nfcFilter=new IntentFilter();
        nfcFilter.addAction(broadcastNFC);
        nfcAdapter=NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter!=null)
        {
            // The pending intent relaunches this activity as single-top, so tag intents reach
            // onNewIntent in the running instance instead of starting a new one.
            Intent in=new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nfcPendingIntent=PendingIntent.getActivity(this,0,in,0);
            // Foreground dispatch takes only NDEF tags whose payload type is text/plain.
            IntentFilter tech=new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            tech.addCategory(Intent.CATEGORY_DEFAULT);
            try {
                tech.addDataType("text/plain");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                e.printStackTrace();
            }
            readTagFilters=new IntentFilter[]{
                    tech
            };

            if (!nfcAdapter.isEnabled())
                return false;
            else
            {
                Toast.makeText(this,"NFC Ready",Toast.LENGTH_LONG).show();
                return true;
            }
        }
        else
        {
            Toast.makeText(this,getString(R.string.awt_nonfcdev),Toast.LENGTH_LONG).show();
            return false;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only when every NFC piece exists, which the null reset in
        // onCreate guarantees together.
        if (nfcReceiver!=null&&nfcFilter!=null&&
                nfcPendingIntent!=null&&readTagFilters!=null&&
                nfcAdapter!=null)
            registerReceiver(nfcReceiver,nfcFilter);
        if (nfcAdapter!=null)
            nfcAdapter.enableForegroundDispatch(this,nfcPendingIntent,readTagFilters,null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration and dispatch from onResume.
        if (nfcReceiver!=null)
            unregisterReceiver(nfcReceiver);
        if (nfcAdapter!=null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    /**
     * Handles broadcasts with the NFC action. NFC_RESULT must contain "NFCDATAOK" and
     * NFC_PLAIN_DATA must contain "Tguest:"; then NFC_CPNAME goes into the fourth field, which
     * Save returns as RESULT_INPUT4. A broadcast without extras is ignored.
     */
    public class nfcBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b=intent.getExtras();
            if(b==null)return;
            String rdata=b.getString("NFC_RESULT");
            String rname=b.getString("NFC_CPNAME");
            String rdesc=b.getString("NFC_CPDESC");
            if (rdata.contains("NFCDATAOK"))
            {
                String rplaindata=b.getString("NFC_PLAIN_DATA");
                if (rplaindata.contains("Tguest:")){
                    edTxt4.setText(rname);
                    Toast.makeText(ActivityInputDialog.this, "Guest Tag Assigned.", Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(ActivityInputDialog.this, "Not Valid Guest Tag.", Toast.LENGTH_LONG).show();
            }
            else
            {
                Toast.makeText(ActivityInputDialog.this, "Unrecognized Tag.", Toast.LENGTH_LONG).show();
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent!=null)
        {
            // A plain tag discovery only wraps the tag in MyNFC and starts no reading.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction()))
            {
                mytag=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                mnfc=new MyNFC(this,mytag);
            }
            if (nfcAdapter!=null)
            {
                String action=intent.getAction();
                if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action))
                {
                    mytag=intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    mnfc=new MyNFC(this,mytag);
                    String type=intent.getType();
                    // Reading starts only for text/plain NDEF payloads. Any other type gets a
                    // toast that shows the type.
                    if (type.equals("text/plain"))
                    {
                        mnfc.StartReading();
                    }
                    else
                    {
                        Toast.makeText(this,"Tag Read Error : "+type,Toast.LENGTH_LONG).show();
                    }
                }
                else if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
                {
                    Toast.makeText(this,"TECH DISCOVERED",Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * Opens a 12-hour time picker at the current time; it is reached only through updateLabel.
     * Setting 9:05 turns a stored "yyyy-MM-dd" into "yyyy-MM-dd 09:05:00". updateLabel resets the
     * value before each time dialog, so the time is appended only once.
     */
    private void timePicker()
    {
        // Current Time
        final Calendar c = Calendar.getInstance();
        mHour = c.get(Calendar.HOUR_OF_DAY);
        mMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay,int minute) {
                mHour=hourOfDay;
                mMinute=minute;
                String mytime=String.format(Locale.getDefault(),"%02d:%02d",hourOfDay,minute);
                tvKasTime.setText(mytime);
                currKasTrxDT +=" "+mytime+":00";
            }
        }, mHour, mMinute, false);
        timePickerDialog.show();
    }
    /**
     * Stores the date in the machine format returned as RESULT_DT and shows a readable form such
     * as "EEE, dd-MMM-yyyy". It then opens the time picker, so picking a date always leads on to
     * picking a time.
     */
    private void updateLabel() {
        String myformat="yyyy-MM-dd";
        SimpleDateFormat sdf=new SimpleDateFormat(myformat, Locale.getDefault());
        currKasTrxDT=sdf.format(myCalendar.getTime());
        String dtform="EEE, dd-MMM-yyyy";
        SimpleDateFormat sdf1=new SimpleDateFormat(dtform,Locale.getDefault());
        String dtold=sdf1.format(myCalendar.getTime());
        tvKasDT.setText(dtold);
        timePicker();
    }
    private void PickerDateSet()
    {
        // The month arrives 0-based, which is what Calendar.MONTH expects, so it is stored
        // unchanged.
        date=new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                myCalendar.set(Calendar.YEAR,year);
                myCalendar.set(Calendar.MONTH,month);
                myCalendar.set(Calendar.DAY_OF_MONTH,day);
                updateLabel();
            }
        };
    }
    /**
     * Opens the card writer with the group and the resident's name and address. group and warga
     * must be non-null. The returned card id is shown on the button in onActivityResult.
     */
    private void StartCreateCard(){
        Intent in=new Intent(getApplicationContext(),ActivityWriteTag.class);
        in.putExtra("MODE","CREATE_CARD");
        in.putExtra("TGROUP",group);
        in.putExtra("TAGLINE1",warga.Name);
        in.putExtra("TAGLINE2",warga.Address);
        startActivityForResult(in,AFR_CREATECARD);
    }
    private void DoDecimal(EditText et)
    {
        // df1 only parses and df formats with no fraction digits. In a locale whose grouping
        // separator is a comma, "1234567" with the cursor at 7 becomes "1,234,567", and the cursor
        // moves by the two added characters to 9. "12.5" becomes "12", because DecimalFormat
        // rounds half-even.
        DecimalFormat df1=new DecimalFormat("#,###.##");
        df1.setDecimalSeparatorAlwaysShown(true);
        DecimalFormat df = new DecimalFormat("#,###");
        String value=et.getText().toString();
        Number n;
        try {
            int inilen, endlen;
            inilen = et.getText().length();
            String v = value.toString().replace(String.valueOf(df1.getDecimalFormatSymbols().getGroupingSeparator()), "");
            n = df1.parse(v);
            int cp = et.getSelectionStart();
            et.setText(df.format(n));
            endlen = et.getText().length();
            int sel = (cp + (endlen - inilen));
            // If the shifted cursor falls outside the new text, the cursor goes just before the
            // last character.
            if (sel > 0 && sel <= et.getText().length()) {
                et.setSelection(sel);
            } else {
                et.setSelection(et.getText().length() - 1);
            }
        }
        catch(NumberFormatException nfe)
        {

        }
        catch (ParseException e) {

        }
    }
    public void DoSelectImage()
    {
        // Before KitKat a GET_CONTENT chooser is used; from KitKat on, OPEN_DOCUMENT with openable
        // images. Both return under AFR_PICKIMAGE.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
            Intent in = new Intent();
            in.setType("image/*");
            in.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(in, getString(R.string.selectanimage)), AFR_PICKIMAGE);
        }
        else
        {
            //wide buat kitkat
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, AFR_PICKIMAGE);
        }
    }
    /**
     * isLocal tells the viewer whether Data is a local URI string or a web address.
     */
    private void StartActivityFullImage(String data,boolean isLocal)
    {
        Intent in=new Intent(this,ActivityShowFullImage.class);
        in.putExtra("Data",data);
        in.putExtra("IsLocal",isLocal);
        startActivity(in);
    }
    /**
     * Looks up the MediaStore row whose DATA column equals the path and builds a content URI from
     * its id. If there is no row, it inserts one with that path and returns the new URI. An empty
     * path returns null. The cursor is closed in both branches.
     */
    public static Uri getImageContentUri(Context context, String imageFile) {
        String filePath = imageFile;
        Log.v("zenvavia","getImageContentUri: "+filePath);
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor
                    .getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, Integer.toString(id));
        } else {
            if (cursor != null)
                cursor.close();
            if (!filePath.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }
    /**
     * Decodes the file at the given path through BitmapLoader with a 200 by 200 request; a null
     * name gives null.
     */
    private Bitmap LoadPhotoEx(String filename)
    {
        Bitmap bm = null;
        if (filename!=null) {
            Log.i("zenvavia","Popath="+filename);
            File imgFile=new File(filename);
            String curPath=imgFile.getPath();
            bm=BitmapLoader.loadBitmap(curPath,200,200);
        }
        return bm;
    }
    /**
     * Also stores its argument in currimageuriString, so Save returns the URI that was last
     * loaded. Returns null for "EMPTY" or when decoding throws IOException.
     */
    private Bitmap LoadPhoto(String image)
    {
        Bitmap bm=null;
        currimageuriString=image;
        if (currimageuriString.equals("EMPTY"))
            return null;
        Uri uri=Uri.parse(currimageuriString);
        try {
            bm = MyUtils.GetCorrectlyOrientedImage(this, uri,"URI");
            if (bm != null) {
                return bm;
            }
        }
        catch (IOException e){
            e.printStackTrace();
        }
        return null;
    }
    /**
     * createTempFile adds random digits, giving names like "WKGUEST_yyyyMMdd_HHmmss_<digits>.jpg".
     * The name and path are saved in ConfigStorage, and onActivityResult reads them back from
     * there instead of from fields, so they survive the activity being recreated during capture.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "WKGUEST_" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/kawalo");
        // On a fresh install nothing has made the folder yet.
        storageDir.mkdirs();
        File image = File.createTempFile(imageFileName,".jpg",storageDir);

        String mCurrentPhotoPath = image.getAbsolutePath();
        imagefilenameonserver=image.getName();
        cfg.SetCurrentPhotoCapture(imagefilenameonserver);
        cfg.SetCurrentPhotoCapturePath(mCurrentPhotoPath);
        return image;
    }
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.i("zenvavia","Error occurred while creating the File");
                return;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared in the manifest, or
                // getUriForFile throws. The camera writes the full image to this URI.
                Uri photoURI= FileProvider.getUriForFile(this,"zenvavia.com.wargakita1.provider",photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled camera or picker, changes
        // nothing.
        if (resultCode == RESULT_OK)
        {

            if (requestCode==REQUEST_TAKE_PHOTO)
            {
                String path=cfg.GetCurrentPhotoCapturePath();
                imagefilenameonserver=cfg.GetCurrentPhotoCapture();
                // Rebuilds the path from the same folder that createImageFile uses, then registers
                // it in MediaStore. The content URI becomes RESULT_PHOTO_URI, and the photo counts
                // as changed only when a URI was obtained.
                String fname=Environment.getExternalStorageDirectory()+ "/kawalo/"+imagefilenameonserver;
                File f=new File(fname);
                Uri duri=getImageContentUri(this,f.getAbsolutePath());
                if (duri!=null){
                    currimageuriString=duri.toString();
                    IsPhotoChange=true;
                }
                // A media scan makes the new photo visible to gallery apps. The preview is decoded
                // from the saved file path.
                galleryAddPic(path);
                Bitmap bm;
                bm=LoadPhotoEx(path);
                imgPhoto.setImageBitmap(bm);
            }
            if(requestCode==AFR_CREATECARD)
            {
                String tgres=data.getExtras().getString("RESULT_CREATECARD");
                String myres="CARD ID:";
                myres=myres+tgres;
                butCreateCrad.setText(myres);
            }
            if(requestCode==AFR_PICKIMAGE)
            {
                currImageURI=null;
                currImageURI=data.getData();
                currMime= getContentResolver().getType(currImageURI);
                currimageuriString=currImageURI.toString();
                File myFile=new File(currImageURI.toString());
                String path=myFile.getAbsolutePath();
                Warga myprofile=cfg.GetMyProfile();
                String displayName=null;
                // For content URIs the display name is read through OpenableColumns. For file
                // URIs, the name gets a random prefix and the stored string becomes a plain path.
                if (currimageuriString.startsWith("content://"))
                {
                    Cursor  cursor = null;
                    try
                    {
                        cursor = getContentResolver().query(currImageURI, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst())
                        {
                            displayName =cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                else if (currimageuriString.startsWith("file://"))
                {
                    displayName = myFile.getName();
                    Integer randgen=new Random().nextInt(100000000);
                    imagefilenameonserver=randgen.toString()+"_"+ displayName;
                    currimageuriString=myFile.getPath();
                }
                // A null MIME type becomes "file/" so it fails the image check.
                if (currMime==null) currMime="file/";
                // Only images get a preview and a generated server name: "wkguest_" plus the
                // profile email with each '@' turned into '_' and each '.' into '-', then a random
                // number from 0 to 99999999, then ".jpg". That name replaces any name set just
                // above.
                if (currMime.contains("image/"))
                {
                    Bitmap bm=LoadPhoto(currimageuriString);
                    imgPhoto.setImageBitmap(bm);
                    String pref="wkguest_"+myprofile.Email.replace('@','_').replace('.','-');
                    Integer rand=new Random().nextInt(100000000);
                    String extrand=rand.toString();
                    imagefilenameonserver=pref+extrand+".jpg";
                    IsPhotoChange=true;
                }
            }
        }
    }
    /**
     * Asks the media scanner to index the file at the given path.
     */
    private void galleryAddPic(String path) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(path);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }
    /**
     * Needs a group to look up purposes; without one it shows a toast and returns. The chosen
     * purpose text goes into the third field, and an empty list shows "No Data".
     */
    private void DialogSelectPurpose()
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setTitle(getString(R.string.m_selectpurpose));
        Dbase db=new Dbase(this);
        final ArrayList<MGuestPurpose> arrlg = new ArrayList<>();
        if (group==null){
            Toast.makeText(ActivityInputDialog.this,"Try Again", Toast.LENGTH_LONG).show();
            return;
        }
        arrlg.addAll(db.GetListMGuestPurposeByGroupId(group.GroupId));
        List<String> ls=new ArrayList<>();
        if (arrlg.size()>0)
        {
            for (int i=0;i<arrlg.size();i++)
            {
                ls.add(arrlg.get(i).PurposeEntry);
            }
            builder.setItems(ls.toArray(new String[ls.size()]), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    edTxt3.setText(ls.get(item));
                }
            });
            AlertDialog alertDialog=builder.create();
            alertDialog.show();
        }
        else
            Toast.makeText(this,"No Data", Toast.LENGTH_LONG).show();
    }

    /**
     * Fades an image in over 500 ms only the first time its URI is shown in this process, and only
     * when the view's tag equals that URI. Shown URIs are kept in a static synchronized list.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (view.getTag() != null &&view.getTag().equals(imageUri)&&firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
    @Override
    public void onBackPressed() {

    }
}
