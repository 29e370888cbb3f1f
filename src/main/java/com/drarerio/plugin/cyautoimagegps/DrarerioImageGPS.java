/*
 * Stamps GPS coordinates and the current time into the EXIF data of an image kept under the app's
 * private files directory, on a call from JavaScript. execute handles the "imageGPS" action by
 * reading a relative path, latitude and longitude, then calling setImageGPS and reporting success
 * or the IOException message through the callback. setImageGPS checks the path, turns each
 * coordinate into degree/minute/second rationals with convert, and writes them with hemisphere
 * refs and DATETIME.
 */
package com.drarerio.plugin.cyautoimagegps;

import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class DrarerioImageGPS extends CordovaPlugin {

    // gps를 변환해주는 함수
    public static final String convert(double coordinate) {

        StringBuffer sb = new StringBuffer();
        // The sign is dropped here; setImageGPS writes it into the GPS Ref tags.
        double temp = Math.abs(coordinate);

        int degree = (int) (temp);
        // Example: 10.5 gives degree 10, minutes 30.0, minute 30 and second 0, so the result is
        // "10/1,30/1,0/1000,". The int casts truncate, so anything below a thousandth of a second
        // is lost.
        double minutes = (temp * 60.0) - (degree * 60.0);
        int minute = (int) minutes;
        // seconds are written with a denominator of 1000
        int second = (int) (((minutes * 60.0) - (minute * 60.0)) * 1000.0);

        sb.setLength(0);
        sb.append(degree).append("/1,").append(minute).append("/1,").append(second).append("/1000,");

        return sb.toString();
    }

    // 사진의 GPS값을 변경해주는 함수
    public void setImageGPS(String uri, double lat, double log) throws IOException {
        final Context context = cordova.getActivity();
        File attachDir = new File(context.getFilesDir() + "/" + uri);
        String basePath = context.getFilesDir().getCanonicalPath();
        String targetPath = attachDir.getCanonicalPath();
        // The canonical form resolves ".." and symlinks, so a uri whose target falls outside the
        // files directory is rejected. The added separator also rejects the directory itself and
        // sibling names that only share its prefix.
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid path: " + uri);
        }

        // 시간 가져오기
        long now = System.currentTimeMillis();
        // 타임스탬프 형식 지정
        SimpleDateFormat dataformat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
        // 시간 표현
        String str_time = dataformat.format(new Date(now));

        String latitude = convert(lat);
        String longitude = convert(log);

        // The file is read here, so a missing or unreadable image fails with IOException before
        // any tag is written.
        ExifInterface eif = new ExifInterface(attachDir.getPath());
        eif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
        eif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
        // Negative values select S or W, and zero counts as N or E.
        eif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
        eif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, log < 0 ? "W" : "E");
        eif.setAttribute(ExifInterface.TAG_DATETIME, str_time);
        eif.saveAttributes();

    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        // Missing or non-numeric args throw JSONException out of execute instead of reaching the
        // error callback.
        if (action.equals("imageGPS")) {
            String uri = args.getString(0);
            double lat = args.getDouble(1);
            double log = args.getDouble(2);

            try {
                final Context context = cordova.getActivity();
                File attachDir = new File(context.getFilesDir() + "/" + uri);

                setImageGPS(uri, lat, log);

                callbackContext.success("imageGPS 성공 : " + uri + ", " + lat + ", " + log + ", " + attachDir.getPath());
            } catch (IOException e) {
                final Context context = cordova.getActivity();
                File attachDir = new File(context.getFilesDir() + "/" + uri);

                e.printStackTrace();

                callbackContext.error(
                    "imageGPS 실패 : " +
                    uri +
                    ", " +
                    lat +
                    ", " +
                    log +
                    ", " +
                    e.getMessage() +
                    ", " +
                    attachDir.getPath()
                );
            }
            // True tells Cordova the action was handled, even when the error callback was used.
            return true;
        }

        return false;
    }

}
