/*
 * Records microphone audio to AMR files in the kawalo/audio folder on external storage and plays
 * recordings back between two bundled radio sounds. The constructor creates that folder tree.
 * StartRecording names each take with createTempName and caps it at five minutes; StopRecording,
 * or the max-duration callback, then copies the take's name into fn. PlayAudio plays radio_start,
 * whose completion calls StartAudioPlaying on the file, whose completion calls PlayEnd for
 * radio_end, so mPlayer is replaced three times per playback. One MediaRecorder and one
 * MediaPlayer are held at a time, and IsSavingAudio and IsPlayingAudio track their state.
 */
package zenvavia.com.wargakita1.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import zenvavia.com.wargakita1.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

public class Briker {
    MediaRecorder mRecorder;
    MediaPlayer mPlayer;
    /**
     * Full path of the latest take; it is set when recording starts and returned by GetPath.
     */
    String mFileName;
    /**
     * Name of the take in progress, produced by createTempName; it is copied into fn only once the
     * take ends.
     */
    String tempFn;
    private Logger logger = null;
    /**
     * Counter appended to every generated name so two names made in the same second still differ.
     */
    Integer iNumID=0;
    public boolean IsSavingAudio=false;
    boolean IsPlayingAudio=false;
    Context ctx;
    String userid, fn;

    public Briker(Context ctx, String userid) {
        if(logger==null) {
            logger = ALogger.getLogger(Briker.class);
        }
        this.ctx=ctx;
        this.userid=userid;
        // Default name until a take finishes: userid "u7" gives "u7_brik.amr".
        fn=this.userid+"_brik.amr";
        File outputFile1 = new File(Environment.getExternalStorageDirectory() + "/kawalo/audio");
        if (outputFile1.exists()) {
            logger.info( "Folder EXIST.");
        } else {
            // Starts true so an already existing parent folder counts as success and only the
            // audio subfolder is made.
            boolean isCreated=true;
            File parentDir = new File(Environment.getExternalStorageDirectory() + "/kawalo");
            if(!parentDir.exists()) {
                isCreated = parentDir.mkdir();
            }
            if(isCreated) {
                File newD = new File(Environment.getExternalStorageDirectory() + "/kawalo/audio");
                if (newD.mkdir()) {
                    logger.info( "audio Folder created.");
                } else {
                    logger.info( "ERROR creating audio Folder.");
                }
            }
            else{
                logger.info( "ERROR creating wargakita Folder.");
            }
        }
    }

    public String GetPath(){
        return mFileName;
    }

    public String GetFileName(){
        return fn;
    }

