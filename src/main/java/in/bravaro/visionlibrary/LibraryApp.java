package in.bravaro.visionlibrary;

import android.app.Application;

import org.json.JSONObject;

public class LibraryApp extends Application {
    // The app lock's state for this process: whether the PIN was entered, and the elapsedRealtime
    // at which the main screen last went to the background.
    boolean unlocked;
    long stopped;

    @Override public void onCreate() {
        super.onCreate();
        LibraryAppServices.channel(this);
        try {
            String config=getSharedPreferences("library_push_v7",MODE_PRIVATE).getString("firebase","");
            // Firebase options come from the last successful feed sync; until one succeeds,
            // messaging stays uninitialized.
            if(!config.isEmpty())LibraryAppServices.initialize(this,new JSONObject(config));
        } catch(Exception ignored){}
    }
}
