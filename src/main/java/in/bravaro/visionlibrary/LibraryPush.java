/*
 * Handles Firebase messages. A token refresh triggers a throttled feed sync through bind. A
 * library_notice data message becomes a notification only when its actor matches the account
 * stored by the last sync; with no stored actor, it is dropped.
 */
package in.bravaro.visionlibrary;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class LibraryPush extends FirebaseMessagingService {
    @Override public void onNewToken(String token){LibraryAppServices.bind(this);}

    @Override public void onMessageReceived(RemoteMessage message){
        Map<String,String> d=message.getData();
        if(!"library_notice".equals(d.get("vision")))return;
        SharedPreferences p=getSharedPreferences("library_push_v7",MODE_PRIVATE);
        String actor=p.getString("actor","");
        if(!actor.isEmpty()&&actor.equals(d.get("actor")))
            LibraryAppServices.notice(this,d.get("key"),d.get("title"),d.get("body"));
    }
}
