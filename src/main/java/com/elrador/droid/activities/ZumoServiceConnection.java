package com.elrador.droid.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.ZumoService;

import java.util.ArrayList;
import java.util.List;

/**
 * The one binding of the application to {@link ZumoService}, shared by all activities and the
 * media button receiver. Every connectService call counts as one user and must be matched by one
 * disconnectService call; the service is unbound when the last user leaves.
 */
public class ZumoServiceConnection implements ServiceConnection {

    private static final String TAG = ZumoServiceConnection.class.getSimpleName();

    /**
     * Package of the separately installed service, used when the service is not bound by class.
     */
    private static final String ZUMO_SERVICE_PACKAGE = "com.motorola.motoconnect";

    /**
     * Called once the service is available. The call is never made from within connectService, and
     * it may come from a thread other than the UI thread.
     */
    public interface Listener {
        void onZumoServiceConnected();
    }

    private static ZumoServiceConnection sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Listeners waiting for the service to connect. Each is told once.
     */
    private final List<Listener> mWaitingListeners = new ArrayList<Listener>();

    private Context mBoundContext;
    private boolean mBound = false;
    private int mUsers = 0;
    private IZumoService mZumoService;

    public static synchronized ZumoServiceConnection getInstance() {
        if (sInstance == null) {
            sInstance = new ZumoServiceConnection();
        }
        return sInstance;
    }

    private ZumoServiceConnection() {
    }

    /**
     * Adds a user of the service and binds it if this is the first. When the service is already
     * connected the listener is told through the main thread's queue, so an activity calling this
     * from onCreate finishes onCreate before it hears about the service.
     */
    public synchronized void connectService(Context context, final Listener listener) {
        mUsers++;

        if (mZumoService != null) {
            if (listener != null) {
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onZumoServiceConnected();
                    }
                });
            }
            return;
        }

        if (listener != null) {
            mWaitingListeners.add(listener);
        }

        if (!mBound) {
            bind(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    /**
     * Removes a user of the service. The service is unbound once no user is left; listeners still
     * waiting are then dropped.
     */
    public synchronized void disconnectService() {
        if (mUsers <= 0) {
            Log.w(TAG, "disconnectService called without a matching connectService");
            return;
        }

        mUsers--;
        if (mUsers == 0) {
            unbind();
        }
    }

    /**
     * The service, or null while it is not connected.
     */
    public synchronized IZumoService getZumoService() {
        return mZumoService;
    }

    private void bind(Context context) {
        Intent intent;
        if (ZumoDroid.getInstance().useServiceClassIntent()) {
            intent = new Intent(context, ZumoService.class);
        } else {
            intent = new Intent(IZumoService.class.getName());
            intent.setPackage(ZUMO_SERVICE_PACKAGE);
        }

        Log.d(TAG, "Binding to service: " + intent);
        mBoundContext = context;
        mBound = true;
        if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Could not bind to service: " + intent);
            // A failed bind still holds the connection until it is unbound.
            unbind();
        }
    }

    private void unbind() {
        if (mBound) {
            Log.d(TAG, "Unbinding from service");
            try {
                mBoundContext.unbindService(this);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Service was not bound", e);
            }
        }
        mBound = false;
        mBoundContext = null;
        mZumoService = null;
        mWaitingListeners.clear();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        List<Listener> listeners;
        synchronized (this) {
            if (!mBound) {
                // Unbound while the connection was on its way.
                return;
            }
            Log.d(TAG, "Service connected: " + name);
            mZumoService = IZumoService.Stub.asInterface(service);
            listeners = new ArrayList<Listener>(mWaitingListeners);
            mWaitingListeners.clear();
        }

        // Told outside the lock: listeners call back into getZumoService().
        for (Listener listener : listeners) {
            listener.onZumoServiceConnected();
        }
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        // The binding stays; the system connects again when the service is restarted.
        Log.w(TAG, "Service disconnected: " + name);
        mZumoService = null;
    }
}
