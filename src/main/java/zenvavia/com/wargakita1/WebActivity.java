/*
 * Shows a web page whose address and title come from the URL and TITLE intent extras, with
 * JavaScript enabled. A progress dialog covers the first load and each link the user follows. The
 * WebViewClient dismisses the dialog when a page finishes loading.
 */
package zenvavia.com.wargakita1;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends AppCompatActivity {

    WebView web;
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        pd=new ProgressDialog(this);
        pd.setMessage("Loading...");
        pd.show();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        fab.setVisibility(View.GONE);

        web=findViewById(R.id.wvNews);

        Bundle extras=getIntent().getExtras();
        // Without extras both strings stay empty, so an empty URL is loaded and the title is
        // blank.
        String URL="";  String TITLE="";
        if (extras!=null){
            URL=extras.getString("URL");
            TITLE=extras.getString("TITLE");
        }

        //set activity TITLE
        setTitle(TITLE);

        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(URL);


        // Link clicks load in this same WebView rather than in an outside browser, and the
        // progress dialog is shown again if it had been closed.
        web.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {

                //show the progress dialog again while the new page loads
                if (!(pd.isShowing()))
                    pd.show();

                view.loadUrl(url);
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url){
                System.out.println("on finish");
                if(pd.isShowing()){
                    pd.dismiss();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog here prevents the leaked-window error Android logs for a dialog
        // still showing when its activity is destroyed.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if(web.canGoBack()){
            web.goBack();
        }else{
            super.onBackPressed();
        }
    }
}
