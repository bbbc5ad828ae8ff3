/*
 * Shows a dialog-styled screen that displays guest details passed in as Intent extras and lets the
 * user attach a photo by camera capture or by picking an image document, then hands the field
 * texts, checkbox states, a server file name and a local image URI back to the caller. onCreate
 * configures fields, checkboxes and the photo from the extras. The photo comes either from a local
 * URI or from the web address joined with a server file name. Camera and picker results arrive in
 * onActivityResult, which updates currimageuriString, imagefilenameonserver and IsPhotoChange. A
 * ConfigStorage "taking photo" flag, plus the stored capture name and path, carry camera state
 * across the capture round trip; both buttons clear the flag.
 */
package zenvavia.com.wargakita1;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.MyUtils;
import zenvavia.com.wargakita1.utils.NumberTextWatcher;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class ActivityGuestDetail extends AppCompatActivity {
    /**
     * Keys for boolean extras read with getBoolean in onCreate; a missing key reads as false, so
     * whenever extras exist, a checkbox is shown only if its key is passed as true.
     */
    public static String CB_ISADMIN="CB_ISADMIN";
    public static String CB_ISCREDIT="CB_ISCREDIT";
    public static String CB_ISCANADDGUEST="CB_ISCANADDGUEST";
    public static String CB_ISCANPATROL="CB_ISCANPATROL";
    public static String CB_ISADMIN_CHECKED="CB_ISADMIN_CHECKED";
    public static String CB_ISCANADDGUEST_CHECKED="CB_ISCANADDGUEST_CHECKED";
    public static String CB_ISCANPATROL_CHECKED="CB_ISCANPATROL_CHECKED";

    /**
     * Keys under which Save puts the four field texts, the four checkbox states, the server file
     * name and the local image URI into the result Intent.
     */
    public static String RESULT_INPUT1="resultinput1";
    public static String RESULT_INPUT2="resultinput2";
    public static String RESULT_INPUT3="resultinput3";
    public static String RESULT_INPUT4="resultinput4";
    public static String RESULT_CB="resultcb";
    public static String RESULT_CBCREDIT="resultcredit";
    public static String RESULT_CBCANADDGUEST="RESULT_CBCANADDGUEST";
    public static String RESULT_CBCANPATROL="RESULT_CBCANPATROL";
    public static String RESULT_PHOTO="RESULT_PHOTO";
    public static String RESULT_PHOTO_URI="RESULT_PHOTO_URI";

    ImageView imgPhoto;
    ImageButton butiTakePicture,butiGalery;
    CheckBox cbAdmin,cbCredit,cbCanAddGuest,cbCanPatrol;
    static final int REQUEST_TAKE_PHOTO = 1; //tombol take picture ditekan
    private String imagefilenameonserver; //nama file gambar di server yg sdh didownload
    boolean IsPhotoChange=false; //true:user melakukan action pilih/ambil gambar

    /**
     * Current local image as a URI string. It is set from GUEST_PHOTO_LOCAL, from a capture's
     * MediaStore content URI, or from the picker; LoadPhoto also overwrites it with whatever it is
     * given.
     */
    String currimageuriString;
    ConfigStorage cfg;

    /**
     * Base address; the remote photo URL is this string followed directly by
     * imagefilenameonserver.
     */
    private static String imgwebaddr="https://www.photohost.example/nwargakita/group_file/";

    /**
     * Built in onCreate to cache remote images both in memory and on disk.
     */
    DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Created in onCreate and passed to every displayImage call to fade in the first showing of
     * each URL.
     */
    private ImageLoadingListener imageListener = null;

    boolean IsOutgoing; //diisi dari activity yg ybs, menentukan apakah foto akan ditampilkan dari server atau local
    /**
     * Defaults used only when the activity starts without extras; with extras present, all seven
     * show/checked flags are replaced by getBoolean results, so showCbAdmin becomes false unless
     * CB_ISADMIN is passed as true.
     */
    boolean showCbAddGuest=false,checkedCbAddGuest=false;
    boolean showCbPatrol=false,checkedCbPatrol=false;
    boolean showCbAdmin=true,checkedCbAdmin=false;
    boolean showCbCredit=false;
    /**
     * Replaced by the TITLE extra whenever any extras exist.
     */
    String title="Enter Canal's Name";
    /**
     * True only when the EDTXT1_DECIMAL extra equals "YES"; it adds a NumberTextWatcher to the
     * first field.
     */
    boolean bEdt1Decimal=false;
    /**
     * When true, Save always returns RESULT_CANCELED, whatever the user changed.
     */
    boolean isalwaysCancel=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the local-photo path; only a GUEST_PHOTO extra read while no capture is in
        // progress switches to the remote path.
        IsOutgoing=true;

        // The title feature must be requested before setContentView or the call throws; setLayout
        // afterwards gives full width and content height, for the dialog look.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_input_dialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setTitle(title);

        cfg=new ConfigStorage(this);

        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageListener = new ImageDisplayListener();

        //=================
        imgPhoto=findViewById(R.id.imgvCaptured);

        // The camera button clears isgalery, launches the capture and then sets the persisted
        // flag. If the activity is recreated while the camera app runs, the next onCreate sees the
        // flag and skips reloading the old photo and the remote one.
        butiTakePicture=findViewById(R.id.butiTakePhoto);
        butiTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isgalery=false;
                dispatchTakePictureIntent();
                cfg.SetIsTakingPhoto(true); //update config bahwa imageuri pada cfg berubah
            }
        });
        butiGalery=findViewById(R.id.butiGalery);
        butiGalery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the gallery route and opens the system picker; the result comes back under
                // AFR_PICKIMAGE.
                isgalery=true;
                DoSelectImage();
            }
        });

        final EditText edTxt1 = findViewById(R.id.edDlgInput1);
        final EditText edTxt2 = findViewById(R.id.edDlgInput2);
        final EditText edTxt3 = findViewById(R.id.edDlgInput3);
        final EditText edTxt4 = findViewById(R.id.edDlgInput4);
        final FrameLayout flPhoto=findViewById(R.id.flPhoto);


        Button butSave=findViewById(R.id.butDlgInputSave);
        Button butCancel=findViewById(R.id.butDlgInputCancel);

        cbAdmin=findViewById(R.id.cbIsAdmin);
        cbCredit=findViewById(R.id.cbIsCredit);
        cbCanAddGuest=findViewById(R.id.cbCanAddGuest);
        cbCanPatrol=findViewById(R.id.cbCanPatrol);

        //Note: untuk tampilkan cek box / edittext bisa dari Intent dari activity pemanggil
        //lalu delegate ke local switch
        //Untuk teks, bisa diisi dari activity pemanggil, local object hanya dijadikan viewer saja.
        flPhoto.setVisibility(View.GONE);
        butiTakePicture.setVisibility(View.GONE);

        Bundle bundle = getIntent().getExtras();
        if(bundle !=null)
        {
            // The title and Save text are set from extras even when those keys are absent.
            this.setTitle(bundle.getString("TITLE"));
            butSave.setText(bundle.getString("BUTSAVE_TEXT"));
            edTxt1.setHint(bundle.getString("EDTXT1_HINT"));

            // Both checks are needed because equals on the missing extra would throw; any value
            // other than "YES" leaves the flag false.
            if(bundle.getString("EDTXT1_DECIMAL")!=null)
                if (bundle.getString("EDTXT1_DECIMAL").equals("YES"))
                    bEdt1Decimal=true;

            // A text extra shows its field, fills it and makes it read-only; the later *_ENABLED
            // checks can make it editable again.
            if(bundle.getString("EDTXT1_TEXT")!=null) {
                edTxt1.setVisibility(View.VISIBLE);
                edTxt1.setText(bundle.getString("EDTXT1_TEXT"));
                edTxt1.setEnabled(false);
            }
            if(bundle.getString("EDTXT2_TEXT")!=null) {
                edTxt2.setVisibility(View.VISIBLE);
                edTxt2.setText(bundle.getString("EDTXT2_TEXT"));
                edTxt2.setEnabled(false);
            }
            if(bundle.getString("EDTXT3_TEXT")!=null) {
                edTxt3.setVisibility(View.VISIBLE);
                edTxt3.setText(bundle.getString("EDTXT3_TEXT"));
                edTxt3.setEnabled(false);
            }
            if(bundle.getString("EDTXT4_TEXT")!=null) {
                edTxt4.setVisibility(View.VISIBLE);
                edTxt4.setText(bundle.getString("EDTXT4_TEXT"));
                edTxt4.setEnabled(false);
            }

            // Only the presence of an *_ENABLED key matters, not its value. These checks run after
            // the text block so they override its setEnabled(false).
            if(bundle.getString("EDTXT1_TEXT_ENABLED")!=null)
                edTxt1.setEnabled(true);
            if(bundle.getString("EDTXT2_TEXT_ENABLED")!=null)
                edTxt2.setEnabled(true);
            if(bundle.getString("EDTXT3_TEXT_ENABLED")!=null)
                edTxt3.setEnabled(true);
            if(bundle.getString("EDTXT4_TEXT_ENABLED")!=null)
                edTxt4.setEnabled(true);
            // Presence of BUTCANCEL_TEXT hides the Cancel button; the text itself is not used.
            if(bundle.getString("BUTCANCEL_TEXT")!=null)
            {
                butCancel.setVisibility(View.GONE);
            }

            // Presence of any *_ENABLE key locks that checkbox so the user cannot toggle it.
            if(bundle.getString("CB_ISADMIN_ENABLE")!=null)
                cbAdmin.setEnabled(false);
            if(bundle.getString("CB_ISCANADDGUEST_ENABLE")!=null)
                cbCanAddGuest.setEnabled(false);
            if(bundle.getString("CB_ISCANPATROL_ENABLE")!=null)
                cbCanPatrol.setEnabled(false);

            if(bundle.getString("ALWAYS_CANCEL")!=null)
                isalwaysCancel=true;

            // A hint extra also makes its field visible, even when no text extra was given.
            if(bundle.getString("EDTXT2_HINT")!=null) {
                edTxt2.setVisibility(View.VISIBLE);
                edTxt2.setHint(bundle.getString("EDTXT2_HINT"));
            }
            if(bundle.getString("EDTXT3_HINT")!=null) {
                edTxt3.setVisibility(View.VISIBLE);
                edTxt3.setHint(bundle.getString("EDTXT3_HINT"));
            }
            if(bundle.getString("EDTXT4_HINT")!=null) {
                edTxt4.setVisibility(View.VISIBLE);
                edTxt4.setHint(bundle.getString("EDTXT4_HINT"));
            }
            if(bundle.getString("USEPHOTO")!=null) {
                flPhoto.setVisibility(View.VISIBLE);
                butiTakePicture.setVisibility(View.VISIBLE);
                butiGalery.setVisibility(View.VISIBLE);
            }

            // A local photo URI keeps the local display path and shows the photo frame.
            if(bundle.getString("GUEST_PHOTO_LOCAL")!=null) {
                IsOutgoing=true;
                currimageuriString=bundle.getString("GUEST_PHOTO_LOCAL");
                flPhoto.setVisibility(View.VISIBLE);
            }
            // Checked after the local photo, so when both extras are passed and no capture is in
            // progress, the remote photo wins.
            if(bundle.getString("GUEST_PHOTO")!=null) {
                if (!cfg.IsTakingPhoto()) {
                    IsOutgoing = false;
                    imagefilenameonserver = bundle.getString("GUEST_PHOTO");
                    flPhoto.setVisibility(View.VISIBLE);
                }
            }

            // getBoolean returns false for a missing key, so these lines reset the defaults
            // whenever a bundle exists.
            showCbAdmin=bundle.getBoolean(CB_ISADMIN);
            checkedCbAdmin=bundle.getBoolean(CB_ISADMIN_CHECKED);
            showCbCredit=bundle.getBoolean(CB_ISCREDIT);
            showCbAddGuest=bundle.getBoolean(CB_ISCANADDGUEST);
            checkedCbAddGuest=bundle.getBoolean(CB_ISCANADDGUEST_CHECKED);
            showCbPatrol=bundle.getBoolean(CB_ISCANPATROL);
            checkedCbPatrol=bundle.getBoolean(CB_ISCANPATROL_CHECKED);
        }

        // Visibility and checked state are applied after the extras so either the defaults or the
        // passed values take effect.
        if(showCbAdmin)
        {
            cbAdmin.setVisibility(View.VISIBLE);
            cbAdmin.setChecked(checkedCbAdmin);
        }
        else cbAdmin.setVisibility(View.GONE);
        if (showCbCredit)
        {
            cbCredit.setVisibility(View.VISIBLE);
        }
        else cbCredit.setVisibility(View.GONE);
        if (showCbAddGuest)
        {
            cbCanAddGuest.setVisibility(View.VISIBLE);
            cbCanAddGuest.setChecked(checkedCbAddGuest);
        }
        else cbCanAddGuest.setVisibility(View.GONE);
        if (showCbPatrol)
        {
            cbCanPatrol.setVisibility(View.VISIBLE);
            cbCanPatrol.setChecked(checkedCbPatrol);
        }
        else cbCanPatrol.setVisibility(View.GONE);

        findViewById(R.id.butDlgInputSave).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Field or checkbox edits alone do not count as a change. For example, with
                // isalwaysCancel false and no photo chosen, Save returns RESULT_CANCELED and no
                // data.
                if ((isalwaysCancel) || (!IsPhotoChange)){
                    cfg.SetIsTakingPhoto(false);
                    ActivityGuestDetail.this.setResult(RESULT_CANCELED, null);
                    ActivityGuestDetail.this.finish();
                }
                else {
                    Intent intent = new Intent();
                    // All four field texts and all four checkbox states are returned, including
                    // hidden ones; a hidden field returns its current text, which may be empty.
                    intent.putExtra(RESULT_INPUT1, edTxt1.getText().toString());
                    intent.putExtra(RESULT_INPUT2, edTxt2.getText().toString());
                    intent.putExtra(RESULT_INPUT3, edTxt3.getText().toString());
                    intent.putExtra(RESULT_INPUT4, edTxt4.getText().toString());
                    intent.putExtra(RESULT_CB, cbAdmin.isChecked());
                    intent.putExtra(RESULT_CBCREDIT, cbCredit.isChecked());
                    intent.putExtra(RESULT_CBCANADDGUEST, cbCanAddGuest.isChecked());
                    intent.putExtra(RESULT_CBCANPATROL, cbCanPatrol.isChecked());
                    if (isgalery) {
                        // RESULT_PHOTO carries the chosen server-side file name and
                        // RESULT_PHOTO_URI carries the local image URI string, either of which may
                        // be null.
                        intent.putExtra(RESULT_PHOTO, imagefilenameonserver);
                        intent.putExtra(RESULT_PHOTO_URI, currimageuriString);
                    } else {
                        intent.putExtra(RESULT_PHOTO, imagefilenameonserver); //hanya nama file hasil ambil photo di server
                        intent.putExtra(RESULT_PHOTO_URI, currimageuriString);
                    }
                    ActivityGuestDetail.this.setResult(RESULT_OK, intent);
                    // The taking-photo flag is cleared before finishing so the next opening of
                    // this screen loads photos normally.
                    cfg.SetIsTakingPhoto(false);
                    ActivityGuestDetail.this.finish();
                }
            }
        });
        findViewById(R.id.butDlgInputCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel always discards everything and also clears the capture flag.
                ActivityGuestDetail.this.setResult(RESULT_CANCELED, null);
                cfg.SetIsTakingPhoto(false); //update config bahwa imageuri pada cfg berubah
                ActivityGuestDetail.this.finish();
            }
        });

        if (bEdt1Decimal) {
            // The watcher is added after setText, so the preset text from EDTXT1_TEXT did not pass
            // through it.
            edTxt1.addTextChangedListener(new NumberTextWatcher(edTxt1));
        }

        Log.i("zenvavia","draw.currimageuriString="+currimageuriString);

        if (IsOutgoing) {
            Log.i("zenvavia","draw.isoutgoing");
            // While a capture is in progress the old URI is not reloaded; otherwise it is loaded
            // and stored in cfg as the current capture URI.
            if (!cfg.IsTakingPhoto()) {
                Log.i("zenvavia","draw.isoutgoing.not taking photo.");
                // LoadPhoto returns null for a missing URI or "NOTHING", so the image view keeps
                // its layout default.
                Bitmap bitmap = LoadPhoto(currimageuriString);
                if (bitmap != null)
                    imgPhoto.setImageBitmap(bitmap);
                cfg.SetCurrentPhotoCaptureuri(currimageuriString);
            } else
            {
                Log.i("zenvavia","draw.isoutgoing.is taking photo.");
            }
            // Tapping the photo opens it full size, flagged as a local URI.
            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //agar gambar bisa full view,
                    StartActivityFullImage(currimageuriString, true); //filelocal
                }
            });
        } //islocalstorage
        else
        {
            Log.i("zenvavia","draw.incoming.");
            // Remote mode asks the image loader to fetch and cache the server file, with the
            // listener handling the fade-in.
            imageLoader.displayImage(imgwebaddr + imagefilenameonserver, imgPhoto, options, imageListener);
            imgPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //agar gambar bisa full view,
                    StartActivityFullImage("group_file/"+imagefilenameonserver, false); //imageurl
                }
            });
        }
        // The flag only tells this one onCreate whether it is resuming from a capture, so it is
        // reset here. A capture started later sets it again.
        cfg.SetIsTakingPhoto(false); //reset dahulu flagtakingphoto supaya bisa diisi collection currimage
    }
    boolean isgalery=false;
    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    int AFR_PICKIMAGE=762;

    /**
     * Below KitKat a chooser over ACTION_GET_CONTENT is shown; from KitKat on,
     * ACTION_OPEN_DOCUMENT limited to openable images is used. Both return under AFR_PICKIMAGE.
     */
    public void DoSelectImage() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.selectanimage)), AFR_PICKIMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, AFR_PICKIMAGE);
        }
    }

    /**
     * Passes the image reference as "Data" and whether it is a local URI as "IsLocal".
     */
    private void StartActivityFullImage(String data, boolean isLocal){
        Intent intent = new Intent(this, ActivityShowFullImage.class);
        intent.putExtra("Data",data);
        intent.putExtra("IsLocal",isLocal);
        startActivity(intent);
    }

    /**
     * Looks up the MediaStore image row whose DATA column equals the path. A hit returns the
     * collection URI with the row id appended; for example, id 42 gives EXTERNAL_CONTENT_URI
     * followed by "/42". A miss inserts a new row for the path and returns the insert result; an
     * empty path returns null.
     */
    private Uri getImageContentUri(Context context, String absPath) {
        Log.v("zenvavia", "getImageContentUri: "+absPath);
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{absPath}, null);

        // The cursor is closed on both branches before returning.
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
        } else {
            if (cursor != null)
                cursor.close();
            if (!absPath.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, absPath);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Besides decoding, this stores the given string into currimageuriString, so callers change
     * the current image by calling it. An IOException from decoding is printed and yields null.
     */
    private Bitmap LoadPhoto(String imageuri){
        Bitmap bitmap;
        currimageuriString=imageuri;
        if (currimageuriString == null || currimageuriString.equals("NOTHING")) { return null;}
        Uri currimageuri=Uri.parse(currimageuriString);
        try
        {
            // Decoding is delegated to MyUtils with the "URI" mode so the bitmap comes back
            // correctly oriented.
            bitmap = MyUtils.GetCorrectlyOrientedImage(this,currimageuri,"URI");
            if ( bitmap != null) {
                return bitmap;
            }
        } catch(IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The picked document's URI and MIME type, set in onActivityResult.
     */
    private String currMime;
    private Uri currImageURI;
    /**
     * Creates an empty uniquely named JPEG under the external storage "kawalo" directory.
     * createTempFile appends random characters to the prefix "WKGUEST_" plus a yyyyMMdd_HHmmss
     * stamp and "_", and it throws IOException if the directory does not exist.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "WKGUEST_" + timeStamp + "_";
        File path = new File(Environment.getExternalStorageDirectory()+"/kawalo");
        File image = File.createTempFile(
                imageFileName,    /* prefix */
                ".jpg",     /* suffix */
                path              /* directory */
        );

        // Save a file: path for use with ACTION_VIEW intents
        String mCurrentPhotoPath = image.getAbsolutePath();
        // The file name doubles as the server file name.
        imagefilenameonserver = image.getName();
        Log.i("zenvavia","imagefilenameonserver="+imagefilenameonserver);
        Log.i("zenvavia","mCurrentPhotoPath="+mCurrentPhotoPath);
        // The name and path are also saved in cfg so onActivityResult can find the file after the
        // activity is recreated.
        cfg.SetCurrentPhotoCapture(imagefilenameonserver);
        cfg.SetCurrentPhotoCapturePath(mCurrentPhotoPath);
        return image;
    }

    /**
     * Does nothing when no camera app can handle the intent or the file cannot be created; the
     * caller still sets the taking-photo flag.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try
            {
                photoFile = createImageFile();
            } catch (IOException ex)
            {
                // Error occurred while creating the File
                Log.i("zenvavia","Error occurred while creating the File");
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the FileProvider declared for the app. EXTRA_OUTPUT
                // makes the camera write the full image into this file instead of returning it in
                // the result Intent.
                Uri photoURI = FileProvider.getUriForFile(this,"zenvavia.com.wargakita1.provider",photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves all photo state as it was.
        if (resultCode == RESULT_OK) {
            if(requestCode == REQUEST_TAKE_PHOTO) {
                // Name and path come from cfg rather than fields, because the fields are lost if
                // the activity was recreated during capture.
                String mCurrentPhotoPath=cfg.GetCurrentPhotoCapturePath();
                imagefilenameonserver=cfg.GetCurrentPhotoCapture();
                // The file is rebuilt from the "kawalo" directory and the stored name, matching
                // where createImageFile put it.
                File f = new File(Environment.getExternalStorageDirectory()+"/kawalo/"+imagefilenameonserver);
                Uri filecontenturi=getImageContentUri(this,f.getAbsolutePath());
                if (filecontenturi != null) {
                    currimageuriString = filecontenturi.toString();
                    // For a capture, IsPhotoChange is set only when the captured file resolves to
                    // a MediaStore URI. Without it Save reports a cancel.
                    IsPhotoChange = true;
                }
                Log.i("zenvavia","REQUEST_TAKE_PHOTO.imagefilenameonserver="+imagefilenameonserver);
                Log.i("zenvavia","REQUEST_TAKE_PHOTO.mCurrentPhotoPath="+mCurrentPhotoPath);
                Log.i("zenvavia","REQUEST_TAKE_PHOTO.currimcurrimageuriString="+currimageuriString);

                // Asks the media scanner to index the new file so it appears in galleries.
                galleryAddPic(mCurrentPhotoPath); //update gallery

                // A null bitmap clears the image view.
                Bitmap bitmap=LoadPhoto(currimageuriString);
                imgPhoto.setImageBitmap(bitmap);
            } //if(REQUEST_TAKE_PHOTO)
            if (requestCode==AFR_PICKIMAGE) {
                currImageURI = null;
                // The picker returns the document URI in data; its MIME type is asked of the
                // content resolver.
                currImageURI = data.getData();
                currMime = getContentResolver().getType(currImageURI);
                currimageuriString=currImageURI.toString();
                File file=new File(currImageURI.toString());
                String filepath=file.getAbsolutePath(); //ada/tidaknya depend on user's choice.
                // The signed-in profile supplies the email used in the generated server file name.
                Warga ldtg=cfg.GetMyProfile();

                if(currimageuriString.startsWith("content://")) {
                    Cursor cursor = null;
                    try {
                        cursor = getContentResolver().query(currImageURI, null, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            String displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                } else
                if(currimageuriString.startsWith("file://")) {
                    String s=file.getName();
                    imagefilenameonserver=Integer.valueOf(new Random().nextInt(100000000)).toString()+"_"+s;
                    currimageuriString=file.getPath();
                }//if

                // A null MIME type becomes "file/", which fails the image test, so the pick leaves
                // IsPhotoChange and the server name unchanged.
                if (currMime==null)
                    currMime="file/";
                if (currMime.contains("image/")) {
                    Bitmap bitmap = LoadPhoto(currimageuriString);
                    imgPhoto.setImageBitmap(bitmap);
                    String gdstoragefn = "wkguest_" + ldtg.Email.replace('@', '_').replace('.', '-');
                    gdstoragefn = gdstoragefn + Integer.valueOf(new Random().nextInt(100000000)).toString() + ".jpg";
                    imagefilenameonserver=gdstoragefn;
                    // Marks the photo as changed so Save returns RESULT_OK.
                    IsPhotoChange = true;
                }
            } //if (requestCode==AFR_PICKIMAGE)
        } //if (resultCode == RESULT_OK)
    }

    /**
     * Sends a media-scanner broadcast with a file URI for the given path.
     */
    private void galleryAddPic(String currentPhotoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }


    // Back is ignored; the dialog closes only through its buttons
    @Override
    public void onBackPressed() {
    }

    /**
     * Fades in a loaded image only on its first display and only when the view's tag equals the
     * image URI; if the tag is null or different, the image just appears without animation.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record of shown URIs is shared by all listeners in the process; the
         * synchronized wrapper guards add and contains calls.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    if (imageView.getTag() != null) {
                        if (imageView.getTag().equals(imageUri)) {
                            if (!displayedImages.contains(imageUri)) {
                                FadeInBitmapDisplayer.animate(imageView, 500);
                                displayedImages.add(imageUri);
                            }
                        }
                    }
                }
            }
        }
    }
}
