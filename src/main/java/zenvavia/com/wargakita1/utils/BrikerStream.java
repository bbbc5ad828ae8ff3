/*
 * Plays an audio stream from a URL, with a bundled radio_start cue before it and radio_end after
 * it. PlayWT plays the cue, and its completion calls StartStream, which replaces the player and,
 * on the first toggle, runs the Player AsyncTask that sets the data source and prepares off the UI
 * thread. onPostExecute then starts playback or resets on failure. Stream completion calls
 * PlayEnd, whose completion sets IsPlayDone. ThreadPlayWT runs this from a thread that polls
 * IsPlayDone every second, while ThreadPlayWTDontWait adds a watchdog that stops the player if
 * prepared stays false. mediaPlayer, prepared, playPause, intialStage and IsPlayDone are shared
 * across these threads and callbacks.
 */
package zenvavia.com.wargakita1.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import zenvavia.com.wargakita1.R;

import java.io.IOException;

import org.apache.log4j.Logger;

public class BrikerStream {
    String murl;
    private MediaPlayer mediaPlayer;
    Context ctx;
    private Logger logger=null;
    /**
     * Toggle state: false means the next StartStream call starts or resumes, true means it pauses.
     */
    boolean playPause=false;
    /**
     * While true, StartStream prepares the stream through Player instead of resuming.
     */
    boolean intialStage = true;
    /**
     * Written by the AsyncTask worker and read by the watchdog thread.
     */
    volatile Boolean prepared=false;
    /**
     * Set when the end cue finishes or when prepare fails; ThreadPlayWT polls it to learn that the
     * sequence is over.
     */
    public volatile boolean IsPlayDone=false;

    public BrikerStream(Context cx,String fromURL) {
        murl=fromURL;
        if(logger==null) {
            logger = ALogger.getLogger(BrikerStream.class);
        }
        // PlayWT and StartStream each release and replace this player before use.
        this.mediaPlayer=new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        logger.info("BrikerStream().NEW.Streaming From: "+murl);
        this.ctx=cx;
    }

    private void StartStream(){
        // The cue player that just completed is released; a new player starts idle, which
        // setDataSource requires.
        if (mediaPlayer!= null) {
            mediaPlayer.release();
            mediaPlayer=null;
        }
        mediaPlayer=new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setVolume(1f, 1f);

        if (!playPause) {
            if (intialStage) {
                // The task receives the URL and works on whatever player the mediaPlayer field
                // holds when doInBackground runs.
                new Player().execute(murl);
            } else {
                if (!mediaPlayer.isPlaying())
                    this.mediaPlayer.start();
            }
            playPause = true;
        } else {
            if (mediaPlayer.isPlaying())
                this.mediaPlayer.pause();
            playPause = false;
        }
    }

