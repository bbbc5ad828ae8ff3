/*
 * Shows one image fullscreen in a zoomable view. The image comes either from a local URI, with its
 * orientation corrected, or from a remote URL through the shared ImageLoader with memory and disk
 * caching. Intent extras choose the source, an optional 90-degree rotation, and a mode taken from
 * whichever Feed, Warga or TGROUP object is attached. For remote images a save button snapshots
 * what the view shows, writes it as a JPEG to external storage and asks the media scanner to index
 * it. In FEED mode it also records the saved file's URI against the feed in the local database.
 */
package zenvavia.com.wargakita1;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.jsibbold.zoomage.ZoomageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import zenvavia.com.wargakita1.data.Dbase;
import zenvavia.com.wargakita1.model.Feed;
import zenvavia.com.wargakita1.model.TGroup;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.MyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ActivityShowFullImage extends AppCompatActivity{

    ZoomageView imgFull;
    String data;
    /**
     * Defaults to true, so without extras the image is treated as local and the save button is
     * hidden.
     */
    boolean IsLocal=true;

    DisplayImageOptions optionsBox;
    ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener imageListener=null;
    Feed feed;
    Warga warga;
    TGroup group;
    /**
     * Stays NONE unless an object extra is present; only FEED changes what SaveImage does.
     */
    String mode = "NONE";
    boolean isForceRotate=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_show_full_image);

        FloatingActionButton fabSave = findViewById(R.id.fab);
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveImage();
            }
        });
        fabSave.setImageResource(android.R.drawable.ic_menu_save);

        imgFull = findViewById(R.id.myZoomageView);

        if (getIntent().getExtras()!=null){
            data = getIntent().getStringExtra("Data");
            IsLocal=getIntent().getBooleanExtra("IsLocal", true);
            feed= getIntent().getParcelableExtra("Feed");
            // Checked in the order Feed, Warga, TGROUP, so the last one present wins. An intent
            // carrying both Feed and TGROUP ends in GROUP mode, and the feed record is then not
            // updated on save.
            if (feed!=null){
                mode="FEED";
            }
            warga= getIntent().getParcelableExtra("Warga");
            if (warga!=null){
                mode="WARGA";
            }
            group= getIntent().getParcelableExtra("TGROUP");
            if (group!=null){
                mode="GROUP";
            }

            isForceRotate=getIntent().getBooleanExtra("FORCE_ROTATE",false);
        }

        // SaveImage looks the image up in the ImageLoader disk cache, which only remotely loaded
        // images reach, so the button is offered for remote images only.
        if (IsLocal){
            fabSave.setVisibility(View.GONE);
        }else{
            fabSave.setVisibility(View.VISIBLE);
        }


        // Disk caching is what lets SaveImage find the downloaded file by its URL; the launcher
        // icon is shown while loading, on failure and for an empty URI.
        optionsBox = new DisplayImageOptions.Builder()
                .showImageOnFail(R.mipmap.ic_launcher)
                .showStubImage(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.mipmap.ic_launcher)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        imageListener = new ImageDisplayListener();

        if (isForceRotate){
            imgFull.setRotation(90);
        }

        if (IsLocal){
            imgFull.setImageBitmap(LoadPhoto(data));
        }else{
            imageLoader.displayImage(data,imgFull, optionsBox, imageListener);
        }
    }

    /**
     * Returns null for the sentinel NOTHING, when orientation correction throws IOException, or
     * when it yields no bitmap; a null result leaves the view empty.
     */
    private Bitmap LoadPhoto(String SourceFileName){
        if (!SourceFileName.equals("NOTHING")){
            Uri ImageURI = Uri.parse(SourceFileName);
            try {
                Bitmap mbitmap=MyUtils.GetCorrectlyOrientedImage(this,ImageURI,"URI");
                if (mbitmap==null){
                    return null;
                }else{

                    return mbitmap;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * The list is static, so it is shared by all instances for the life of the process. Each URI
     * fades in over 500 ms only the first time it is shown; later displays appear at once.
     */
    private static class ImageDisplayListener extends SimpleImageLoadingListener {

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


    private void SaveImage(){
        Toast.makeText(this,getString(R.string.ssaving),Toast.LENGTH_SHORT).show();

        // The cache file's name becomes the saved name, e.g. a cache entry named abc is saved as
        // abc.jpg, so saving the same URL again overwrites the earlier copy.
        File file = ImageLoader.getInstance().getDiskCache().get(data);
        Log.i("ActivityShowFullImage","Path="+file.getAbsolutePath());

        // The drawing cache renders what the view currently shows. The copy made by createBitmap
        // stays valid after destroyDrawingCache releases the cache below.
        imgFull.setDrawingCacheEnabled(true);
        imgFull.buildDrawingCache();

        Bitmap bitmap = Bitmap.createBitmap(imgFull.getDrawingCache());
        String filename=file.getName();

        String fName=filename+".jpg";
        String newFile = CreateDirectoryAndSaveFile(bitmap,fName);
        imgFull.destroyDrawingCache();

        Dbase dbase = new Dbase(this);

        // Only in FEED mode is the saved file's URI stored against the feed's UID; newFile is null
        // if writing failed.
        if (mode.equals("FEED")){
           dbase.FeedSetLocalFileSuri(feed.UID,newFile);
        }

        Toast.makeText(this,getString(R.string.sdone),Toast.LENGTH_SHORT).show();
    }

    /**
     * Joins paths by plain concatenation, so both directory arguments must end with a separator.
     * Copies in 1 KB chunks and logs any failure instead of throwing it.
     */
    private void CopyFile(String sourcePath, String sourceFile, String destPath){
        try {
            File f1 = new File(destPath);
            if (!f1.exists()) {
                f1.mkdirs();
            }

            InputStream in = new FileInputStream(sourcePath + sourceFile);
            OutputStream out = new FileOutputStream(destPath + sourceFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();


        } catch (FileNotFoundException fnfe1) {
            Log.e("ActivityShowFullImage", fnfe1.getMessage());
        }
        catch(Exception e){
            Log.e("ActivityShowFullImage", e.getMessage());
        }


    }


    private String CreateDirectoryAndSaveFile(Bitmap imageToSave, String fileName) {
        File direct = new File(Environment.getExternalStorageDirectory() + "/kawalo/pictures");

        if(!direct.exists()) {
            File wallpaperDirectory = new File("/sdcard/kawalo/pictures/");
            wallpaperDirectory.mkdirs();
            Log.i("ActivityShowFullImage","dir.wargakita.NOT EXIST");
        }

        File file = new File(new File("/sdcard/kawalo/pictures/"), fileName);
        if (file.exists()) {
            Log.i("ActivityShowFullImage","exist.filename="+fileName);
            file.delete();
        }
        try {
            Log.i("ActivityShowFullImage","new.filename="+fileName);
                FileOutputStream out = new FileOutputStream(file);
                try {
                    imageToSave.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                galleryAddPic(file);
                return Uri.fromFile(file).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * From Android 4.4 the scanner is asked to index just this file; earlier versions get a
     * media-mounted broadcast for the whole external storage.
     */
    public void galleryAddPic(File f) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(f);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
        }else{
            this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" +  Environment.getExternalStorageDirectory())));
        }
    }

}
