/*
 * Robolectric tests for the MainMap screen. Each test starts from a signed-in rider located at
 * LAT, LNG, then drives the screen through clicks, dialog buttons, map clicks, the seek bar and
 * the VIP box. It checks the address fields, the free-taxi count, the pins, the range circle,
 * toasts, or the activity the screen starts next. The helpers keep one order: rider and session
 * first, then the address the geocoder will answer, then the screen, then the location fix, then a
 * wait for the taxi count, since the count appears only after the fix. WebService.setCaido(true)
 * turns requests into failures so the error paths can be checked.
 */
package com.dravoto.awsoftware.taxilagunac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import taxiws.WebService;

public class MainMapTest extends AppTest {

    /** The map after the rider signed in and the phone found them at LAT, LNG. */
    private MainMap map(String tarjeta) throws Exception {
        rider();
        // The last argument is the card value. Every test here passes "0"; the VIP test adds a
        // card later with Session.addCard and reopens the screen through located.
        new Session(app).createLoginSession(TELEFONO, PASSWORD, "Ana Ruiz", "ana@correo.mx", tarjeta);
        return located();
    }

    private MainMap located() throws Exception {
        // The address must be set before start and locate, because it is what the geocoder answers
        // for the fix. The tests read it back as "Avenida Morelos", "123", and "Centro Torreon",
        // which is colony and city joined by a space.
        address("Avenida Morelos", "123", "Centro", "Torreon", "Coahuila");
        MainMap map = start(MainMap.class, "telefono", TELEFONO);
        locate(LAT, LNG);
        // Waiting for "2 Taxis" makes callers go on only after the screen has counted the free
        // taxis around the fix; without it, asserts on pins or the circle could run too early.
        taxis(map, "2 Taxis");
        return map;
    }

    private static GoogleMap google(MainMap map) {
        // Finds the map fragment by its layout id and returns its GoogleMap, whose markers,
        // circles, camera and click listener the tests read directly.
        return ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static void taxis(final MainMap map, final String text) throws Exception {
        // Retries through waitFor until the available-taxis label reads exactly the given text,
        // such as "2 Taxis" or "0 Taxis".
        waitFor(() -> text.equals(((TextView) map.findViewById(R.id.txtDisponibles)).getText().toString()));
    }

    private static int pins(MainMap map, int drawable) {
        int n = 0;
        // Counts only markers whose icon resource equals the given drawable, so each pin kind is
        // counted on its own.
        for (MarkerOptions m : google(map).markers) if (m.icon.resourceId == drawable) n++;
        return n;
    }

    private static Intent order(MainMap map) throws Exception {
        // Taps the order button, confirms the dialog it raises, and returns the intent the screen
        // starts next: Asignado when a taxi is asked, NoAsignado otherwise.
        clickOn(map, R.id.btnPedir);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        return next(map);
    }

    /** Another rider's ride near the given point, taken by that taxi. */
    private static void taken(String telefono, double lat, double lng, int vip, int taxi) throws Exception {
        // split("-")[1] takes the part of the getStackGeo reply after the first dash as the new
        // ride id.
        String id = call("ws/getStackGeo.php?telefono=" + telefono + "&latitud=" + lat + "&longitud=" + lng + "&radio=3.0&vip=" + vip).split("-")[1];
        // Having that taxi accept the ride is how a test takes a counted taxi away before
        // ordering.
        assertEquals("correcto", call("driver/aceptar?solicitud=" + id + "&taxista=" + taxi));
    }

    @Test
    public void mapLocatesTheRiderAndCountsFreeTaxisInRange() throws Exception {
        MainMap map = map("0");
        // One fix is all it asks for: the listener lets go of the location service.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        assertEquals("Avenida Morelos", ((EditText) map.findViewById(R.id.txtDireccion)).getText().toString());
        assertEquals("123", ((EditText) map.findViewById(R.id.txtNumero)).getText().toString());
        assertEquals("Centro Torreon", ((TextView) map.findViewById(R.id.txtColonia)).getText().toString());
        // One pinsolicitud, two pinverde matching the "2 Taxis" label, and one pinrojo.
        assertEquals(1, pins(map, R.drawable.pinsolicitud));
        assertEquals(2, pins(map, R.drawable.pinverde));
        assertEquals(1, pins(map, R.drawable.pinrojo));
        // The circle radius is 3000.0, the same range as the radio=3.0 used for rides in these
        // tests; with a card and VIP it becomes 6000.0.
        assertEquals(3000.0, google(map).circles.get(0).radius, 0.001);

        // The new address is set before the click so the geocoder answers it for the clicked
        // point.
        address("Calzada Colon", "S/N", "Los Angeles", "Torreon", "Coahuila");
        google(map).mapClickListener.onMapClick(new LatLng(25.5300, -103.4200));
        waitFor(() -> "Calzada Colon".equals(((EditText) map.findViewById(R.id.txtDireccion)).getText().toString()));
        // An "S/N" number leaves the number field empty instead of showing that text.
        assertEquals("", ((EditText) map.findViewById(R.id.txtNumero)).getText().toString());
        // A point far enough from every taxi leaves none in range, so the label falls to "0
        // Taxis".
        google(map).mapClickListener.onMapClick(new LatLng(25.6500, -103.5500));
        taxis(map, "0 Taxis");

        // btnRefencia asks for a reference in a dialog with a text field; the text confirmed with
        // the positive button ends up in the referencia field.
        clickOn(map, R.id.btnRefencia);
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText("Casa azul");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Casa azul", map.referencia);
    }

    @Test
    public void sliderAndVipBoxSwitchTheKindOfTaxi() throws Exception {
        MainMap map = map("0");
        // Slider position 1 is a kind with exactly one free taxi near the rider.
        map.seekBarTipo.setProgress(1);
        taxis(map, "1 Taxis");
        // Without a card, position 2 raises a dialog; declining it puts the slider back to 0 and
        // the count back to two.
        map.seekBarTipo.setProgress(2);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, map.seekBarTipo.getProgress());
        taxis(map, "2 Taxis");
        // Checking VIP without a card also raises a dialog, and declining it unchecks the box.
        map.ckVip.setChecked(true);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(map.ckVip.isChecked());

        // With a card, the reopened screen keeps position 2 and VIP: no taxi of kind 2 is near,
        // one VIP taxi is found, and the circle grows from 3000.0 to 6000.0.
        new Session(app).addCard();
        map = located();
        map.seekBarTipo.setProgress(2);
        taxis(map, "0 Taxis");
        map.ckVip.setChecked(true);
        taxis(map, "1 Taxis");
        assertEquals(6000.0, google(map).circles.get(0).radius, 0.001);
    }

