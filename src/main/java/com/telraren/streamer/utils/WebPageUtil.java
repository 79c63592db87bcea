/*
 * Probes a URL with OkHttp and reports whether it answers with a page whose opening 200 characters
 * contain "<title>iFi". The request is synchronous, so callers must run it off the Android main
 * thread.
 */
package com.telraren.streamer.utils;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebPageUtil {
    /**
     * Starts false; set true on a match, false on any exception, and otherwise left as it was.
     */
    private boolean reachable;

    public Boolean isReachableUrl(String urlString) {
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(1000, TimeUnit.MILLISECONDS)
                .build();


        try {
            System.out.println("运行网页请求工具成功！");

            Request request = new Request.Builder()
                    .url(urlString)
                    .build();
            Call call = okHttpClient.newCall(request);

            Response response = call.execute();
            // 判断请求是否成功
            if(response.isSuccessful()){
                String content = response.body().string();
                // Only the start of the page is searched, so the title tag must appear within the
                // first 200 characters.
                content = content.substring(0, Math.min(200, content.length()));
                if(content.contains("<title>iFi")){
                    reachable = true;
                }
            }
            response.close();
        } catch (Exception e) {
            reachable = false;
            e.printStackTrace();
            System.out.println("运行网页请求工具失败！");
        }

        return reachable;
    }
}
