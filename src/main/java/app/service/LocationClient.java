/*
 * Requests one fresh location through the Tencent location SDK, at administrative-area level with
 * GPS allowed. The outcome is forwarded to the LocationListener given to requestLocation.
 */
package app.service;

import android.content.Context;
import android.os.Looper;

import com.tencent.map.geolocation.TencentLocation;
import com.tencent.map.geolocation.TencentLocationListener;
import com.tencent.map.geolocation.TencentLocationManager;
import com.tencent.map.geolocation.TencentLocationRequest;

/** 腾讯定位 SDK 单次定位，结果交给 LocationListener */
public class LocationClient implements TencentLocationListener {

    public static LocationClient instance;
    public Context context;
    public LocationListener listener;

    public interface LocationListener {
        void onLocationChanged(TencentLocation location);
        void onError(int reason, String msg);
    }

    public LocationClient(Context context) {
        this.context = context;
    }

    public void requestLocation(LocationListener l) {
        // The listener is kept in a field because the SDK answers through onLocationChanged on
        // this object. A new request replaces it, so only the latest listener is told.
        this.listener = l;
        TencentLocationRequest request = TencentLocationRequest.create()
                .setRequestLevel(TencentLocationRequest.REQUEST_LEVEL_ADMIN_AREA).setAllowGPS(true);
        int err = TencentLocationManager.getInstance(context).requestSingleFreshLocation(request, this, Looper.getMainLooper());
        // A non-zero code means the request was not started, so the error is reported right away.
        if (err != 0) l.onError(err, "定位请求失败");
    }

    @Override
    public void onLocationChanged(TencentLocation location, int error, String reason) {
        if (listener == null) return;
        if (error == TencentLocation.ERROR_OK) listener.onLocationChanged(location);
        else listener.onError(error, reason);
    }

    @Override
    public void onStatusUpdate(String name, int status, String desc) {
    }
}
