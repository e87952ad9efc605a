package teltetro.yemoney.net;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The "full version" home of the larger program; its own logic is not in these files. Like
 * Main2Activity, it finishes at once when started with "isclose" = "okis".
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("okis".equals(getIntent().getStringExtra("isclose"))) {
            finish();
        }
    }
}