    @Test
    public void orderingOpensAsignado() throws Exception {
        MainMap map = map("0");
        Intent asignado = order(map);
        assertEquals(Asignado.class.getName(), asignado.getComponent().getClassName());
        // vip is "0" because the box was left unchecked.
        assertEquals("0", asignado.getStringExtra("vip"));
        String id = asignado.getStringExtra("servicioid");
        // Right after the order, getAsignando answers "0" for the ride. The rider's last service
        // shows status "0" with the same id.
        assertEquals("0", call("ws/getAsignando.php?solicitud=" + id));
        assertTrue(call("ws/getLastServiceTelefono.php?telefono=" + TELEFONO).contains("\"estatus\":\"0\",\"servicioid\":\"" + id + "\""));
    }

    @Test
    public void ordersWithNoTaxiAreRefused() throws Exception {
        MainMap map = map("0");
        // The free taxis drive off after the map counted them: nobody in range is asked.
        call("driver/mover?taxista=1&lat=25.70&lng=-103.60");
        call("driver/mover?taxista=2&lat=25.70&lng=-103.60");
        // The order still goes through, but with no one in range to ask, the screen opens
        // NoAsignado with solicitud "1".
        Intent none = order(map);
        assertEquals(NoAsignado.class.getName(), none.getComponent().getClassName());
        assertEquals("1", none.getStringExtra("solicitud"));

        // Reopened after the taxis left, the screen counts "0 Taxis", and the order button only
        // shows the no-taxis toast.
        map = start(MainMap.class, "telefono", TELEFONO);
        locate(LAT, LNG);
        taxis(map, "0 Taxis");
        clickOn(map, R.id.btnPedir);
        assertEquals("No hay taxis disponibles dentro del rango establecido", ShadowToast.getTextOfLatestToast());

        map.seekBarTipo.setProgress(1);
        taxis(map, "1 Taxis");
        // After another rider's ride near the point is taken by taxi 4, the order ends in
        // NoAsignado with solicitud "0", unlike the "1" of the earlier case.
        taken("8719999999", 25.5450, -103.4100, 2, 4);
        Intent nodisponibles = order(map);
        assertEquals(NoAsignado.class.getName(), nodisponibles.getComponent().getClassName());
        assertEquals("0", nodisponibles.getStringExtra("solicitud"));
    }

