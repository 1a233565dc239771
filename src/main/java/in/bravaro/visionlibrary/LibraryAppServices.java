/*
 * Talks to the library's app endpoint and turns its notice feed into system notifications. call
 * makes one GET or form POST that carries the WebView cookie jar, and it returns the parsed JSON
 * only when the server reports ok. sync runs call("feed") on one background thread, with the busy
 * flag allowing one sync at a time. It records the signed-in actor and the seen notice keys in the
 * library_push_v7 preferences and posts unseen notices through notice. When the feed carries
 * Firebase settings, sync stores them, initializes Firebase and uploads the messaging token.
 * schedule registers a periodic job that repeats sync, and bind throttles syncs caused by token
 * refreshes.
 */
package in.bravaro.visionlibrary;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryAppServices{
    static final String URL="https://library-portal.example/library/api/app-v7.php";

    /**
     * A single thread, so feed syncs and token uploads run one after another, never at the same
     * time.
     */
    static final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Set while a sync is queued or running; any other sync request in that window returns at once
     * after running its callback.
     */
    static final AtomicBoolean busy=new AtomicBoolean();
    /**
     * elapsedRealtime of the last sync started by bind, used for its 20-second throttle.
     */
    static long lastBind;

    static void initialize(Context context,JSONObject firebase){
        try{
            // Initializes the default Firebase app at most once per process; a missing key makes
            // getString throw, and Firebase then stays uninitialized.
            if(FirebaseApp.getApps(context).isEmpty())
                FirebaseApp.initializeApp(context,new FirebaseOptions.Builder()
                    .setProjectId(firebase.getString("projectId"))
                    .setGcmSenderId(firebase.getString("senderId"))
                    .setApplicationId(firebase.getString("applicationId"))
                    .setApiKey(firebase.getString("apiKey"))
                    .build());
        } catch(Exception ignored){}
    }

    static JSONObject call(String action,String post) throws Exception{
        HttpURLConnection c=(HttpURLConnection)new URL(URL+"?action="+action).openConnection();
        // Redirects are not followed, so a redirect ends as a non-200 code and fails below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(6000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent","VisionLibraryAdminAndroid/17");
        // Sends the WebView's cookies for the endpoint, so the request shares the WebView session.
        String jar=CookieManager.getInstance().getCookie(URL);
        if(jar!=null)c.setRequestProperty("Cookie",jar);
        try{
            if(post!=null){
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                try(OutputStream o=c.getOutputStream()){o.write(post.getBytes("UTF-8"));}
            }
            if(c.getResponseCode()!=200)throw new IOException("Sign in or connect to retry");
            ByteArrayOutputStream b=new ByteArrayOutputStream();
            try(InputStream i=c.getInputStream()){
                byte[] d=new byte[4096];
                int n;
                while((n=i.read(d))!=-1){
                    // Caps the body at 1,000,000 bytes: with 998,000 bytes buffered, a 4,096-byte
                    // chunk would reach 1,002,096, so the read aborts.
                    if(b.size()+n>1_000_000)throw new IOException();
                    b.write(d,0,n);
                }
            }
            List<String> set=null;
            for(Map.Entry<String,List<String>> h:c.getHeaderFields().entrySet())
                if("Set-Cookie".equalsIgnoreCase(h.getKey()))set=h.getValue();
            if(set!=null){
                // CookieManager is driven on the main thread; the latch makes this worker wait up
                // to three seconds for each setCookie callback, so the next request sees the new
                // cookies.
                CountDownLatch latch=new CountDownLatch(set.size());
                List<String> cookies=set;
                new Handler(Looper.getMainLooper()).post(() -> {
                    for(String value:cookies)CookieManager.getInstance().setCookie(URL,value,r -> latch.countDown());
                });
                latch.await(3,TimeUnit.SECONDS);
            }
            JSONObject json=new JSONObject(b.toString("UTF-8"));
            // A body without "ok": true counts as a failure even with status 200.
            if(!json.optBoolean("ok"))throw new IOException();
            return json;
        } finally {
            c.disconnect();
        }
    }

    static void channel(Context context){
        NotificationChannel c=new NotificationChannel("library_notices","Library attendance & notices",NotificationManager.IMPORTANCE_HIGH);
        c.setDescription("Attendance IN/OUT and Library announcements");
        c.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(c);
    }

    static void schedule(Context context){
        channel(context);
        JobScheduler scheduler=context.getSystemService(JobScheduler.class);
        // Schedules job 7001 only when it is not already pending, so repeated calls don't restart
        // the 15-minute period.
        if(scheduler.getPendingJob(7001)==null)
            scheduler.schedule(new JobInfo.Builder(7001,new ComponentName(context,LibraryNoticeJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(15*60_000L)
                .build());
    }

    static void bind(Context context){
        // Drops calls within 20 seconds of the previous bind; refreshes at 100,000 ms and 112,000
        // ms of uptime lead to one sync.
        if(SystemClock.elapsedRealtime()-lastBind<20_000L)return;
        lastBind=SystemClock.elapsedRealtime();
        sync(context,()->{});
    }

    static void sync(Context context,Runnable done){
        Context app=context.getApplicationContext();
        // When a sync is already running, the callback still runs at once, so a job caller is
        // always told it finished.
        if(!busy.compareAndSet(false,true)){done.run();return;}
        worker.execute(() -> {
            try{
                JSONObject payload=call("feed",null);
                SharedPreferences p=app.getSharedPreferences("library_push_v7",Context.MODE_PRIVATE);
                String actor=payload.getString("actor");
                // A new actor drops the seen set, so p.contains("seen") below is false and this
                // becomes a first sync that posts nothing.
                if(!actor.equals(p.getString("actor","")))p.edit().remove("seen").apply();
                p.edit().putString("actor",actor).apply();
                // Lets ReadNoticesV7 wipe its notification state when the account changes.
                ReadNoticesV7.owner(app,actor);

                JSONArray notices=payload.getJSONArray("notices");
                Set<String> seen=new HashSet<>(p.getStringSet("seen",Collections.emptySet()));
                // On a first sync (no seen set stored yet) every notice is recorded as seen without
                // posting, so a new account gets no backlog.
                boolean first=!p.contains("seen");
                for(int i=0;i<notices.length();i++){
                    JSONObject n=notices.getJSONObject(i);
                    String key=n.getString("item_key");
                    // Posts only keys not seen before, and never on a first sync; every returned
                    // key joins seen, so the set keeps each distinct key.
                    if(!first&&!seen.contains(key))notice(app,key,n.optString("title"),n.optString("body"));
                    seen.add(key);
                }
                p.edit().putStringSet("seen",seen).apply();

                JSONObject firebase=payload.optJSONObject("firebase");
                if(firebase!=null){
                    p.edit().putString("firebase",firebase.toString()).apply();
                    initialize(app,firebase);
                    // When the token arrives, it is uploaded on the same worker along with this
                    // feed's csrf value; a failed upload is dropped.
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> worker.execute(() -> {
                        try{
                            call("token","csrf_token="+URLEncoder.encode(payload.getString("csrf"),"UTF-8")+"&token="+URLEncoder.encode(token,"UTF-8"));
                        } catch(Exception ignored){}
                    }));
                }
            } catch(Exception ignored){
            } finally {
                // Runs in finally, so a failed sync never leaves later syncs blocked.
                busy.set(false);
                done.run();
            }
        });
    }

    static void notice(Context context,String key,String title,String body){
        // Accepts only notice: or legacy: followed by 1 to 18 digits. On Android 13 and later,
        // nothing is posted without the notification permission.
        if(key==null||!key.matches("(?:notice|legacy):[0-9]{1,18}"))return;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("library_notices","Library attendance & notices",NotificationManager.IMPORTANCE_HIGH));
        // The per-key action keeps each notice's PendingIntent distinct, so FLAG_UPDATE_CURRENT
        // doesn't overwrite another notice's intent.
        Intent intent=new Intent(context,LibraryActivity.class).putExtra("notices",true).setAction("library.notice."+key).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the key's hash with the sign bit cleared, the same non-negative id
        // ReadNoticesV7 uses for the notification.
        PendingIntent open=PendingIntent.getActivity(context,key.hashCode()&0x7fffffff,intent,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        ReadNoticesV7.post(context,key,new Notification.Builder(context,"library_notices")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setContentIntent(open)
            .setCategory(Notification.CATEGORY_EVENT)
            .setShowWhen(true)
            .setPublicVersion(new Notification.Builder(context,"library_notices").setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Vision Library").setContentText("New Library update · Unlock to view").setVisibility(Notification.VISIBILITY_PUBLIC).build())
            .setVisibility(Notification.VISIBILITY_PRIVATE));
    }

    /**
     * Forgets the account: it cancels the tracked notifications and wipes their state, and
     * removing seen makes the next sync a first sync.
     */
    static void clear(Context context){
        ReadNoticesV7.reset(context);
        context.getSharedPreferences("library_push_v7",Context.MODE_PRIVATE).edit().remove("actor").remove("seen").apply();
    }
}
