/*
 * Asks the MDID SDK for the device's OAID and passes the result to an AppIdsUpdater. getDeviceIds
 * starts the SDK through MdidSdkHelper.InitSdk, with this object as the callback, and logs the
 * code it returns. The identifier itself arrives later in OnSupport, which reads the OAID, shuts
 * the supplier down and forwards the value; a null supplier is reported through onError instead.
 * The listener may be null, and in that case results are dropped.
 */
package com.sytetec.nuzad;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

public class MiitHelper implements IIdentifierListener {

    private AppIdsUpdater _listener;

    public MiitHelper(AppIdsUpdater listener) {
        this._listener = listener;
    }

    /**
     * The return code is always logged; the codes 1008611 to 1008615 each get their own message
     * first, and the OAID itself arrives later through OnSupport.
     */
    public void getDeviceIds(Context cxt) {
        System.currentTimeMillis();
        int errCode = CallFromReflect(cxt);
        System.currentTimeMillis();
        if (errCode == 1008612) {
            Log.e(getClass().getSimpleName(), "1008612 不支持的设备");
        } else if (errCode == 1008613) {
            Log.e(getClass().getSimpleName(), "1008613 加载配置文件出错");
        } else if (errCode == 1008611) {
            Log.e(getClass().getSimpleName(), "1008611 不支持的设备厂商");
        } else if (errCode == 1008614) {
            Log.e(getClass().getSimpleName(), "1008614 获取接口是异步的，结果会在回调中返回，回调执行的回调可能在工作线程");
        } else if (errCode == 1008615) {
            Log.e(getClass().getSimpleName(), "1008615 反射调用出错");
        }
        Log.e(getClass().getSimpleName(), "return value: " + String.valueOf(errCode));
    }

    private int CallFromReflect(Context cxt) {
        // Passes true and this object as the identifier listener, so the SDK calls back into
        // OnSupport.
        return MdidSdkHelper.InitSdk(cxt, true, this);
    }

    private int DirectCall(Context cxt) {
        MdidSdk sdk = new MdidSdk();
        return sdk.InitSdk(cxt, this);
    }

    // 获取接口是异步的，返回值的处理是在这里
    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // With no supplier there is no OAID to read, so the listener only gets an error message.
        if (_supplier == null) {
            if (_listener != null) {
                _listener.onError("_supplier == null");
            }
            return;
        }
        String oaid = _supplier.getOAID();
        // The supplier is shut down right after the OAID is read, so it is not used again.
        _supplier.shutDown();
        // isSupport is forwarded as it stands, together with the OAID that was read, which may
        // still be null or empty.
        if (_listener != null) {
            _listener.onOaid(isSupport, oaid);
        }
    }

    public interface AppIdsUpdater {
        void onOaid(boolean isOaidSupported,String oaid);

        void onError(String msg);
    }
}
