/*
 * Shows the device's web page in a WebView, using the address found by Scanner in
 * Scanner.localUrl. With no address yet, it hands control back to AppStart and closes. Otherwise
 * it saves the address as "url" in the "data" preferences, where Scanner tries it first on the
 * next launch, and loads it with JavaScript on. The back key steps through the WebView's history
 * before leaving the screen.
 */
package com.telraren.streamer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class IfiPlayer extends AppCompatActivity {

    private String mainViewUrl;
    private WebView mainView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        mainView = findViewById(R.id.web_view);
        // The view stays hidden until goIfiWeb has an address to load.
        mainView.setVisibility(View.GONE);

        //尚無連結時回到AppStart
        if(Scanner.localUrl == null){
            Intent intent = new Intent(IfiPlayer.this, AppStart.class);
            startActivity(intent);
            finish();
            // The return keeps onCreate from saving or loading a null address after finish.
            return;
        }

        this.mainViewUrl = Scanner.localUrl;
        System.out.println("运行webview链接：" + mainViewUrl);

        SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
        // commit writes synchronously, so the address is stored before the page starts loading.
        sp.edit().putString("url", mainViewUrl).commit();
        goIfiWeb();
    }


    /*---------------------------- WEBVIEW SETTING -------------------------------*/

    public void goIfiWeb() {
        try {
            if (mainViewUrl != null || Scanner.localUrl != null){
                mainView.setVisibility(View.VISIBLE);
                mainView.loadUrl(mainViewUrl);
                mainView.setWebViewClient(new WebViewClient());
                WebSettings settings = mainView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 重写返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        // Back pages through the site's history first; only at its first page does the key close
        // the screen.
        if (mainView.canGoBack()) {
            mainView.goBack();  //WebView页面退回
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
