/*
 * Shows a fixed English notice that includes the device's Android release string, warning that
 * language switching may not work and suggesting English instead; closeWindow finishes the screen.
 */
package com.bribelor.ceyloncalendar;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

public class LanguageMessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_message);

        // The user-visible release name, such as "7.0", not the API level.
        String android_version = Build.VERSION.RELEASE;
        TextView tv = (TextView) findViewById(R.id.messageTv);
        tv.setText("You're using an android version "+android_version+" based Android device. Sometimes you selected language will not working properly with this android version. If you can't change the language properly, please select the english language always. And please try to update your device android.");
    }

    /**
     * Takes a View so its signature suits a layout onClick handler.
     */
    public void closeWindow(View view) {
        finish();
    }
}