    @Test
    public void openRideResumesWhenTheMapOpens() throws Exception {
        rider();
        new Session(app).createLoginSession(TELEFONO, PASSWORD, "Ana Ruiz", "ana@correo.mx", "0");
        // A ride already placed for this rider makes the map start that ride's screen at once,
        // without any location fix.
        call("ws/getStackGeo.php?telefono=" + TELEFONO + "&latitud=" + LAT + "&longitud=" + LNG + "&radio=3.0&vip=0");
        MainMap map = start(MainMap.class, "telefono", TELEFONO);
        Intent asignado = next(map);
        assertEquals(Asignado.class.getName(), asignado.getComponent().getClassName());
        assertEquals("1", asignado.getStringExtra("servicioid"));

        // The same start later goes to ConTaxi with the driver id once a driver accepts, and to
        // Abordo once the rider is aboard.
        call("driver/aceptar?solicitud=1&taxista=1");
        Intent conTaxi = next(start(MainMap.class, "telefono", TELEFONO));
        assertEquals(ConTaxi.class.getName(), conTaxi.getComponent().getClassName());
        assertEquals("1", conTaxi.getStringExtra("taxistaid"));

        call("driver/abordo?solicitud=1");
        Intent abordo = next(start(MainMap.class, "telefono", TELEFONO));
        assertEquals(Abordo.class.getName(), abordo.getComponent().getClassName());
        assertEquals("1", abordo.getStringExtra("solicitud"));
    }

    @Test
    public void mapRefreshesTheTaxisEveryThirtySeconds() throws Exception {
        MainMap map = map("0");
        call("driver/mover?taxista=2&lat=25.70&lng=-103.60");
        // Advancing the main looper 30 seconds fires the periodic refresh, which drops the taxi
        // that drove off.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        taxis(map, "1 Taxis");

        // With no taxis to show (no reply) the map stays open.
        WebService.setCaido(true);
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        taxis(map, "0 Taxis");
        assertFalse(map.isFinishing());
    }

    @Test
    public void failedOrderIsToldAndTheMapStays() throws Exception {
        MainMap map = map("0");
        WebService.setCaido(true);
        clickOn(map, R.id.btnPedir);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Ocurrió un problema al solicitar el taxi. No fue posible comunicarse con el servidor.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failed order the screen stays open, the session is kept, and map gestures are
        // left enabled.
        assertFalse(map.isFinishing());
        assertTrue(new Session(app).isLoggedIn());
        assertTrue(google(map).getUiSettings().gesturesEnabled);
    }

    @Test
    public void pointsWithoutAnAddressKeepTheRiderSignedIn() throws Exception {
        rider();
        new Session(app).createLoginSession(TELEFONO, PASSWORD, "Ana Ruiz", "ana@correo.mx", "0");
        // Street and state are null here; the colony line is still built from colony and city.
        address(null, "S/N", "Centro", "Torreon", null);
        MainMap map = start(MainMap.class, "telefono", TELEFONO);
        locate(LAT, LNG);
        taxis(map, "2 Taxis");
        assertEquals("Centro Torreon", ((TextView) map.findViewById(R.id.txtColonia)).getText().toString());

        // An empty geocoder answer for the clicked point gives a toast asking the rider to type
        // the address; it neither signs the rider out nor closes the map.
        GeocoderShadow.answer = Collections.emptyList();
        google(map).mapClickListener.onMapClick(new LatLng(LAT + 0.01, LNG));
        waitFor(() -> "No encontramos el domicilio de este punto, escríbalo por favor.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new Session(app).isLoggedIn());
        assertFalse(map.isFinishing());
    }

    @Test
    public void profileShowsTheRiderAndOpensTheCard() throws Exception {
        MainMap map = map("0");
        clickOn(map, R.id.btnPerfil);
        // follow returns the Profile activity the map started, so its fields can be read.
        Profile profile = follow(map, Profile.class);
        assertEquals("Ana Ruiz", ((TextView) profile.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals(TELEFONO, ((TextView) profile.findViewById(R.id.txtTelefono)).getText().toString());
        assertEquals("ana@correo.mx", ((TextView) profile.findViewById(R.id.txtEmail)).getText().toString());
        clickOn(profile, R.id.btnTarjeta);
        assertEquals(RegistroTarjeta.class.getName(), next(profile).getComponent().getClassName());
    }

    @Test
    public void signOutClearsTheSession() throws Exception {
        MainMap map = map("0");
        // Sign-out clears the session, starts Login, and finishes the map.
        clickOn(map, R.id.btnSalir);
        assertFalse(new Session(app).isLoggedIn());
        assertEquals(Login.class.getName(), next(map).getComponent().getClassName());
        // Session's own Login intent clears the screens below, so back does not reach them.
        Intent cleared = shadowOf(map).getNextStartedActivity();
        assertTrue((cleared.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(map.isFinishing());
    }
}
