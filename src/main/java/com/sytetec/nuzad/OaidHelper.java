/*
 * Singleton that asks the MSA SDK for the device OAID through MiitHelper and passes it to
 * listeners. attachBaseContext stores the context and builds the helper, and getDeviceIds starts
 * the request. mAppIdsUpdater caches a usable OAID and notifies every listener. addOaidListener
 * replays the cached value, so a listener receives the OAID no matter whether it registers before
 * or after the result arrives.
 */
package com.sytetec.nuzad;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 获取移动安全联盟(MSA)的OAID。通过MiitHelper向SDK请求，结果可能在工作线程里返回，
 * 然后交给每个OaidListener。getDeviceIds可能在addOaidListener之前就已经拿到结果，
 * 所以拿到的OAID会保留下来，之后再加的监听会立即收到。
 */
public class OaidHelper {

    private static final String TAG = "OaidHelper";

    private static OaidHelper sInstance;

    private Context mContext;
    private MiitHelper mMiitHelper;
    /**
     * volatile because the SDK callback may write it on a worker thread while addOaidListener
     * reads it on another thread.
     */
    private volatile String mOaid;
    /**
     * A copy-on-write list lets onOaid iterate while other threads add listeners, without a
     * ConcurrentModificationException.
     */
    private final List<OaidListener> mListeners = new CopyOnWriteArrayList<OaidListener>();

    private OaidHelper() {
    }

    public static synchronized OaidHelper getInstance() {
        if (sInstance == null) {
            sInstance = new OaidHelper();
        }
        return sInstance;
    }

    /**
     * 在Application.attachBaseContext里调用：记下应用的Context并准备好MiitHelper，
     * 这样onCreate里一调用getDeviceIds就能发出请求。
     */
    public void attachBaseContext(Context base) {
        mContext = base;
        mMiitHelper = new MiitHelper(mAppIdsUpdater);
    }

    /**
     * 向SDK请求设备标识，结果异步返回（见mAppIdsUpdater）。
     */
    public void getDeviceIds(Context cxt) {
        if (mMiitHelper == null) {
            mMiitHelper = new MiitHelper(mAppIdsUpdater);
        }
        // A null cxt falls back to the context stored by attachBaseContext.
        mMiitHelper.getDeviceIds(cxt != null ? cxt : mContext);
    }

    /**
     * 添加OAID监听。已经拿到OAID时立即回调一次。
     */
    public void addOaidListener(OaidListener listener) {
        // The listener is added before mOaid is read, so a result that arrives in between still
        // reaches it through the loop in mAppIdsUpdater.
        mListeners.add(listener);
        String oaid = mOaid;
        if (oaid != null) {
            listener.onOaid(oaid);
        }
    }

    private final MiitHelper.AppIdsUpdater mAppIdsUpdater = new MiitHelper.AppIdsUpdater() {
        @Override
        public void onOaid(boolean isOaidSupported, String oaid) {
            // An unsupported device or an empty OAID leaves mOaid null, so listeners are never
            // called.
            if (!isOaidSupported || oaid == null || oaid.length() == 0) {
                Log.e(TAG, "OAID不可用: isSupport=" + isOaidSupported + ", oaid=" + oaid);
                return;
            }
            mOaid = oaid;
            for (OaidListener listener : mListeners) {
                listener.onOaid(oaid);
            }
        }

        @Override
        public void onError(String msg) {
            Log.e(TAG, "获取OAID失败: " + msg);
        }
    };

    public interface OaidListener {
        void onOaid(String oaid);
    }
}