    /**
     * Plays radio_start through mediaPlayer and returns at once; the stream begins only from this
     * cue's completion callback.
     */
    public boolean PlayWT() {
        //bersihkan yang lama sebelum play
        if (mediaPlayer!= null) {
            mediaPlayer.release();
            mediaPlayer=null;
        }
        mediaPlayer = MediaPlayer.create(ctx, R.raw.radio_start);
        mediaPlayer.setVolume(1f, 1f);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                logger.info("BrikerStream.TUT.Done.");
                StartStream();
            }
        });
        logger.info("BrikerStream.Playing.TUT...");
        mediaPlayer.start();
        return true;
    }

    /**
     * Final step: it plays radio_end after the stream completes and sets IsPlayDone when that
     * finishes, which ends the ThreadPlayWT polling loop.
     */
    private void PlayEnd() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = MediaPlayer.create(ctx, R.raw.radio_end);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                logger.info("BrikerStream.Play.KRESEK.End.");
                IsPlayDone=true;
            }
        });
        mediaPlayer.start();
        logger.info("BrikerStream.Play.KRESEK.");
    }

    /**
     * Returns true at once; the started thread runs PlayWT, then sleeps in one-second steps until
     * IsPlayDone turns true.
     */
    public boolean ThreadPlayWT(){
        logger.info("BrikerStream. ThreadPlayWT.START="+murl);
        // Cleared before the thread starts, so a value left from an earlier run does not end the
        // wait at once.
        IsPlayDone=false;
        final Thread playth = new Thread() {
            @Override
            public void run(){
                try {
                    PlayWT();
                    while (IsPlayDone==false){
                        sleep(1000);
                    }
                    logger.info("BrikerStream.ThreadPlayWT.STOP");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        playth.start();
        return true;
    }

    /**
     * Waits 200 ms, starts the prepare watchdog, then plays the cue; nothing waits for the
     * sequence to end.
     */
    public boolean ThreadPlayWTDontWait(){
        logger.info("BrikerStream.ThreadPlayWTDontWait.start="+murl);
        final Thread playth = new Thread() {
            @Override
            public void run(){
                try {
                    sleep(200);
                    StreamTimeOutCheck();
                    PlayWT();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        playth.start();
        return true;
    }

    /**
     * Runs on its own thread and checks prepared once a second; it returns true as soon as that
     * thread starts.
     */
    public boolean StreamTimeOutCheck(){
        logger.info("BrikerStream.StreamTimeOutCheck.start="+murl);
        final Thread strth = new Thread() {
            @Override
            public void run(){
                try {
                    int i=0;
                    while (prepared==false) {
                        sleep(1000);
                        i+=1;
                        // not prepared within about 6 seconds: give up on the stream
                        if (i>5 && prepared==false) {
                            logger.info("BrikerStream.StreamTimeOutCheck.Stopping MP");
                            // Copied to a local so the null check and the stop() call act on the
                            // same player even if another thread replaces the field.
                            MediaPlayer mp = mediaPlayer;
                            if (mp != null) {
                                try {
                                    mp.stop();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        strth.start();
        return true;
    }

    /**
     * prepare() on a network source blocks while buffering, so it runs in doInBackground;
     * onPreExecute and onPostExecute run on the UI thread.
     */
    class Player extends AsyncTask<String, Void, Boolean> {
        public Player() {
            logger.info("BrikerStream.AT.Player.Constructor.");
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            logger.info("BrikerStream.Buffering...");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                mediaPlayer.setDataSource(strings[0]);
                // Registered before prepare; at stream end it resets the toggle state so a later
                // StartStream prepares again, then replaces the player with the end cue.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        logger.info("BrikerStream. Stream. onCompletion.For=" + strings[0]);
                        intialStage = true;
                        playPause = false;
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        PlayEnd();
                    }
                });
                mediaPlayer.prepare();
                // Set only after prepare() returns, which is the signal the watchdog waits for.
                prepared=true;
            } catch (IllegalArgumentException e) {
                logger.info("BrikerStream.IllegalArgument:"+e.getMessage());
                prepared=false;
                e.printStackTrace();
            } catch (SecurityException e) {
                prepared=false;
                e.printStackTrace();
            } catch (IllegalStateException e) {
                prepared=false;
                e.printStackTrace();
            } catch (IOException e) {
                prepared=false;
                e.printStackTrace();
            }
            // Any caught exception leaves prepared false, which sends onPostExecute down the
            // failure branch.
            return prepared;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success, playback starts, and later toggles resume instead of preparing again.
            if (result==true){
                logger.info("BrikerStream.Play Stream.onPostExecute.Prepared//"+result);
                mediaPlayer.start();
                intialStage = false;
            }
            else{
                logger.info("BrikerStream.Prepared.FAILED.Abort.");
                intialStage = true;
                playPause = false;
                mediaPlayer.stop();
                mediaPlayer.reset();
                // A failure still ends the sequence, so a ThreadPlayWT waiter is released without
                // the end cue.
                IsPlayDone=true;
            }
        }
    }
}
