/*
 * Shows the failure message that WifiConnection holds and, on Retry, opens AppStart so setup can
 * begin again. The Retry label is switched to Chinese when AppStart.language is "zh".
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
import com.telraren.streamer.R;

/**
 * Shows why setup or the search failed (WifiConnection.getErrorMessage()) and leads back to
 * AppStart, where setup starts again.
 */
public class SetupFailure extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_setup_failure);

        TextView errorMessage = findViewById(R.id.errorMessage);
        // The text comes from a static getter on WifiConnection, not from this activity's intent.
        errorMessage.setText(WifiConnection.getErrorMessage());

        Button retry = findViewById(R.id.retry);
        // Only the Chinese label is set in code; any other language keeps the layout's own text.
        if (AppStart.language.equals("zh")) retry.setText(R.string.retry_zh);

        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so it stays on the back stack below AppStart.
                Intent intent = new Intent(SetupFailure.this, AppStart.class);
                startActivity(intent);
            }
        });
    }
}