    public boolean StartRecording() {
        if(!this.hasMicrophone()){
            logger.info("No MIC!. Aborted.");
            IsSavingAudio=false;
            return false;
        }
        mRecorder = new MediaRecorder();
        // Ends the take itself when the limit set below is hit, so a later StopRecording finds
        // mRecorder null.
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
                // 800 is MediaRecorder's max-duration-reached info code, raised once the 300000 ms
                // limit passes.
                if (i== 800){
                    mRecorder.stop();
                    mRecorder.release();
                    mRecorder=null;
                    fn=tempFn;
                    logger.info("start_record.DURATION EXCEED(5 minutes).timo.mrec.destroyed.");
                }
            }
        });
        if (mRecorder != null){
            tempFn=this.createTempName(userid);
            // MediaRecorder needs the source before the output format, and the format before the
            // output file and encoder; all of them must come before prepare(), so keep this order.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mFileName=Environment.getExternalStorageDirectory()+"/kawalo/audio/"+tempFn;
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setAudioChannels(1);
            // 300000 ms = 5 × 60 × 1000, the five-minute cap that fires the info callback above.
            mRecorder.setMaxDuration(300000);//5 MENIT
            logger.info("start_record.location="+tempFn);
        }
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            logger.info("prepare() failed");
            // The recorder is released and nulled so StopRecording sees no active take.
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            IsSavingAudio=false;
            return false;
        }
        mRecorder.start();
        IsSavingAudio=true;
        return true;
    }

    public boolean StopRecording(){
        // The flag is saved before it is cleared, so a call with no recorder still reports whether
        // a take had been marked as running.
        boolean wasSaving=IsSavingAudio;
        IsSavingAudio=false;
        if (mRecorder != null){
            logger.info("stop_record="+tempFn);
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                //delete the file
                File temp= new File(mFileName);
                // Reached when stop() throws, as MediaRecorder does when no valid data was
                // captured, for example when it is stopped right after start; the unusable file is
                // removed and false returned, while the finally block still releases the recorder.
                temp.delete();
                return false;
            } finally {
                mRecorder.release();
                mRecorder=null;
            }
            mRecorder = null;
            IsSavingAudio=false;
            mFileName=Environment.getExternalStorageDirectory()+"/kawalo/audio/"+tempFn;
            // Only a finished take replaces fn, so GetFileName keeps naming the last completed
            // recording.
            fn=tempFn;
            return true;
        }
        else{
            logger.info("stop_record.nothing.");
            // With no recorder, for example after the five-minute callback has already stopped it,
            // the earlier flag value is returned.
            return wasSaving;
        }
    }

    protected boolean hasMicrophone(){
        if(ctx!=null) {
            logger.info("MIC Check.");
            PackageManager pmanager = this.ctx.getPackageManager();
            return pmanager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        }
        // Without a context, the device is treated as having no microphone, so StartRecording
        // aborts.
        return false;
    }

    /**
     * Last step of the playback chain: it plays radio_end, and its completion only clears
     * IsPlayingAudio.
     */
    private void PlayEnd() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            IsPlayingAudio=false;
        }
        mPlayer = MediaPlayer.create(ctx, R.raw.radio_end);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                IsPlayingAudio=false;
                logger.info("Play.end.");
            }
        });
        mPlayer.start();
    }

    /**
     * Middle step: it plays the named file from kawalo/audio and hands off to PlayEnd on
     * completion. Prepare or file errors are only logged, and PlayEnd is then not reached.
     */
    private void StartAudioPlaying(String filename){
        //bersihkan yang lama sebelum play
        if (mPlayer!= null) {
            mPlayer.release();
            mPlayer=null;
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                PlayEnd();
            }
        });
        try {
            String local_path=Environment.getExternalStorageDirectory().getAbsolutePath()+"/kawalo/audio/"+filename;
            // Below API 16 the source is set from an open stream's descriptor; MediaPlayer allows
            // the stream to be closed once setDataSource returns.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                File file = new File(local_path);
                FileInputStream stream = new FileInputStream(file);
                mPlayer.setDataSource(stream.getFD());
                stream.close();
                logger.info("SDK<16.SetDataSource(FD).");

            } else {
                mPlayer.setDataSource(local_path);
                logger.info("SDK>=16.SetDataSource(fname).");
            }
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            logger.info("prepare() failed : "+e.getMessage());
        }
    }

    /**
     * Starts radio_start and returns true at once; the recording itself starts from this player's
     * completion callback.
     */
    public boolean PlayAudio(String filename) {
        //bersihkan yang lama sebelum play
        if (mPlayer!= null) {
            mPlayer.release();
            mPlayer=null;
        }
        mPlayer = MediaPlayer.create(ctx, R.raw.radio_start);
        mPlayer.setVolume(1f, 1f);
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                StartAudioPlaying(filename);
            }
        });
        // Set here and cleared only by PlayEnd's completion, so it spans all three sounds.
        IsPlayingAudio=true;
        logger.info("Playing :"+filename+"...");
        mPlayer.start();
        return true;
    }

    /**
     * Builds prefix + two-digit year, day, month, hour, minute, second + counter + ".amr"; prefix
     * "u7", stamp T and counter 0 give "u7" + T + "0.amr", and the counter becomes 1.
     */
    public String createTempName(String prefix) {
        String ts = new SimpleDateFormat("yyddMMHHmmss", Locale.getDefault()).format(new Date());
        String postfix = prefix+ts+iNumID.toString();
        String s1= postfix +".amr";
        iNumID+=1;
        return s1;
    }
}
