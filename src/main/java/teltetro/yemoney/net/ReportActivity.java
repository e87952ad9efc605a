package teltetro.yemoney.net;

import android.support.v7.app.AppCompatActivity;

/** A screen of the larger program; its own logic is not in these files. */
public class ReportActivity extends AppCompatActivity {
}
