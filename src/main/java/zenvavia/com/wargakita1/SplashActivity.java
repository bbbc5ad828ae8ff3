/*
 * Shows an animated ball for about four seconds, then opens ActivityMain and closes itself. A
 * background thread does the waiting and polls the animate flag. onDestroy clears that flag, so
 * leaving the splash early stops the navigation.
 */
package zenvavia.com.wargakita1;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import zenvavia.com.wargakita1.widget.LVPlayBall;

public class SplashActivity extends AppCompatActivity {
    //====================================View Var
    LVPlayBall mLVPlayBall;
    //=============================Declare Variable
    volatile boolean animate=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        StartBall();
        WaitForAck();
    }

    @Override
    protected void onDestroy() {
        animate=false;
        super.onDestroy();
    }

    //=========================StartBall
    private void StartBall(){
        mLVPlayBall      = findViewById(R.id.lv_playball);
        mLVPlayBall.setViewColor(Color.YELLOW);
        mLVPlayBall.setBallColor(Color.GREEN);
        mLVPlayBall.startAnim();
    }
    //==========================Thread To Ack
    private void WaitForAck(){
        Thread th=new Thread(){
            @Override
            public void run(){
                // icount takes the values 0 through 3 before the loop condition fails at 4. That
                // gives four one-second sleeps, about 4 s in all, with animate checked before each
                // sleep and once more after the loop.
                int icount=0;
                try{
                    do {
                        if (!animate)
                            return;
                        sleep(1000);    //sleep 1
                        icount++;
                    }while (icount<=3);
                    if (!animate)
                        return;
                    //==========GO TO MAIN
                    finish();
                    Intent myIntent = new Intent(getApplicationContext(), ActivityMain.class);
                    startActivity(myIntent);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        };
        th.start();
    }

    @Override
    public void onBackPressed() {
        //disable back button..kawalo strict.
        if (getString(R.string.app_name).equals("Kawalo Strict"))
            Toast.makeText(this,"Please wait...",Toast.LENGTH_LONG).show();
        else
            super.onBackPressed();
    }
}
