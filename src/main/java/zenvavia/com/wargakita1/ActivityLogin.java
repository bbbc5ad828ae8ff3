package zenvavia.com.wargakita1;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.apache.log4j.Logger;

import zenvavia.com.wargakita1.cloud.NetService;
import zenvavia.com.wargakita1.data.BroadcastData;
import zenvavia.com.wargakita1.data.ConfigStorage;
import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.model.Warga;
import zenvavia.com.wargakita1.utils.ALogger;

/**
 * Logs in with the stored profile's e-mail and password: NetService started with STARTROUTINE
 * opens the session, and ThConnection reports the ws_loginuser_v35 result here while
 * LoginViaUI is set.
 */
public class ActivityLogin extends AppCompatActivity {
    private Logger logger = null;
    private MyServiceBroadcastReceiver MySvcReceiver;
    IntentFilter svcfilter;
    private EditText inputEmail, inputPass;
    private Button btnLogin;
    private ProgressBar progressBar;

    public NetService MyService = null;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            MyService = ((NetService.MyBinder) binder).getService();
            if (MyService != null)
                StartMyService(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            MyService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (logger == null)
            logger = ALogger.getLogger(ActivityLogin.class);

        inputEmail = findViewById(R.id.input_email);
        inputPass = findViewById(R.id.input_pass);
        btnLogin = findViewById(R.id.btn_login);
        progressBar = findViewById(R.id.pbLogin);

        // A profile stored by the sign-up already holds the e-mail to log in with.
        Warga mine = new ConfigStorage(this).GetMyProfile();
        if (mine != null && !mine.Email.equals("EMPTY"))
            inputEmail.setText(mine.Email);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoLogin();
            }
        });
        findViewById(R.id.tvForgotPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DoForgotPass();
            }
        });
        findViewById(R.id.tvSignup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityLogin.this, ActivityRegistration.class));
                finish();
            }
        });

        MySvcReceiver = new MyServiceBroadcastReceiver();
        svcfilter = new IntentFilter();
        svcfilter.addAction(Constant.BCASTACTION_WARGAKITA);
    }

    private boolean IsInputValid(boolean withPass) {
        String email = inputEmail.getText().toString().trim();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            inputEmail.setError(getString(R.string.err_msg_email));
            inputEmail.requestFocus();
            return false;
        }
        if (withPass && inputPass.getText().toString().isEmpty()) {
            inputPass.setError(getString(R.string.err_msg_password));
            inputPass.requestFocus();
            return false;
        }
        return true;
    }

    private void DoLogin() {
        if (!IsInputValid(true))
            return;

        ConfigStorage cfg = new ConfigStorage(this);
        Warga mine = cfg.GetMyProfile();
        if (mine == null)
            mine = new Warga();
        mine.Email = inputEmail.getText().toString().trim();
        mine.Password = inputPass.getText().toString();
        cfg.SetMyProfile(mine);
        cfg.SetLoginViaUI(true);

        ProgressShow(true);
        StartMyService(true);
    }

    private void DoForgotPass() {
        if (!IsInputValid(false) || MyService == null)
            return;
        ProgressShow(true);
        ReqResp rr = new ReqResp();
        rr.JsonAdd("Email", inputEmail.getText().toString().trim());
        rr.SetRequest(Constant.RECEIVER_ACTIVITYID_LOGIN, ReqResp.REQUEST_FORGOTPASS);
        MyService.ForgotPass(rr);
    }

    private void ProgressShow(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnLogin.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * With routine true the service opens the session with the stored profile; otherwise it is
     * only started, for ForgotPass.
     */
    public void StartMyService(boolean routine) {
        Intent svcIntent = new Intent(this, NetService.class);
        svcIntent.putExtra("STARTROUTINE", routine);
        svcIntent.putExtra(Constant.EXTRA_ORIGINATOR, Constant.RECEIVER_ACTIVITYID_LOGIN);
        startService(svcIntent);
    }

    public class MyServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null)
                return;
            BroadcastData bd = intent.getParcelableExtra(Constant.EXTRA_BROADCASTDATA);
            if (bd == null || bd.rr == null)
                return;
            if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_LOGIN))
                HandleBroadcast(bd.rr);
            // A failed login ends the session thread only after its 15 s pause (ThConnection);
            // a new try can start once the service has dropped it.
            if (bd.to.equals(Constant.RECEIVER_ACTIVITYID_SERVICE) && bd.rr.ReqCode.equals("SESSION_EXIT"))
                btnLogin.setEnabled(true);
        }
    }

    private void HandleBroadcast(ReqResp rr) {
        logger.info("BCAST.rr.ReqCode=" + rr.ReqCode + ",RespCode=" + rr.RespCode + ",ErrorCode=" + rr.ErrorCode);
        if (rr.ReqCode.equals(Constant.REQUEST_LOGIN)) {
            ProgressShow(false);
            new ConfigStorage(this).SetLoginViaUI(false);
            if (rr.RespCode.equals("OK")) {
                startActivity(new Intent(this, ActivityMain.class));
                finish();
                return;
            }
            btnLogin.setEnabled(false);
            AlertBox(getString(R.string.alg_loginfailed), ErrorText(rr.ErrorCode));
        }
        if (rr.ReqCode.equals(ReqResp.REQUEST_FORGOTPASS)) {
            ProgressShow(false);
            if (rr.RespCode.equals("OK"))
                AlertBox(getString(R.string.alg_forgotpass), getString(R.string.alg_passsent));
            else
                AlertBox(getString(R.string.alg_forgotpass), ErrorText(rr.ErrorCode));
        }
    }

    /**
     * The server's codes (EMAIL_NOT_EXIST, INVALID_PASSWORD, DBASE_LINK_ERROR, DBASE_SELECT_ERROR);
     * every other code comes from Http when the server could not be reached or read.
     */
    private String ErrorText(String code) {
        if (code.equals("EMAIL_NOT_EXIST"))
            return getString(R.string.alg_emailnotexist);
        if (code.equals("INVALID_PASSWORD"))
            return getString(R.string.alg_invalidpass);
        if (code.startsWith("DBASE_"))
            return getString(R.string.alg_dbaseerror);
        return getString(R.string.alg_neterror);
    }

    private void AlertBox(String title, String msg) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(MySvcReceiver, svcfilter);
        bindService(new Intent(this, NetService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(MySvcReceiver);
        unbindService(mConnection);
    }

    /**
     * Main sent the user here because there is no session, so Back leaves the app, and the
     * service is stopped as ActivityRegistration does.
     */
    @Override
    public void onBackPressed() {
        if (MyService != null) {
            MyService.KillConnection();
            MyService.stopForeground(true);
            stopService(new Intent(this, NetService.class));
        }
        finishAffinity();
    }
}
