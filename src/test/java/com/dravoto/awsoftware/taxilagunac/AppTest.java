/*
 * Base class for the Robolectric tests. Before each test it starts and resets an in-JVM web
 * service, registers the success sound with the media player shadow, and turns on the network
 * location provider. The static helpers drive screens the way the app does. call hits the service
 * directly over HTTP, and rider registers and confirms a phone through it. waitFor pumps the main
 * looper until background AsyncTask work lands. next, open and follow take the intent an activity
 * started and build the activity it names. address and locate feed the geocoder shadow and the
 * location manager.
 */
package com.dravoto.awsoftware.taxilagunac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import taxiws.WebService;

/** Starts the web-service replacement in this JVM and joins the app's screens as the app does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GeocoderShadow.class)
public abstract class AppTest {

    static final String TELEFONO = "8711234567";
    static final String PASSWORD = "secreta";
    /**
     * The service's base URL; call appends its path to it.
     */
    static final String WS = "http://localhost:" + WebService.PORT + "/";
    static final double LAT = 25.5428, LNG = -103.4068;

    Context app;

    @Before
    public void startWebService() throws Exception {
        // start() returns the service, and reset() is called on it before each test.
        WebService.start().reset();
        app = RuntimeEnvironment.getApplication();
        // Gives the success sound a 200 ms duration and no preparation delay, so
        // MediaPlayer.create in Abordo finds media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.soundsuccess),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        // Login and MainMap check this provider; locationOffStopsSignInAndTheMap turns it off
        // again.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /** Calls the replacement (the driver's app stand-in, or a call the app makes) and returns its reply. */
    static String call(String path) throws Exception {
        try (InputStream in = new URL(WS + path).openStream()) {
            // Decoded as US-ASCII, which fits replies such as "correcto" or the JSON the tests
            // compare.
            return new String(in.readAllBytes(), "US-ASCII");
        }
    }

    /** A registered, confirmed rider. */
    static void rider() throws Exception {
        // Registers the phone through the service with the same fields Register sends.
        assertEquals("correcto", call("ws/setRegistro.php?telefono=" + TELEFONO + "&password=" + PASSWORD + "&nombre=Ana+Ruiz&email=ana@correo.mx"));
        // Strips every non-digit from the last SMS, so a text reading "codigo: 4821" yields
        // "4821"; any other digits in it would be joined in as well.
        String code = WebService.lastSms(TELEFONO).replaceAll("\\D", "");
        assertEquals("correcto", call("ws/getConfirmacion.php?telefono=" + TELEFONO + "&codigo=" + code));
    }

    /** Runs the main looper until the condition holds; AsyncTask work runs on real threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 15-second deadline; each pass idles the looper and then sleeps 10 ms so background
        // threads can progress.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs what background tasks have posted, such as onPostExecute, which is what lets
            // the condition become true.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle runs work posted in the same pass that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the activity starts another screen, and returns that intent. */
    static Intent next(final Activity from) throws Exception {
        final Intent[] found = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so each started intent is found
        // once.
        waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        return found[0];
    }

    /** Opens the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // The activity class is loaded from the intent's component name, and the caller's T is
        // trusted for the cast.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Follows the activity to the next screen it opens, which must be of the given type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) throws Exception {
        Intent intent = next(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    static <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        Bundle b = new Bundle();
        // Extras come as key, value pairs: ("telefono", TELEFONO) puts one string. An odd count
        // throws on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) b.putString(extras[i], extras[i + 1]);
        intent.putExtras(b);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The newest dialog on screen that is not a progress dialog, once one shows. */
    static AlertDialog dialog() throws Exception {
        final AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // The loop keeps overwriting, so the last showing match wins. ProgressDialog is
                // excluded by name because it is itself an AlertDialog.
                if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling lets the dialog's click callback and anything it posts run before the test reads
        // the result.
        ShadowLooper.idleMainLooper();
    }

    static void clickOn(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The phone's geocoder answers this address for any point. */
    static void address(String calle, String numero, String colonia, String ciudad, String estado) {
        Address a = new Address(Locale.getDefault());
        a.setThoroughfare(calle);
        a.setFeatureName(numero);
        // Address lines hold street and number, colonia, and ciudad, in that order.
        a.setAddressLine(0, calle + " " + numero);
        a.setAddressLine(1, colonia);
        a.setAddressLine(2, ciudad);
        a.setAdminArea(estado);
        // The answer is static, so it stays set for later geocoder calls until another call
        // replaces it.
        GeocoderShadow.answer = Collections.singletonList(a);
    }

    /** A network fix reaches the listeners the app registered. */
    static void locate(double lat, double lng) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime stamp are set, so the fix carries a
        // current time on each clock.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }
}
