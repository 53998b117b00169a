/*
 * Answers connectivity questions through the system ConnectivityManager. The manager is fetched
 * once in the constructor and fetched again on demand if it is null.
 */
package app.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {
    
    public Context context;
    public ConnectivityManager connectivityManager;
    
    public NetworkChecker(Context context) {
        this.context = context;
        this.connectivityManager = (ConnectivityManager) 
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
        
    /**
     * True only when an active network exists and reports itself connected. No active network
     * gives false.
     */
    public final boolean isConnected() {
        // Both checks repeat this lookup, so a null from the constructor's lookup is retried on
        // each call.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
    
    public final boolean isWifiConnected() {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) 
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        // TYPE_WIFI lookup can return null on devices without that network type, which counts as
        // not connected.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }
}
