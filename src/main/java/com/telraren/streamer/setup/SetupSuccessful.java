/*
 * Last setup screen, with a choice between opening IfiPlayer and going to the device home screen.
 * The texts switch to the Chinese strings when AppStart.language is "zh"; any other value keeps
 * the layout defaults.
 */
package com.telraren.streamer.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telraren.streamer.AppStart;
import com.telraren.streamer.IfiPlayer;
import com.telraren.streamer.R;

public class SetupSuccessful extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                 WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setup_completed);

        // Read once at creation, so a later change to AppStart.language does not update this
        // screen.
        String language = AppStart.language;

        Button streamerButton = findViewById(R.id.streamerButton);
        streamerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the player on top of this screen, which stays on the back stack.
                Intent intent = new Intent(SetupSuccessful.this, IfiPlayer.class);
                startActivity(intent);
            }
        });

        Button homeButton = findViewById(R.id.homeButton);

        if(language.equals("zh")) {
            TextView successConnectionText = findViewById(R.id.successConnectionText);
            successConnectionText.setText(R.string.successConnectionText);

            streamerButton.setText(R.string.streamerButton);
            homeButton.setText(R.string.homeButton);
        }

        // To home screen
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The HOME intent with NEW_TASK brings up the launcher without finishing any of
                // this app's activities, so the app can be resumed where it was.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);
            }
        });
    }
}
