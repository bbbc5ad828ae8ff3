/*
 * Lists runtime entries passed in the LIST_RUNTIME extra, one line per entry showing its date and
 * message, in the order the list arrives.
 */
package zenvavia.com.wargakita1;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import zenvavia.com.wargakita1.model.TRuntime;

import java.util.List;

public class StatActivity extends AppCompatActivity {

    TextView tvText;

    List<TRuntime> lRuntime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);

        tvText=findViewById(R.id.TEXT_STATUS_ID);

        Bundle extras=getIntent().getExtras();

        // With extras but an empty list, only this header is shown; without extras the view shows
        // No Data.
        String Buffer="Latest on TOP\n";
        if (extras!=null){
            lRuntime=extras.getParcelableArrayList("LIST_RUNTIME");
            if (lRuntime.size()>0){
                for (int i=0;i<lRuntime.size();i++)
                    Buffer+=lRuntime.get(i).RunDate + " : "+lRuntime.get(i).Message+"\n";
            }

            tvText.setText(Buffer);

        }   else {
            tvText.setText("No Data");
        }


    }
}
