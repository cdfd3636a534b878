/*
 * A single application-wide controller that owns the HTTP and database controllers and a registry
 * of UI listeners keyed by message id. getInstance creates it, and initController must then run
 * before the getters or listener methods are used, because the controllers and the listener map
 * are null until it does. Messages reaching handleMessage are filtered to UI events and passed to
 * each listener registered for msg.what. initController also copies the display metrics into
 * Constants and creates the image folders.
 */
package com.sytetec.nuzad;

import android.content.Context;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.sytetec.nuzad.database.DBController;
import com.sytetec.nuzad.database.DBControllerImpl;
import com.sytetec.nuzad.dispatcher.DispatcherEventEnum;
import com.sytetec.nuzad.dispatcher.DispatcherEventListener;
import com.sytetec.nuzad.http.HttpController;
import com.sytetec.nuzad.http.HttpControllerImpl;
import com.sytetec.nuzad.ui.UIEventListener;
import com.sytetec.nuzad.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App控制器类。该类为单例模式。
 */
public final class Controller implements DispatcherEventListener {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static Controller sInstance = null;

    private MobileApplication mApp = null;
    private HttpController mHttpController = null;
    private DBController mDBController = null;

    /**
     * Maps a message id to the listeners registered for it; it stays null until initController
     * runs.
     */
    private Map<Integer, List<UIEventListener>> mUIEventListeners = null;

    private Controller(MobileApplication app) {
        this.mApp = app;
    }

    /**
     * The app argument is used only on the first call; later calls return the existing instance,
     * even if they pass a different app.
     */
    public static Controller getInstance(MobileApplication app) {
        if (sInstance == null) {
            sInstance = new Controller(app);
        }
        return sInstance;
    }

    /**
     * 初始化控制器。
     */
    protected void initController() {
        // The controllers are created first; the listener map is created after them and before
        // initParameter runs.
        mHttpController = HttpControllerImpl.getInstance(mApp);
        mDBController = DBControllerImpl.getInstance(mApp);
        mUIEventListeners = new HashMap<Integer, List<UIEventListener>>();

        initParameter(mApp);
    }

    /**
     * Reads the default display's metrics into the static screen fields in Constants, then makes
     * sure the DCIM and Nuzad folders exist.
     */
    private void initParameter(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        Constants.sScreenWidth = outMetrics.widthPixels;
        Constants.sScreenHeight = outMetrics.heightPixels;
        Constants.sDensityDpi = outMetrics.densityDpi;
        Constants.sDensity = outMetrics.density;

        //初始化图片文件件或相机文件夹
        Util.createNewFolder(Constants.LOCAL_PARAM_IMAGE_DIR);
        Util.createNewFolder(Constants.LOCAL_PARAM_CAMERA_DIR);
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages that are not UI events are ignored.
        if (DispatcherEventEnum.isUIEvent(msg)) {
            handleUIEvent(msg);
        }
    }

    public HttpController getHttpController() {
        return mHttpController;
    }

    public DBController getDBController() {
        return mDBController;
    }

    public void addUIEventListener(int msgId, UIEventListener listener) {
        // Locks on the map itself; this throws a NullPointerException if initController has not
        // run yet.
        synchronized(mUIEventListeners) {
            List<UIEventListener> eventListeners = mUIEventListeners.get(msgId);
            if (eventListeners == null) {
                eventListeners = new ArrayList<UIEventListener>();
                mUIEventListeners.put(msgId, eventListeners);
            }
            // A listener already in the list for this id is not added again, but the same listener
            // may be registered under several ids.
            if (!eventListeners.contains(listener)) {
                eventListeners.add(listener);
            }
        }
    }

    public void removeUIEventListener(int msgId, UIEventListener listener) {
        synchronized(mUIEventListeners) {
            List<UIEventListener> eventListeners = mUIEventListeners.get(msgId);
            if (eventListeners != null) {
                if (eventListeners.contains(listener)) {
                    eventListeners.remove(listener);
                }
            }
            // An empty or missing list causes the id's entry to be dropped, so the map never keeps
            // empty lists, and removing from an id that was never registered does nothing.
            if (eventListeners == null || eventListeners.isEmpty()) {
                mUIEventListeners.remove(msgId);
            }
        }
    }

    private void handleUIEvent(Message msg) {
        // Listeners are called in the order they were added, on the thread that delivers the
        // message; an id with no listeners is skipped.
        List<UIEventListener> eventListeners = mUIEventListeners.get(msg.what);
        if (eventListeners != null) {
            for (UIEventListener listener : eventListeners) {
                listener.handleUIEvent(msg);
            }
        }
    }
}
