/*
 * Robolectric starts MainActivity, takes the DrarerioImageGPS plugin from the activity's Cordova
 * web view, and drives the plugin's imageGPS action with JSON arguments. A callback stands in for
 * the web view and records every PluginResult in a shared list. Each call goes through one helper
 * that clears the list first and requires exactly one result. Test photos are blank JPEGs in the
 * activity's files folder, and the written EXIF tags are read back with ExifInterface.
 */
package com.drarerio.cmmcl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import com.drarerio.plugin.cyautoimagegps.DrarerioImageGPS;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private CordovaPlugin plugin;
    private CallbackContext callback;
    /**
     * The callback fills this list and each test reads it, so it must be cleared before every
     * action to keep results from earlier calls out.
     */
    private final List<PluginResult> results = new ArrayList<>();

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The web view sits in CordovaActivity's appView field, which is read by reflection
        // because the test has no accessor for it.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        CordovaWebView webView = (CordovaWebView) appView.get(activity);
        plugin = webView.getPluginManager().getPlugin("DrarerioImageGPS");
        // Overriding sendPluginResult captures results in the list instead of passing them to the
        // web view.
        callback = new CallbackContext("DrarerioImageGPS1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
    }

    /**
     * Writes a blank 16×16 RGB JPEG; a name with ".." resolves to a path outside the files folder.
     */
    private File photo(String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private PluginResult imageGPS(Object... args) throws JSONException {
        results.clear();
        plugin.execute("imageGPS", new JSONArray(Arrays.asList(args)), callback);
        // Requires exactly one result per call, so an action that answers twice or not at all
        // fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void imageGPSWritesPositionAndTimeIntoThePhoto() throws Exception {
        File file = photo("photo.jpg");
        // Cut to whole seconds because the EXIF DateTime tag keeps only seconds; without this, a
        // write in the same second could parse earlier than before.
        long before = System.currentTimeMillis() / 1000 * 1000;

        PluginResult result = imageGPS("photo.jpg", 37.7749, 126.5);

        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertTrue(result.getStrMessage().startsWith("imageGPS 성공 : photo.jpg, 37.7749, 126.5"));
        ExifInterface exif = new ExifInterface(file.getPath());
        // 37.7749 gives 37 degrees; 0.7749 × 60 = 46.494 gives 46 minutes; 0.494 × 60 = 29.64
        // gives 29640/1000 seconds. For 126.5 the seconds are 0.
        assertEquals("37/1,46/1,29640/1000", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("126/1,30/1,0/1000", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
        assertNotNull(dateTime);
        long written = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTime).getTime();
        assertTrue(written >= before && written <= System.currentTimeMillis());
        float[] latLong = new float[2];
        assertTrue(exif.getLatLong(latLong));
        // The tolerance allows for the float precision that getLatLong returns.
        assertArrayEquals(new float[] {37.7749f, 126.5f}, latLong, 1e-4f);

        // Rewrites the same file to check that negative inputs give the S and W refs and that
        // getLatLong reads back signed values.
        imageGPS("photo.jpg", -33.8688, -70.5);
        exif = new ExifInterface(file.getPath());
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertTrue(exif.getLatLong(latLong));
        assertArrayEquals(new float[] {-33.8688f, -70.5f}, latLong, 1e-4f);
    }

    @Test
    public void imageGPSRejectsBadNamesMissingFilesAndArguments() throws Exception {
        // The file exists, so the rejection of "../photo.jpg" must come from the name and not from
        // a missing file.
        photo("../photo.jpg"); // a real photo just outside the files folder
        for (String name : new String[] {"../photo.jpg", "", "missing.jpg"}) {
            PluginResult result = imageGPS(name, 1.0, 2.0);
            // The name is used as the assertion message, which shows which case failed.
            assertEquals(name, PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertTrue(name, result.getStrMessage().startsWith("imageGPS 실패 : " + name + ", 1.0, 2.0, "));
        }

        results.clear();
        // An unknown action returns false and sends no result.
        assertFalse(plugin.execute("otherAction", new JSONArray(), callback));
        assertTrue(results.isEmpty());
        // Without the latitude and longitude arguments, execute throws a JSONException instead of
        // sending an error result.
        assertThrows(JSONException.class,
            () -> plugin.execute("imageGPS", new JSONArray().put("photo.jpg"), callback));
    }

    @Test
    public void convertTruncatesDegreesMinutesAndMilliseconds() {
        // 0.99999 degrees is 59 minutes 59.964 seconds; rounding would carry into the next degree.
        assertEquals("10/1,59/1,59964/1000,", DrarerioImageGPS.convert(-10.99999));
    }
}
