/*
 * Main menu screen of the app. On Android 6 and later it first makes sure three runtime
 * permissions are held, then sets up the menu: the buttons open other screens or dialogs, and a
 * background image is decoded. An image of the day is polled from a remote address every 11 s;
 * each request first loads the address in a short-lived WebView to collect cookies, then repeats
 * the request with OkHttp carrying those cookies. When the store app package is installed, the
 * screen binds to its update-check service and compares the version code it reports with its own.
 * Work moves between worker threads, the timer thread and runOnUiThread, because views, dialogs
 * and WebViews are only touched on the UI thread. Nearly every step has its own catch-all that
 * prints the error and carries on with the next step.
 */
package com.ixnovio.rokatshomar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.farsitel.bazaar.IUpdateCheckService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Startup order is onCreate, then initCompat, then either initP and a permission result or
 * initMain directly; onPause sets destroyed only when the screen is finishing, and onDestroy
 * unbinds the update service and cancels the polling timer.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Passed with the permission request; onRequestPermissionsResult never compares it, so any
     * permission result delivered to this activity goes through the same all-granted check.
     */
    public static int PERMISSION_REQUEST_CODE = 4736;
    /**
     * Permissions asked for at runtime on API 23 and later; the entry at index i here belongs with
     * the entry at index i in granted.
     */
    public String[] perms = {Manifest.permission.READ_PHONE_STATE,Manifest.permission.CALL_PHONE,Manifest.permission.SEND_SMS};
    /**
     * Set to true by initP for each permission already held when it checks; nothing in this class
     * resets an entry to false, and permissions granted later through the system dialog are not
     * written here.
     */
    public boolean[] granted = new boolean[]{false,false,false};

    /**
     * Assigned by initMain on the UI thread; they stay null until that block has run, so code that
     * runs earlier must not use them.
     */
    public AppCompatButton btn_2r, btn_3r, btn_4r, btn_cr, btn_jmt, btn_zkr, btn_tasbih, btn_review, btn_settings, btn_help, btn_about;
    /**
     * bgImg receives the bitmap decoded by loadBgImg; img_imageofday shows the polled image, gets
     * the empty drawable on a "no" reply and opens the caption dialog when tapped.
     */
    public AppCompatImageView bgImg, img_imageofday;

    /**
     * Counts retries of loadBgImg; only while it is 99 or less does a retry increment it and pause
     * for 200 ms, so at most 100 retries pause (20 s in total).
     */
    public int loadBgImgTryAgainTimes = 0;
    /**
     * Set by onPause when the screen is finishing; checkImageOfDay tests it on entry and returns
     * at once, so later timer ticks start no new fetches.
     */
    public boolean destroyed = false;
    /**
     * Created in the menu setup of initMain to poll for the image of the day and cancelled in
     * onDestroy; null until that setup has run.
     */
    public Timer timer = null;


    /**
     * Each of the three steps has its own catch, so a failing super call still lets the layout
     * load and a failing inflate still lets initCompat run. The menu is not wired here, because
     * initCompat first decides whether permissions have to be asked for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {super.onCreate(savedInstanceState);}catch (Throwable e){e.printStackTrace();}
        try { setContentView(R.layout.activity_main);}catch (Throwable e){e.printStackTrace();}

        try {
            initCompat();
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Start of setup, and also the retry path used by the button of the permission dialog. From
     * API 23 (M) dangerous permissions must be granted at runtime before the menu is set up; older
     * versions grant them at install time and go straight to initMain.
     */
    public void initCompat(){
        try{
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){initP();}else {initMain();}
        }catch (Throwable e){e.printStackTrace();}

    }

    /**
     * Checks each entry of perms on a worker thread and asks only for the ones missing. Example:
     * if READ_PHONE_STATE is held and the other two are not, granted becomes {true, false, false}
     * and the request lists CALL_PHONE and SEND_SMS. When none are missing, initMain runs directly
     * and no system dialog appears.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void initP(){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<String> permsToReq = new ArrayList<>();
                        for(int i=0;i<perms.length;i++){
                            // checkSelfPermission reports the current state, so a permission the
                            // user revoked in settings since the last run is asked for again.
                            if(ActivityCompat.checkSelfPermission(MainActivity.this,perms[i])==PackageManager.PERMISSION_GRANTED){
                                granted[i] = true;
                            }else {permsToReq.add(perms[i]);}
                        }
                        // Passing a sized array makes toArray return a String[] holding exactly
                        // the missing permissions, in the same order as perms.
                        String[] permissions = permsToReq.toArray(new String[permsToReq.size()]);
                        if(permissions.length>0){
                            // The answer arrives later in onRequestPermissionsResult, which calls
                            // initMain or shows the explanation dialog; nothing after this call
                            // waits for it.
                            ActivityCompat.requestPermissions(MainActivity.this,permissions,PERMISSION_REQUEST_CODE);
                        }else {initMain();}
                    }catch (Throwable e){e.printStackTrace();}
                }
            }).start();
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Counts the granted results and compares the count with the number of permissions asked for.
     * Example: three asked, two granted gives 2 < 3, so the dialog is shown instead of the menu.
     * If the request is interrupted and both arrays come back empty, 0 >= 0 holds and initMain
     * runs.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            int grantedcount = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED){grantedcount++;}
            }
            // All requested permissions must be granted for the menu to be set up; a single denial
            // leads to the dialog.
            if (grantedcount >= permissions.length) {
                initMain();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("اجازه دسترسی ixo62");
                builder.setMessage("ما برای عملکرد درست برنامه، نیاز به اجازه شما داریم. ixo61");
                // The only button restarts the whole check through initCompat, so the permissions
                // still missing are asked for again and this result method runs once more.
                builder.setPositiveButton("باشه ixo60", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try{
                            initCompat();
                        }catch (Throwable e){e.printStackTrace();}
                    }
                });
                // With cancelling turned off, back presses and taps outside do not close the
                // dialog; the button is the only way out, which keeps the user in the ask-again
                // loop until every permission is granted.
                builder.setCancelable(false);
                // The builder is prepared off the UI thread, but show() must run on the UI thread;
                // the styling below only works after show(), because the dialog creates its views
                // when shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            AlertDialog alertDialog = builder.show();
                            try {
                                // The title view's id comes from the support library, so it is
                                // looked up by name among this package's resources at runtime; the
                                // null check skips the styling when no such view is found.
                                TextView textView = alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                if (textView != null) {
                                    // Right gravity with TEXT_ALIGNMENT_GRAVITY makes the title
                                    // align to the right edge, since the text alignment then
                                    // follows the gravity set just before.
                                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                    textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                    textView.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1b));
                                }
                            }catch (Throwable e){e.printStackTrace();}
                            // Each styling step sits in its own try, so a missing view or font
                            // skips only that step and the dialog itself stays shown.
                            try {
                                TextView messageText = alertDialog.findViewById(android.R.id.message);
                                if (messageText != null) {
                                    messageText.setGravity(Gravity.RIGHT);
                                    messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                    messageText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                    messageText.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                }
                            }catch (Throwable e){e.printStackTrace();}
                            try {
                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                            }catch (Throwable e){e.printStackTrace();}

                            try {
                                // The cast takes the positive button's parent to be the
                                // LinearLayout that holds the buttons; if it is another type the
                                // cast throws and only this block is skipped. RTL direction with
                                // absolute LEFT gravity places the button row at the left edge.
                                LinearLayout linearLayout = (LinearLayout) (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent());
                                linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                linearLayout.setGravity(Gravity.LEFT);
                            }catch (Throwable e){e.printStackTrace();}
                        }catch (Throwable e){e.printStackTrace();}

                    }
                });
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Reads the stream line by line with the default charset and appends the platform line
     * separator after every line, the last one included. Example: lines "a" and "b" on a system
     * whose separator is "\n" give "a\nb\n". readLine drops "\n", "\r" and "\r\n" endings alike,
     * so a file with "\r\n" endings comes back with the platform separator. Empty input and any
     * read failure both give an empty string.
     */
    public static String convertStreamToString(java.io.InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            String newLine = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append(newLine);
            }
            // Closing the BufferedReader also closes the stream it wraps, so the caller's later
            // close has nothing left to release.
            reader.close();
            String res =  sb.toString();
            if((""+res.charAt(res.length()-1)).equals(newLine)){
                res = res.substring(0,res.length()-1);
            }
            return sb.toString();
        }catch (Throwable e){e.printStackTrace();}
        return "";
    }

    /**
     * Opens the path, hands the stream to convertStreamToString and closes it. A missing or
     * unreadable file is caught and gives an empty string, so a caller cannot tell it apart from
     * an empty file.
     */
    public static String getStringFromFile(String file){
        try {
            File fl = new File(file);
            FileInputStream fin = new FileInputStream(fl);
            String ret = convertStreamToString(fin);
            fin.close();
            return ret;
        }catch (Throwable e){e.printStackTrace();}
        return "";
    }

    /**
     * Runs once at startup and then on every timer tick. A request with req=hasimg decides the
     * next step: "no" swaps in the empty drawable, "yes" starts a second stage that fetches and
     * shows the image, and any other reply leaves the current picture in place. A failed request
     * also leaves it, because the reply then stays empty. Network calls run on their own threads,
     * and WebViews and view updates run on the UI thread.
     */
    public void checkImageOfDay(){
        try {
            // Only tested on entry: a run that has already started still finishes its requests and
            // view updates after the flag is set.
            if(destroyed){return;}
            // Called from the timer thread as well as the UI thread; this worker only logs and
            // posts, and the WebView is built on the UI thread below.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("RKH", "Trying to check whether today we have an image or not.");
                        try{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The page is opened in a WebView first so that its cookies can be sent with the HTTP request
                                        final WebView myWebView = new WebView(MainActivity.this);
                                        WebSettings webSettings = myWebView.getSettings();
                                        // With JavaScript on, cookies set by page scripts as well
                                        // as those set by response headers reach the shared
                                        // CookieManager before the cookie string is read.
                                        webSettings.setJavaScriptEnabled(true);
                                        myWebView.setWebViewClient(new WebViewClient() {
                                            @Override
                                            public void onPageFinished(WebView view, final String url) {
                                                try {super.onPageFinished(view, url);}catch (Throwable e){e.printStackTrace();}
                                                try {
                                                    CookieManager cookieManager = CookieManager.getInstance();
                                                    // getCookie returns the cookies stored for that
                                                    // address as one "name=value; name2=value2" string,
                                                    // or null when there are none; null becomes an empty
                                                    // Cookie header below.
                                                    final String cookie = cookieManager.getCookie("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php?req=hasimg");
                                                    // The WebView only serves to fill the CookieManager,
                                                    // so it is destroyed once the cookie string is read;
                                                    // onPageFinished runs on the UI thread, where
                                                    // destroy has to be called.
                                                    try{myWebView.destroy();}catch (Throwable e){e.printStackTrace();}
                                                    // Network I/O is not allowed on the UI thread, so
                                                    // the OkHttp request moves to a new worker.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                String rsp = "";
                                                                try{
                                                                    // A new client is built for each request, with 10 s
                                                                    // limits for connecting, reading and writing; a
                                                                    // server that stalls makes the call fail after that,
                                                                    // and rsp stays empty.
                                                                    final OkHttpClient client = new OkHttpClient.Builder()
                                                                            .connectTimeout(10, TimeUnit.SECONDS)
                                                                            .readTimeout(10, TimeUnit.SECONDS)
                                                                            .writeTimeout(10,TimeUnit.SECONDS)
                                                                            .build();
                                                                    // HttpUrl.Builder encodes the query, giving the same
                                                                    // address the WebView loaded with req=hasimg, so the
                                                                    // cookies read for that address match this request.
                                                                    HttpUrl.Builder urlBuilder = HttpUrl.parse("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php").newBuilder();
                                                                    urlBuilder.addQueryParameter("req", "hasimg");
                                                                    String url = urlBuilder.build().toString();
                                                                    // The request sends a desktop browser User-Agent
                                                                    // along with the cookie string taken from the
                                                                    // WebView.
                                                                    final Request request = new Request.Builder()
                                                                            .url(url)
                                                                            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36")
                                                                            .addHeader("Cookie", cookie != null ? cookie : "")
                                                                            .build();
                                                                    Response response = null;
                                                                    // execute() blocks this worker until a reply or a
                                                                    // timeout; an I/O failure is caught here and leaves
                                                                    // response null.
                                                                    try {response = client.newCall(request).execute();}catch (Throwable e){e.printStackTrace();}
                                                                    // Only a 2xx reply is read; any other status leaves
                                                                    // rsp empty, which falls through both checks below
                                                                    // and changes nothing on screen.
                                                                    if(response!=null && response.isSuccessful()){
                                                                        rsp = response.body().string();
                                                                    }
                                                                    // Closing releases the connection whether or not the
                                                                    // body was read.
                                                                    if(response!=null){response.close();}
                                                                }catch (Throwable e){e.printStackTrace();}
                                                                Log.e("RKT", "ImgOfDayState = '"+rsp.trim()+"'");
                                                                // Replies are trimmed and compared without regard to
                                                                // case, so "No\n" and "NO" both clear the image.
                                                                if(rsp.trim().equalsIgnoreCase("no")){
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                img_imageofday.setImageResource(R.drawable.empty);
                                                                            }catch (Throwable e){e.printStackTrace();}
                                                                        }
                                                                    });
                                                                }
                                                                // "yes" starts the second stage, which repeats the
                                                                // WebView-then-OkHttp steps for req=getimg and then
                                                                // decodes the reply as a bitmap.
                                                                if(rsp.trim().equalsIgnoreCase("yes")){
                                                                    Log.e("RKH","We have an image to show today. Trying to get that...");
                                                                    runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                final WebView myWebView = new WebView(MainActivity.this);
                                                                                WebSettings webSettings = myWebView.getSettings();
                                                                                webSettings.setJavaScriptEnabled(true);
                                                                                // A latch with a count of one connects the UI
                                                                                // callback to the background wait: onPageFinished
                                                                                // counts it down and the worker below waits on it.
                                                                                // onPageFinished can fire more than once, for
                                                                                // example on redirects, and further countDown calls
                                                                                // on a latch already at zero have no effect.
                                                                                final CountDownLatch pageFinished = new CountDownLatch(1);
                                                                                myWebView.setWebViewClient(new WebViewClient() {
                                                                                    @Override
                                                                                    public void onPageFinished(WebView view, String url) {
                                                                                        try {super.onPageFinished(view, url);}catch (Throwable e){e.printStackTrace();}
                                                                                        pageFinished.countDown();
                                                                                    }
                                                                                });
                                                                                // Loading starts before the waiting thread does; if
                                                                                // the page finishes first, the latch is already at
                                                                                // zero and await returns at once.
                                                                                myWebView.loadUrl("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php?req=getimg");
                                                                                new Thread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            // The cookie is read once the page has finished
                                                                                            // loading, so the cookies it sets go with the image
                                                                                            // request; a page that never finishes is given up
                                                                                            // after 10 s, as the requests are.
                                                                                            pageFinished.await(10, TimeUnit.SECONDS);
                                                                                            // A WebView must be used and destroyed on the thread
                                                                                            // that created it, which here is the UI thread. That
                                                                                            // is why the work hops back after waiting on a
                                                                                            // worker thread.
                                                                                            runOnUiThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    try {
                                                                                                        CookieManager cookieManager1 = CookieManager.getInstance();
                                                                                                        // If the 10 s wait timed out, this still reads
                                                                                                        // whatever cookies exist for the address, which may
                                                                                                        // be none; the image request then goes out with an
                                                                                                        // empty Cookie header.
                                                                                                        final String cookie1 = cookieManager1.getCookie("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php?req=getimg");
                                                                                                        try{myWebView.destroy();}catch (Throwable e){e.printStackTrace();}
                                                                                                        new Thread(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                try {
                                                                                                                    OkHttpClient client1 = new OkHttpClient.Builder()
                                                                                                                            .connectTimeout(10, TimeUnit.SECONDS)
                                                                                                                            .readTimeout(10, TimeUnit.SECONDS)
                                                                                                                            .writeTimeout(10,TimeUnit.SECONDS)
                                                                                                                            .build();
                                                                                                                    HttpUrl.Builder urlBuilder1 = HttpUrl.parse("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php").newBuilder();
                                                                                                                    urlBuilder1.addQueryParameter("req", "getimg");
                                                                                                                    String url1 = urlBuilder1.build().toString();
                                                                                                                    // This request sends a different browser User-Agent
                                                                                                                    // string than the hasimg and getimgtext requests,
                                                                                                                    // and follows the same rule of an empty Cookie
                                                                                                                    // header for a null cookie.
                                                                                                                    Request request1 = new Request.Builder()
                                                                                                                            .url(url1)
                                                                                                                            .addHeader("User-Agent","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240")
                                                                                                                            .addHeader("Cookie", cookie1 != null ? cookie1 : "")
                                                                                                                            .build();
                                                                                                                    Response response1 = null;
                                                                                                                    try {response1 = client1.newCall(request1).execute();}catch (Throwable e){e.printStackTrace();}
                                                                                                                    // Only a 2xx reply is decoded; anything else leaves
                                                                                                                    // the picture currently shown.
                                                                                                                    if(response1!=null && response1.isSuccessful()){
                                                                                                                        Log.e("RKH","The response was successful. Trying to decode the image...");
                                                                                                                        // decodeStream reads the body stream to its end on
                                                                                                                        // this worker thread and returns null for data it
                                                                                                                        // cannot decode; the result, null included, is
                                                                                                                        // handed to the image view as it is.
                                                                                                                        final Bitmap imageOfDay = BitmapFactory.decodeStream(response1.body().byteStream());
                                                                                                                        // The view may only be changed on the UI thread; the
                                                                                                                        // runnable captures the final bitmap from this
                                                                                                                        // worker.
                                                                                                                        runOnUiThread(new Runnable() {
                                                                                                                            @Override
                                                                                                                            public void run() {
                                                                                                                                try {
                                                                                                                                    img_imageofday.setImageBitmap(imageOfDay);
                                                                                                                                    Log.e("RKH","Successfully loaded the image of the day.");
                                                                                                                                }catch (Throwable e){e.printStackTrace();}
                                                                                                                            }
                                                                                                                        });
                                                                                                                    }
                                                                                                                    // Closed only after decoding, because decodeStream
                                                                                                                    // reads straight from the live body stream.
                                                                                                                    if(response1!=null){response1.close();}
                                                                                                                }catch (Throwable e){e.printStackTrace();}
                                                                                                            }
                                                                                                        }).start();
                                                                                                    }catch (Throwable e){e.printStackTrace();}
                                                                                                }
                                                                                            });
                                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                                    }
                                                                                }).start();
                                                                            }catch (Throwable e){e.printStackTrace();}
                                                                        }
                                                                    });
                                                                }
                                                            }catch (Throwable e){e.printStackTrace();}
                                                        }
                                                    }).start();
                                                }catch (Throwable e){e.printStackTrace();}
                                            }
                                        });
                                        myWebView.loadUrl("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php?req=hasimg");
                                    }catch (Throwable e){e.printStackTrace();}
                                }
                            });
                        }catch (Throwable e){e.printStackTrace();}
                    }catch (Throwable e){e.printStackTrace();}
                }
            }).start();
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Runs the notification-policy check and the menu setup on one worker thread, then binds the
     * update service on the calling thread. The check and the setup have separate catches, so a
     * failure in the check does not stop the buttons from being wired.
     */
    public void initMain(){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // From API 23, changing Do Not Disturb needs notification policy access,
                        // which the user grants in system settings;
                        // isNotificationPolicyAccessGranted reports whether it is held.
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            // While access is missing, this dialog appears on every run of
                            // initMain; it cannot be cancelled, so the only way out is the button
                            // that opens the settings page.
                            if (!notificationManager.isNotificationPolicyAccessGranted()) {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                builder.setTitle("ایک ضروری بات");
                                builder.setMessage("نماز کے وقت آپ کا موبائل سائلینٹ پر لگانے کے لئے آپ کی اجازت کی ضرورت ہے۔ (صرف ایک بار)" + System.getProperty("line.separator") + "نیچے دیئے گئے بٹن پر کلک کر کے اس ایپ کی پرمیشن کو آن کریں۔ ");
                                builder.setPositiveButton("ٹھیک ہے", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            // ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS opens the
                                            // system list of apps that can hold this access;
                                            // Intent.EXTRA_PACKAGE_NAME only exists from API 24
                                            // (N), hence the version check.
                                            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {intent.putExtra(Intent.EXTRA_PACKAGE_NAME,getPackageName());}
                                            startActivity(intent);
                                        }catch (Throwable e){e.printStackTrace();}
                                    }
                                });
                                builder.setCancelable(false);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try{
                                            AlertDialog alertDialog = builder.show();
                                            try {
                                                TextView textView = alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                                if (textView != null) {
                                                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                                    textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                    textView.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1b));
                                                }
                                            }catch (Throwable e){e.printStackTrace();}
                                            try {
                                                TextView messageText = alertDialog.findViewById(android.R.id.message);
                                                if (messageText != null) {
                                                    messageText.setGravity(Gravity.RIGHT);
                                                    messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                    messageText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                    messageText.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                }
                                            }catch (Throwable e){e.printStackTrace();}
                                            try {
                                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                            }catch (Throwable e){e.printStackTrace();}

                                            try {
                                                LinearLayout linearLayout = (LinearLayout) (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent());
                                                linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                                linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                linearLayout.setGravity(Gravity.LEFT);
                                            }catch (Throwable e){e.printStackTrace();}
                                        }catch (Throwable e){e.printStackTrace();}
                                    }
                                });
                            }
                        }
                    }catch (Throwable e){e.printStackTrace();}

                    // Separate try: the menu is set up whether or not the policy dialog was shown.
                    // It is posted to the UI thread because every step here touches views from the
                    // layout set in onCreate.
                    try{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{

                                    // The casts assume the layout's view types. A missing id gives
                                    // null, and the later setOnClickListener call on it throws,
                                    // which ends the whole setup block there and leaves the
                                    // remaining buttons without listeners.
                                    btn_2r = (AppCompatButton) findViewById(R.id.btn_2r);
                                    btn_3r = (AppCompatButton) findViewById(R.id.btn_3r);
                                    btn_4r = (AppCompatButton) findViewById(R.id.btn_4r);
                                    btn_cr = (AppCompatButton) findViewById(R.id.btn_cr);
                                    btn_jmt = (AppCompatButton) findViewById(R.id.btn_jmt);
                                    btn_zkr = (AppCompatButton) findViewById(R.id.btn_zkr);
                                    btn_tasbih = (AppCompatButton) findViewById(R.id.btn_tasbih);
                                    btn_review = (AppCompatButton) findViewById(R.id.btn_review);
                                    btn_settings = (AppCompatButton) findViewById(R.id.btn_settings);
                                    btn_help = (AppCompatButton) findViewById(R.id.btn_help);
                                    btn_about = (AppCompatButton) findViewById(R.id.btn_about);
                                    bgImg = (AppCompatImageView) findViewById(R.id.bgImg);

                                    // A tap fetches the caption with req=getimgtext, using the
                                    // same WebView cookie step followed by OkHttp as the hasimg
                                    // check, and shows it in a dialog.
                                    img_imageofday = (AppCompatImageView) findViewById(R.id.img_imageofday);
                                    img_imageofday.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try{
                                                final WebView myWebView = new WebView(MainActivity.this);
                                                WebSettings webSettings = myWebView.getSettings();
                                                webSettings.setJavaScriptEnabled(true);
                                                myWebView.setWebViewClient(new WebViewClient() {
                                                    @Override
                                                    public void onPageFinished(WebView view, final String url) {
                                                        try {super.onPageFinished(view, url);}catch (Throwable e){e.printStackTrace();}
                                                        try {
                                                            final CookieManager cookieManager = CookieManager.getInstance();
                                                            // Cookies are read for the getimgtext address, so
                                                            // the caption request carries the cookies that page
                                                            // set.
                                                            final String cookie = cookieManager.getCookie("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php?req=getimgtext");
                                                            try{myWebView.destroy();}catch (Throwable e){e.printStackTrace();}
                                                            new Thread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        String rsp = "";
                                                                        try{
                                                                            final OkHttpClient client = new OkHttpClient.Builder()
                                                                                    .connectTimeout(10, TimeUnit.SECONDS)
                                                                                    .readTimeout(10, TimeUnit.SECONDS)
                                                                                    .writeTimeout(10,TimeUnit.SECONDS)
                                                                                    .build();
                                                                            HttpUrl.Builder urlBuilder = HttpUrl.parse("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php").newBuilder();
                                                                            urlBuilder.addQueryParameter("req", "getimgtext");
                                                                            String url = urlBuilder.build().toString();
                                                                            final Request request = new Request.Builder()
                                                                                    .url(url)
                                                                                    .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36")
                                                                                    .addHeader("Cookie", cookie != null ? cookie : "")
                                                                                    .build();
                                                                            Response response = null;
                                                                            // As with the other requests, a failure or timeout
                                                                            // is caught here and leaves rsp empty, so no dialog
                                                                            // is shown.
                                                                            try {response = client.newCall(request).execute();}catch (Throwable e){e.printStackTrace();}
                                                                            if(response!=null && response.isSuccessful()){
                                                                                rsp = response.body().string();
                                                                            }
                                                                            if(response!=null){response.close();}
                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                        // At least two characters are needed after trimming;
                                                                        // an empty or one-character reply, including a
                                                                        // failed request, shows nothing.
                                                                        if(rsp.trim().length()>1){
                                                                            // First line is the title, up to five following lines form the message
                                                                            final String[] items = rsp.trim().split("\\r?\\n");
                                                                            // A reply of one line shows no dialog: a title line
                                                                            // and at least one more line are needed. Blank lines
                                                                            // among lines two to six are skipped, and kept lines
                                                                            // are trimmed and joined with the platform line
                                                                            // separator. Example: "Title\n Line one \nLine two"
                                                                            // gives the title "Title" and the message "Line
                                                                            // one", then "Line two" on the next line.
                                                                            if(items.length>1){
                                                                                final String ftitle = items[0];
                                                                                String fmsgl = "";
                                                                                // A blank second line leaves the message empty here;
                                                                                // if the third line is kept, the message then starts
                                                                                // with a separator, which the trim at setMessage
                                                                                // removes.
                                                                                if(items[1].trim().length()>0){fmsgl=items[1].trim();}
                                                                                if(items.length>2){
                                                                                    if(items[2].trim().length()>0){fmsgl+=System.getProperty("line.separator")+items[2].trim();}
                                                                                    if(items.length>3){
                                                                                        if(items[3].trim().length()>0){fmsgl+=System.getProperty("line.separator")+items[3].trim();}
                                                                                        if(items.length>4){
                                                                                            if(items[4].trim().length()>0){fmsgl+=System.getProperty("line.separator")+items[4].trim();}
                                                                                            // A sixth line is used whenever the reply has one;
                                                                                            // the seventh and later lines are dropped. Example:
                                                                                            // "T\nA\n\nB\nC\nD\nE" gives the title T and the
                                                                                            // message A, B, C, D on separate lines, and leaves
                                                                                            // out E.
                                                                                            if(items.length>5){
                                                                                                if(items[5].trim().length()>0){fmsgl+=System.getProperty("line.separator")+items[5].trim();}
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                                final String fmsg = fmsgl;

                                                                                runOnUiThread(new Runnable() {
                                                                                    @Override
                                                                                    public void run() {
                                                                                        try {
                                                                                            final AlertDialog.Builder builder6 = new AlertDialog.Builder(MainActivity.this);
                                                                                            // A blank first line leaves the dialog without a
                                                                                            // title; the message is still set.
                                                                                            if(ftitle.trim().length()>0){builder6.setTitle(ftitle.trim());}
                                                                                            // trim() removes any leading or trailing separator
                                                                                            // left by skipped blank lines, so the message starts
                                                                                            // and ends with text.
                                                                                            builder6.setMessage(fmsg.trim());
                                                                                            builder6.setPositiveButton("بستن ixo87", new DialogInterface.OnClickListener() {
                                                                                                public void onClick(DialogInterface dialog, int whichButton) {}
                                                                                            });
                                                                                            // This dialog can be dismissed with back or a tap
                                                                                            // outside; the button's handler is empty because a
                                                                                            // positive-button click closes an AlertDialog by
                                                                                            // itself.
                                                                                            builder6.setCancelable(true);
                                                                                            // This code already runs on the UI thread, where
                                                                                            // runOnUiThread runs the runnable at once rather
                                                                                            // than queueing it.
                                                                                            runOnUiThread(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    try{
                                                                                                        AlertDialog alertDialog = builder6.show();
                                                                                                        try {
                                                                                                            TextView textView = alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                                                                                            if (textView != null) {
                                                                                                                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                                                                                                textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                                                                                textView.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1b));
                                                                                                            }
                                                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                                                        try {
                                                                                                            TextView messageText = alertDialog.findViewById(android.R.id.message);
                                                                                                            if (messageText != null) {
                                                                                                                messageText.setGravity(Gravity.RIGHT);
                                                                                                                messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                                                                                messageText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                                                                                messageText.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                                                                            }
                                                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                                                        try {
                                                                                                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                                                                        }catch (Throwable e){e.printStackTrace();}

                                                                                                        try {
                                                                                                            LinearLayout linearLayout = (LinearLayout) (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent());
                                                                                                            linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                                                                                            linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                                                                            linearLayout.setGravity(Gravity.LEFT);
                                                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                                                    }catch (Throwable e){e.printStackTrace();}
                                                                                                }
                                                                                            });
                                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                                    }
                                                                                });

                                                                            }
                                                                        }
                                                                    }catch (Throwable e){e.printStackTrace();}
                                                                }
                                                            }).start();
                                                        }catch (Throwable e){e.printStackTrace();}
                                                    }
                                                });
                                                myWebView.loadUrl("http://app-images.example/com.ixnovio.rokatshomar/imgofday.php?req=getimgtext");

                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });

                                    // A new Timer is made each time this block runs, and only the
                                    // one stored in the field is cancelled in onDestroy.
                                    timer = new Timer();
                                    TimerTask timerTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            checkImageOfDay();
                                        }
                                    };
                                    // The first tick comes 11 s after scheduling and then every 11
                                    // s (22 s, 33 s, ...); with fixed-rate timing a late tick is
                                    // followed by catch-up runs. Each tick only starts threads, so
                                    // ticks are rarely late.
                                    timer.scheduleAtFixedRate(timerTask, 11000, 11000);
                                    // The direct call covers startup, so the image does not wait
                                    // 11 s for the first tick; checkImageOfDay hands off to a
                                    // worker at once, so setup is not held up.
                                    checkImageOfDay();

                                    // The four count buttons open the same screen and differ only
                                    // in the RokatCount extra: 2, 3 and 4 on these three, and 1 on
                                    // btn_cr below.
                                    btn_2r.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Intent i = new Intent(MainActivity.this, RktShActivity.class);
                                                i.putExtra("RokatCount", 2);
                                                startActivity(i);
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    btn_3r.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Intent i = new Intent(MainActivity.this, RktShActivity.class);
                                                i.putExtra("RokatCount", 3);
                                                startActivity(i);
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    btn_4r.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Intent i = new Intent(MainActivity.this, RktShActivity.class);
                                                i.putExtra("RokatCount", 4);
                                                startActivity(i);
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    btn_cr.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Intent i = new Intent(MainActivity.this, RktShActivity.class);
                                                i.putExtra("RokatCount", 1);
                                                startActivity(i);
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    // Uses the jmtMsg flag in the private AppPrefs file so that
                                    // the explanation dialog appears only on the first tap. The
                                    // flag is written before the dialog is shown, so dismissing it
                                    // with back still counts, and the next tap goes straight to
                                    // JmtNamazActivity.
                                    btn_jmt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                SharedPreferences prefs;
                                                prefs = getSharedPreferences(
                                                        "AppPrefs", Context.MODE_PRIVATE);
                                                boolean jmtMsg = prefs.getBoolean("jmtMsg", false);
                                                if (jmtMsg) {
                                                    try {
                                                        Intent i = new Intent(MainActivity.this, JmtNamazActivity.class);
                                                        startActivity(i);
                                                    } catch (Throwable e) { e.printStackTrace(); }
                                                } else {
                                                    try {
                                                        final SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putBoolean("jmtMsg", true);
                                                        // apply() updates the in-memory preferences at once
                                                        // and writes to disk in the background, so a later
                                                        // tap reads true even while the write is still
                                                        // pending.
                                                        editor.apply();
                                                    } catch (Throwable e) { e.printStackTrace(); }

                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                                builder.setTitle("نماز جماعت");
                                                                builder.setMessage("اس آپشن کو فعال کرنے سے نماز کے دوران آنے والی کو سائیلینٹٹ کردیا جائے گا۔");
                                                                // Only this button opens JmtNamazActivity;
                                                                // cancelling the dialog leaves the user on the menu.
                                                                builder.setPositiveButton("ٹھیک ہے", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                                        try {
                                                                            // The click handler runs on the UI thread already,
                                                                            // where runOnUiThread runs the runnable immediately.
                                                                            runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Intent i = new Intent(MainActivity.this, JmtNamazActivity.class);
                                                                                        startActivity(i);
                                                                                    } catch (Throwable e) {
                                                                                        e.printStackTrace();
                                                                                    }
                                                                                }
                                                                            });
                                                                        } catch (Throwable e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                                builder.setCancelable(true);
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        try {
                                                                            AlertDialog alertDialog = builder.show();
                                                                            try {
                                                                                TextView textView = alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                                                                if (textView != null) {
                                                                                    textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                                                                    textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                                                    textView.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1b));
                                                                                }
                                                                            } catch (Throwable e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            try {
                                                                                TextView messageText = alertDialog.findViewById(android.R.id.message);
                                                                                if (messageText != null) {
                                                                                    messageText.setGravity(Gravity.RIGHT);
                                                                                    messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                                                    messageText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                                                    messageText.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                                                }
                                                                            } catch (Throwable e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            try {
                                                                                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                                            } catch (Throwable e) {
                                                                                e.printStackTrace();
                                                                            }

                                                                            try {
                                                                                LinearLayout linearLayout = (LinearLayout) (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent());
                                                                                linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                                                                linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                                                linearLayout.setGravity(Gravity.LEFT);
                                                                            } catch (Throwable e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        } catch (Throwable e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    }
                                                                });
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    // Opens ZekrActivity with no extras; failures to start it are
                                    // caught and printed.
                                    btn_zkr.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Intent i = new Intent(MainActivity.this, ZekrActivity.class);
                                                startActivity(i);
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    // Opens TasbihActivity with no extras, like the button above.
                                    btn_tasbih.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Intent i = new Intent(MainActivity.this, TasbihActivity.class);
                                                startActivity(i);
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    // Opens SettingsActivity with no extras.
                                    btn_settings.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                                                startActivity(i);
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    // Builds the help dialog on a worker and shows it on the UI
                                    // thread with the same right-to-left styling as the other
                                    // dialogs; it can be dismissed, and its button only closes it.
                                    btn_help.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                            builder.setTitle("رہنمائی");
                                                            builder.setMessage("ایپلیکیشن کو استعمال کرنے کے لیے آپ کے موبائل میں (Proximity) سینسر ہونا ضروری ہے۔" + System.getProperty("line.separator")
                                                                    + System.getProperty("line.separator")
                                                                    + "ایپ استعمال کرنے کا طریقہ:" + System.getProperty("line.separator")
                                                                    + "موبائل کو سجدے گاہ سے نیچے اپنی طرف رکھیں (سیلفی کیمرا کے ساتھ والے سینسرز سجدے گاہ کے پاس ہوں)");
                                                            builder.setPositiveButton("واپس جائیں", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int whichButton) {}
                                                            });
                                                            builder.setCancelable(true);
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        AlertDialog alertDialog = builder.show();
                                                                        try {
                                                                            TextView textView = alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                                                            if (textView != null) {
                                                                                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                                                                textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                                                textView.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1b));
                                                                            }
                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                        try {
                                                                            TextView messageText = alertDialog.findViewById(android.R.id.message);
                                                                            if (messageText != null) {
                                                                                messageText.setGravity(Gravity.RIGHT);
                                                                                messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                                                messageText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                                                messageText.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                                            }
                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                        try {
                                                                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                                        }catch (Throwable e){e.printStackTrace();}

                                                                        try {
                                                                            LinearLayout linearLayout = (LinearLayout) (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent());
                                                                            linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                                                            linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                                            linearLayout.setGravity(Gravity.LEFT);
                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                    }catch (Throwable e){e.printStackTrace();}
                                                                }
                                                            });
                                                        }catch (Throwable e){e.printStackTrace();}
                                                    }
                                                }).start();
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    // Opens the store listing for the package named in the market
                                    // link, limited to the store app through setPackage so that no
                                    // other app can handle it; when that app is not installed, a
                                    // short toast is shown instead.
                                    btn_review.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try {
                                                if(isPackageInstalled("com.android.vending",getPackageManager())) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    intent.setData(Uri.parse("market://details?id=com.ixnovio.alhussaini"));
                                                    intent.setPackage("com.android.vending");
                                                    startActivity(intent);
                                                }else{
                                                    Toast.makeText(MainActivity.this, "کافه\u200cبازار نصب نشده است. ixo81", Toast.LENGTH_SHORT).show();
                                                }
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    // The about dialog shows this package's version name from its
                                    // own PackageInfo; when that cannot be read, fixed fallback
                                    // text takes its place.
                                    btn_about.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            try{
                                                new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                            builder.setTitle("ہمارے بارے میں");
                                                            String r;
                                                            // getPackageInfo on this app's own package name is
                                                            // expected to succeed; the catch only supplies the
                                                            // fallback text.
                                                            try {r = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;}catch (Throwable e){e.printStackTrace(); r = "ناشناس ixo78";}
                                                            builder.setMessage("Rakat and Tasbih Contador (Version 1.0 " + r + ") "
                                                                    + System.getProperty("line.separator")
                                                                    + System.getProperty("line.separator") + "ایپ ڈویلپر: نمونہ نام"
                                                                    + System.getProperty("line.separator") + "پیشکش: مثالی ادارہ۔ ہم یہ ایپ تمام مسلمانوں کی خدمت میں پیش کرتے ہیں۔");
                                                            builder.setPositiveButton("واپس جائیں", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {}});
                                                            builder.setCancelable(true);
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    try {
                                                                        AlertDialog alertDialog = builder.show();
                                                                        try {
                                                                            TextView textView = alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                                                            if (textView != null) {
                                                                                textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                                                                textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                                                textView.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1b));
                                                                            }
                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                        try {
                                                                            TextView messageText = alertDialog.findViewById(android.R.id.message);
                                                                            if (messageText != null) {
                                                                                messageText.setGravity(Gravity.RIGHT);
                                                                                messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                                                messageText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                                                                messageText.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                                            }
                                                                    }catch (Throwable e){e.printStackTrace();}
                                                                    try {
                                                                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                                                    }catch (Throwable e){e.printStackTrace();}

                                                                        try {
                                                                            LinearLayout linearLayout = (LinearLayout) (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent());
                                                                            linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                                                            linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                                                            linearLayout.setGravity(Gravity.LEFT);
                                                                        }catch (Throwable e){e.printStackTrace();}
                                                                    }catch (Throwable e){e.printStackTrace();}
                                                                }
                                                            });
                                                        }catch (Throwable e){e.printStackTrace();}
                                                    }
                                                }).start();
                                            }catch (Throwable e){e.printStackTrace();}
                                        }
                                    });
                                    // Background decoding starts last, after every listener has
                                    // been set, so a slow decode does not delay the menu's
                                    // buttons.
                                    loadBgImg(false);
                                }catch (Throwable e){e.printStackTrace();}
                            }
                        });
                    }catch (Throwable e){e.printStackTrace();}
                }
            }).start();

            // Runs on the calling thread right after the worker starts, so binding does not wait
            // for the menu setup or the policy dialog.
            initUpdateCheckService();
        }catch (Throwable e){e.printStackTrace();}
    }



    /**
     * Null until onServiceConnected and set back to null on disconnect; it holds the interface
     * that the version query is made through.
     */
    IUpdateCheckService updateCheckService = null;
    /**
     * Non-null only between initUpdateCheckService and releaseUpdateCheckService; unbindService
     * has to receive the same instance that bindService received.
     */
    UpdateServiceConnection updateServiceConnection = null;

    /**
     * Binds only when the store app package is installed. The intent names the service action and
     * is limited to that package with setPackage, because Android 5 and later refuse implicit
     * intents for services. BIND_AUTO_CREATE starts the service if it is not running, and the
     * result arrives in UpdateServiceConnection.
     */
    private void initUpdateCheckService() {
        try{
            if(isPackageInstalled("com.android.vending",getPackageManager())) {
                updateServiceConnection = new UpdateServiceConnection();
                Intent intent = new Intent("com.android.vending.service.UpdateCheckService.BIND");
                intent.setPackage("com.android.vending");
                bindService(intent, updateServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Unbinds with the connection made in initUpdateCheckService and then drops it; any exception
     * from unbindService is caught and printed, and the field is then left as it was.
     */
    private void releaseUpdateCheckService() {
        try{
            if(isPackageInstalled("com.android.vending",getPackageManager())) {
                unbindService(updateServiceConnection);
                updateServiceConnection = null;
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * ServiceConnection callbacks arrive on the main thread, so the version query below is a
     * blocking remote call made on that thread.
     */
    class UpdateServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try{
                // Stub.asInterface wraps the raw binder in the generated interface, so methods can
                // be called on it like local ones.
                updateCheckService = IUpdateCheckService.Stub.asInterface(service);
                // receivedLatestVersion is set only after this call returns, so a call that throws
                // leaves it false, and checkVersion then shows nothing.
                long v = updateCheckService.getVersionCode("com.ixnovio.alhussaini");
                receivedLatestVersion = true;
                latestVersion = v;
                // Both fields are stored before checkVersion runs, because it reads them.
                checkVersion();
            }catch (Throwable e){e.printStackTrace();}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try{updateCheckService = null;}catch (Throwable e){e.printStackTrace();}
        }
    }

    /**
     * Written only by onServiceConnected; until it is true, checkVersion does nothing.
     */
    public boolean receivedLatestVersion = false;
    /**
     * Version code reported by the service; 0 until it answers, and checkVersion treats 0 as
     * unknown.
     */
    public long latestVersion = 0;

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, so any
     * exception is read as not installed.
     */
    public boolean isPackageInstalled(String packagename, PackageManager pm) {
        try{
            pm.getPackageInfo(packagename, 0);
            return true;
        }catch (Throwable e){return false;}
    }

    /**
     * Decodes the bundled background drawable on a worker thread and sets it on the UI thread. If
     * decoding or setting the bitmap throws, it calls itself again with tryingAgain true; the
     * first 100 retries pause 200 ms each, and later retries do not pause.
     */
    public void loadBgImg(final boolean tryingAgain){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.e("RKH","loadBgImg("+tryingAgain+")");
                        try{
                            if(tryingAgain) {
                                // Retry count example: on the first retry the counter goes from 0
                                // to 1 and the thread sleeps; when the counter reaches 100 the
                                // test fails and retries start decoding immediately.
                                if(loadBgImgTryAgainTimes<=99) {
                                    loadBgImgTryAgainTimes++;
                                    Thread.sleep(200);
                                }
                            }
                        }catch (Throwable e){e.printStackTrace();}
                        // An OutOfMemoryError here is a Throwable, so the outer catch of this
                        // runnable sends it to another attempt through loadBgImg(true).
                        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.islamic_bg3);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    boolean passed = false;
                                    try {
                                        // passed records whether the bitmap was set; a failure
                                        // here starts a fresh loadBgImg call, which decodes the
                                        // drawable again rather than reusing this bitmap.
                                        bgImg.setImageBitmap(bitmap);
                                        passed = true;
                                    } catch (Throwable e) {
                                        passed = false;
                                        e.printStackTrace();
                                    }
                                    try {
                                        if (!passed) {
                                            loadBgImg(true);
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }catch (Throwable e){e.printStackTrace();}
                            }
                        });
                    }catch (Throwable e){e.printStackTrace(); loadBgImg(true);}
                }
            }).start();
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Shows the update dialog only after the service has answered, when both version codes are
     * above zero and the reported one is larger. Example: installed 12 and reported 13 gives the
     * dialog; reported 12 or 0 gives nothing; an installed code that cannot be read leaves res at
     * 0 and also gives nothing.
     */
    public void checkVersion(){
        try{
            if(receivedLatestVersion){
                long res = 0;
                // versionCode is an int widened to long here so it can be compared with the long
                // from the service.
                try {res = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;} catch (Throwable e){e.printStackTrace();}
                if(res>0 && latestVersion>0){
                    if(latestVersion>res){
                        showNewUpdateMsg();
                    }
                }
            }
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * Builds a dialog that cannot be cancelled on a worker and shows it on the UI thread. Its
     * single button opens the store listing, or shows a toast when the store app is missing; a
     * click on the positive button also closes the dialog, so the menu is usable again afterwards.
     */
    public void showNewUpdateMsg(){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle("نسخۀ جدید رسید! ixo65");
                        builder.setMessage("نسخۀ جدید این نرم\u200cافزار منتشر شده\u200cاست. برای بروزرسانی، لطفاً روی دکمه زیر کلیک نمائید. ixo64");
                        builder.setPositiveButton("بروزرسانی ixo63", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try{
                                    // The store app is checked again at click time, since it may
                                    // have been removed while the dialog was open.
                                    if(isPackageInstalled("com.android.vending",getPackageManager())) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=com.ixnovio.alhussaini"));
                                        intent.setPackage("com.android.vending");
                                        startActivity(intent);
                                    }else{
                                        Toast.makeText(MainActivity.this, "کافه\u200cبازار نصب نشده\u200cاست. ixo66", Toast.LENGTH_SHORT).show();
                                    }
                                }catch (Throwable e){e.printStackTrace();}
                            }
                        });
                        builder.setCancelable(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    AlertDialog alertDialog = builder.show();
                                    try {
                                        TextView textView = alertDialog.findViewById(getResources().getIdentifier("alertTitle", "id", getPackageName()));
                                        if (textView != null) {
                                            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                            textView.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1b));
                                        }
                                    }catch (Throwable e){e.printStackTrace();}
                                    try {
                                        TextView messageText = alertDialog.findViewById(android.R.id.message);
                                        if (messageText != null) {
                                            messageText.setGravity(Gravity.RIGHT);
                                            messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
                                            messageText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                                            messageText.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                        }
                                    }catch (Throwable e){e.printStackTrace();}
                                    try {
                                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.font1));
                                    }catch (Throwable e){e.printStackTrace();}

                                    try {
                                        LinearLayout linearLayout = (LinearLayout) (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent());
                                        linearLayout.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                        linearLayout.setTextDirection(View.TEXT_DIRECTION_RTL);
                                        linearLayout.setGravity(Gravity.LEFT);
                                    }catch (Throwable e){e.printStackTrace();}
                                }catch (Throwable e){e.printStackTrace();}
                            }
                        });
                    }catch (Throwable e){e.printStackTrace();}
                }
            }).start();
        }catch (Throwable e){e.printStackTrace();}
    }

    /**
     * super.onDestroy runs first; the unbind and the timer cancel each have their own catch, so a
     * failing unbind still lets the timer stop.
     */
    @Override
    protected void onDestroy() {
        try {super.onDestroy();}catch (Throwable e){e.printStackTrace();}
        try {
            releaseUpdateCheckService();
        } catch (Throwable e){e.printStackTrace();}
        try {
            // Stops the image polling, whose timer thread would otherwise hold this screen.
            if(timer!=null){timer.cancel();}
        } catch (Throwable e){e.printStackTrace();}

    }

    /**
     * isFinishing is true only when the activity is closing for good, for example after finish()
     * or back, and not when another screen covers it; polling therefore goes on under child
     * screens and stops once the menu itself is leaving.
     */
    @Override
    public void onPause() {
        try {super.onPause();}catch (Throwable e){e.printStackTrace();}
        try{
            if (isFinishing()) {
                destroyed = true;
            }
        }catch (Throwable e){e.printStackTrace();}
    }

}
