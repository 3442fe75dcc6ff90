/*
 * Shows the activity_led_status layout and holds no other state or behavior.
 */
package crop.computer.askey.spiderwifimesh.installation.firstnode.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import crop.computer.askey.spiderwifimesh.R;

public class LedStatusActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led_status);
    }
}
