/*
 * Stand-in for the Android support library's LocalBroadcastManager, which no registry reachable here
 * serves. Only the members that the app calls: broadcasts stay inside the app and reach every
 * registered receiver whose filter matches, on the main thread.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();

    private LocalBroadcastManager(Context appContext)
    {
        this.appContext = appContext;
    }

    /**
     * One instance for each application.
     */
    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();

        // Replaced for another application context, unlike the library's single instance.
        if (instance == null || instance.appContext != appContext)
            instance = new LocalBroadcastManager(appContext);

        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // A second registration replaces the first filter; the support library keeps both.
        receivers.put(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        receivers.remove(receiver);
    }

    /**
     * Posts the intent to each matching receiver on the main thread; true when any matched.
     */
    public boolean sendBroadcast(final Intent intent)
    {
        boolean matched = false;

        for (Map.Entry<BroadcastReceiver, IntentFilter> entry : receivers.entrySet())
        {
            if (entry.getValue().match(appContext.getContentResolver(), intent, false, "LocalBroadcastManager") >= 0)
            {
                final BroadcastReceiver receiver = entry.getKey();
                matched = true;
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        receiver.onReceive(appContext, intent);
                    }
                });
            }
        }

        return matched;
    }
}
