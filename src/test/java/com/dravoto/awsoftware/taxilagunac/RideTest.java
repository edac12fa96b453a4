/*
 * Robolectric tests for a ride's screens after the order: Asignado while waiting for a driver,
 * ConTaxi while the taxi comes, VerMapa and VerDocumentos reached from it, Cancelado, Abordo with
 * VerMapa2 and VerDocumentos2, and Importe for the fare. Each test places a ride and moves it
 * along with driver requests (aceptar, rechazar, abordo, mover, cancelar, importe). It then
 * advances the main looper ten seconds so the open screen polls, and checks with next or follow
 * which screen it started. WebService.setCaido and setCargoAprobado switch the service into
 * failure or an approved charge, and WebService.start().reset() is called between two rides within
 * one test.
 */
package com.dravoto.awsoftware.taxilagunac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import taxiws.WebService;

public class RideTest extends AppTest {

    /** The rider's order at LAT, LNG; returns its id. */
    private static String ride(int vip, double radio) throws Exception {
        rider();
        // rider() comes first, then the order through getStackGeo. radio and vip are sent as
        // given: 3.0 and 0 for plain rides, 6.0 and 1 for VIP. The id is the part of the reply
        // after the first dash.
        return call("ws/getStackGeo.php?telefono=" + TELEFONO + "&latitud=" + LAT + "&longitud=" + LNG + "&radio=" + radio + "&vip=" + vip).split("-")[1];
    }

    /**
     * Places a plain ride and has the given taxi accept it, so screens from ConTaxi on have a
     * driver to show.
     */
    private static String taken(String taxi) throws Exception {
        String id = ride(0, 3.0);
        assertEquals("correcto", call("driver/aceptar?solicitud=" + id + "&taxista=" + taxi));
        return id;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Finds the map fragment by its layout id on either map screen and returns its GoogleMap.
     */
    private static GoogleMap google(android.support.v4.app.FragmentActivity a) {
        return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The next poll: the screens poll every 10 seconds. */
    private static void tenSeconds() {
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    /** The driver marks the rider aboard; the screen's next poll opens Abordo. */
    private static void boardingOpensAbordo(Activity screen, String id) throws Exception {
        call("driver/abordo?solicitud=" + id);
        tenSeconds();
        assertEquals(Abordo.class.getName(), next(screen).getComponent().getClassName());
    }

    private static ConTaxi conTaxi(String taxi, String id, String vip) throws Exception {
        // Passes driver, ride and vip as extras, then waits until the driver's name is shown, the
        // sign that the driver data has loaded.
        ConTaxi c = start(ConTaxi.class, "taxistaid", taxi, "solicitud", id, "vip", vip);
        waitFor(() -> text(c, R.id.txtNombre).length() > 0);
        return c;
    }

    @Test
    public void driverAcceptsAndConTaxiOpens() throws Exception {
        String id = ride(0, 3.0);
        // The first poll fails; the next ones still run.
        WebService.setCaido(true);
        // The first poll runs with the service down; waiting for consultando to turn false ensures
        // it has ended before the service comes back.
        Asignado asignado = start(Asignado.class, "servicioid", id, "vip", "0");
        waitFor(() -> !asignado.consultando);
        WebService.setCaido(false);
        // The failed poll started nothing.
        assertNull(shadowOf(asignado).getNextStartedActivity());
        assertEquals("correcto", call("driver/aceptar?solicitud=" + id + "&taxista=1"));
        // The next poll sees the acceptance and starts ConTaxi, passing on the driver, ride and
        // vip.
        tenSeconds();
        Intent conTaxi = next(asignado);
        assertEquals(ConTaxi.class.getName(), conTaxi.getComponent().getClassName());
        assertEquals("1", conTaxi.getStringExtra("taxistaid"));
        assertEquals(id, conTaxi.getStringExtra("solicitud"));
        assertEquals("0", conTaxi.getStringExtra("vip"));
    }

    @Test
    public void noTaxiTakesTheRide() throws Exception {
        String id = ride(0, 3.0);
        Asignado asignado = start(Asignado.class, "servicioid", id, "vip", "0");
        // With both taxis refusing, the next poll opens NoAsignado for this ride, and its return
        // button leads to Login.
        call("driver/rechazar?solicitud=" + id + "&taxista=1");
        call("driver/rechazar?solicitud=" + id + "&taxista=2");
        tenSeconds();
        NoAsignado none = follow(asignado, NoAsignado.class);
        assertEquals(id, none.solicitud);
        clickOn(none, R.id.btnRegresar);
        assertEquals(Login.class.getName(), next(none).getComponent().getClassName());
    }

    @Test
    public void asignadoGivesUpAfterTwelvePolls() throws Exception {
        String id = ride(0, 3.0);
        Asignado asignado = start(Asignado.class, "servicioid", id, "vip", "0");
        // The start runs poll 1. Each pass waits for the running poll to end, checks nothing was
        // started, and moves the clock ten seconds. After the eleventh move, poll 12 gives up and
        // opens NoAsignado.
        for (int poll = 1; poll < 12; poll++) {
            waitFor(() -> !asignado.consultando);
            assertNull(shadowOf(asignado).getNextStartedActivity());
            tenSeconds();
        }
        NoAsignado none = follow(asignado, NoAsignado.class);
        assertEquals(id, none.solicitud);
        // Giving up also marks the ride "2" for getAsignando; waitFor retries until that update
        // has arrived.
        waitFor(() -> "2".equals(call("ws/getAsignando.php?solicitud=" + id)));
    }

    @Test
    public void riderCancelsWhileWaitingOrWhileTheTaxiComes() throws Exception {
        String id = ride(0, 3.0);
        Asignado asignado = start(Asignado.class, "servicioid", id, "vip", "0");
        // Cancel asks for confirmation; accepting cancels the ride and returns to Login, both
        // while the ride waits and after a driver took it.
        clickOn(asignado, R.id.btnCancelar);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login.class.getName(), next(asignado).getComponent().getClassName());
        assertEquals("cancelado", call("ws/getEstatusServicio.php?solicitud=" + id));

        WebService.start().reset();
        id = taken("1");
        ConTaxi c = conTaxi("1", id, "0");
        clickOn(c, R.id.btnCancelar);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Login.class.getName(), next(c).getComponent().getClassName());
        assertEquals("cancelado", call("ws/getEstatusServicio.php?solicitud=" + id));
    }

    @Test
    public void refusedCancelShowsTheServiceReply() throws Exception {
        String id = taken("1");
        // Once the rider is aboard, the service refuses to cancel. Its reply text is appended to
        // the toast, and the ride stays "abordo".
        call("driver/abordo?solicitud=" + id);
        Asignado asignado = start(Asignado.class, "servicioid", id, "vip", "0");
        clickOn(asignado, R.id.btnCancelar);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Ocurrió un problema al cancelar servicio. El servicio ya no puede cancelarse".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("abordo", call("ws/getEstatusServicio.php?solicitud=" + id));
    }

    @Test
    public void conTaxiShowsTheDriverAndOpensAbordoOnBoarding() throws Exception {
        String id = taken("1");
        Intent intent = new Intent(app, ConTaxi.class).putExtra("taxistaid", "1").putExtra("solicitud", id).putExtra("vip", "0");
        // Built through an ActivityController and kept, so the screen can later be paused, stopped
        // and destroyed.
        ActivityController<ConTaxi> screen = Robolectric.buildActivity(ConTaxi.class, intent).setup();
        ConTaxi c = screen.get();
        waitFor(() -> text(c, R.id.txtNombre).length() > 0);
        // Driver 1's data: the name, line and unit labels with their prefixes, a photo 96 pixels
        // wide, and an arrival estimate.
        assertEquals("Juan Perez Soto", text(c, R.id.txtNombre));
        assertEquals("Linea: Linea Centro", text(c, R.id.txtLinea));
        assertEquals("Unidad: 101", text(c, R.id.txtUnidad));
        assertEquals(96, ((BitmapDrawable) ((ImageView) c.findViewById(R.id.imgFoto)).getDrawable()).getBitmap().getWidth());
        waitFor(() -> "Llegará aproximadamente en 1 minuto".equals(text(c, R.id.txtTiempo)));
        // The ad image is set as a background later than the driver data, so it is awaited before
        // its 320-pixel width is checked.
        waitFor(() -> c.findViewById(R.id.imgPublicidad).getBackground() != null);
        assertEquals(320, ((BitmapDrawable) c.findViewById(R.id.imgPublicidad).getBackground()).getBitmap().getWidth());

        call("driver/abordo?solicitud=" + id);
        tenSeconds();
        Abordo abordo = follow(c, Abordo.class);
        assertEquals(id, abordo.solicitud);
        assertEquals("1", abordo.taxistaid);
        // It woke the phone for Abordo; closed, it gives back the wake lock and the lock screen,
        // and its ads stop.
        assertTrue(c.wakeLock.isHeld());
        // After destroy, the timer has been cancelled, so java.util.Timer.schedule on it throws
        // IllegalStateException.
        screen.pause().stop().destroy();
        assertFalse(c.wakeLock.isHeld());
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(c.kl)).isEnabled());
        assertThrows(IllegalStateException.class, () -> c.timer.schedule(new TimerTask() {
            public void run() { }
        }, 0));

        // Without the service the rider is told so.
        WebService.setCaido(true);
        // With the service down, the load failure shows a dialog, then a toast starting with the
        // access-check message.
        start(ConTaxi.class, "taxistaid", "1", "solicitud", id);
        assertEquals("No fue posible cargar los datos. Problema con conexión al servidor.", message(dialog()));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ocurrio un problema al verificar su acceso."));
    }

    @Test
    public void vipRideAsksForTheCharge() throws Exception {
        // A VIP ride is ordered with radio 6.0 and vip 1, and taken by taxi 6.
        String id = ride(1, 6.0);
        call("driver/aceptar?solicitud=" + id + "&taxista=6");
        ConTaxi c = conTaxi("6", id, "1");
        android.app.AlertDialog ask = dialog();
        // ConTaxi opens by asking the rider to accept a charge of $ 85.00.
        assertEquals("El servicio ha sido solicitado como VIP, esto generara un cargo en su tarjeta de $ 85.00. ¿Acepta el cargo?", message(ask));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // Waits until a different dialog is the latest, which is the charge result. Before
        // setCargoAprobado(true), the charge is refused and the ride goes on without VIP.
        waitFor(() -> dialog() != ask);
        assertEquals("El cargo no pudo ser procesado exitosamente. Tu servicio continua sin privilegios VIP.", message(dialog()));

        // With approval on, a new ConTaxi for the same ride reports success, and after its dialog
        // is closed it still follows the ride to Abordo.
        WebService.setCargoAprobado(true);
        ConTaxi paid = conTaxi("6", id, "1");
        android.app.AlertDialog again = dialog();
        press(again, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != again);
        android.app.AlertDialog done = dialog();
        assertEquals("El cargo se ha realizado exitosamente. Tu servicio es VIP.", message(done));
        press(done, DialogInterface.BUTTON_NEGATIVE);
        boardingOpensAbordo(paid, id);

        // Declining the charge: the ride goes on, and ConTaxi still follows it.
        WebService.start().reset();
        id = ride(1, 6.0);
        call("driver/aceptar?solicitud=" + id + "&taxista=6");
        ConTaxi declined = conTaxi("6", id, "1");
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        boardingOpensAbordo(declined, id);

        // The charge request fails: the ride goes on without VIP, as when it is refused.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) shown.dismiss();
        // The earlier dialogs were dismissed just above, so dialog() now returns this ConTaxi's
        // charge question. The service goes down only after the question is shown, so only the
        // charge request fails.
        conTaxi("6", id, "1");
        android.app.AlertDialog charge = dialog();
        WebService.setCaido(true);
        press(charge, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> dialog() != charge);
        assertEquals("El cargo no pudo ser procesado exitosamente. Tu servicio continua sin privilegios VIP.", message(dialog()));
    }

    @Test
    public void verMapaFollowsTheTaxiAndGoesBackToConTaxi() throws Exception {
        String id = taken("1");
        ConTaxi c = conTaxi("1", id, "0");
        clickOn(c, R.id.btnMapa);
        VerMapa mapa = follow(c, VerMapa.class);
        GoogleMap map = google(mapa);
        // Two markers and a camera on LAT; the pinservicio marker starts at latitude 25.544,
        // driver 1's position.
        waitFor(() -> map.markers.size() == 2 && map.camera != null);
        assertEquals(LAT, map.camera.position.target.latitude, 1e-9);
        assertEquals(25.544, taxi(map).position.latitude, 1e-9);

        // Moving driver 1 and advancing ten seconds redraws its marker at 25.5435, still with two
        // markers.
        call("driver/mover?taxista=1&lat=25.5435&lng=-103.4065");
        tenSeconds();
        waitFor(() -> map.markers.size() == 2 && taxi(map).position.latitude == 25.5435);

        // The return button goes back to ConTaxi, which still opens Abordo on boarding.
        clickOn(mapa, R.id.btnRegresar);
        ConTaxi back = follow(mapa, ConTaxi.class);
        waitFor(() -> text(back, R.id.txtNombre).length() > 0);
        boardingOpensAbordo(back, id);
    }

    private static MarkerOptions taxi(GoogleMap map) {
        // Returns the first marker with the pinservicio icon, or null when none is drawn yet.
        for (MarkerOptions m : map.markers) if (m.icon.resourceId == R.drawable.pinservicio) return m;
        return null;
    }

    @Test
    public void verDocumentosShowsTheDriversFiles() throws Exception {
        String id = taken("2");
        ConTaxi c = conTaxi("2", id, "0");
        clickOn(c, R.id.btnDetalles);
        VerDocumentos docs = follow(c, VerDocumentos.class);
        // Once driver 2's files load, btnTarjeton is disabled and btnLicencia enabled.
        waitFor(() -> !docs.findViewById(R.id.btnTarjeton).isEnabled());
        assertTrue(docs.findViewById(R.id.btnLicencia).isEnabled());
        clickOn(docs, R.id.btnLicencia);
        // btnLicencia loads the file's URL under WS/admin/files into the web view, and that URL
        // serves a non-empty body.
        assertEquals(WS + "/admin/files/licencia2.png", shadowOf((WebView) docs.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(new java.net.URL(WS + "/admin/files/licencia2.png").openStream().readAllBytes().length > 0);

        // Back on ConTaxi, boarding opens Abordo once: the documents screen no longer polls.
        clickOn(docs, R.id.btnRegresar);
        ConTaxi back = follow(docs, ConTaxi.class);
        waitFor(() -> text(back, R.id.txtNombre).length() > 0);
        boardingOpensAbordo(back, id);
        // An empty task run on AsyncTask.SERIAL_EXECUTOR and awaited for up to 15 seconds ensures
        // that tasks queued before it have run. Idling the looper then delivers their results, so
        // a second start from the documents screen would show here.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(15, TimeUnit.SECONDS));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(back).getNextStartedActivity());

        // Without the service no document button leads to a file name that never loaded.
        WebService.setCaido(true);
        VerDocumentos none = start(VerDocumentos.class, "taxistaid", "2", "solicitud", id);
        // With the service down, the load ends in a "Carga incorrecta" dialog and btnLicencia
        // stays disabled.
        assertEquals("Carga incorrecta", shadowOf(dialog()).getTitle().toString());
        assertFalse(none.findViewById(R.id.btnLicencia).isEnabled());
    }

    @Test
    public void driverCancelsAndCanceladoShowsWhy() throws Exception {
        String id = taken("1");
        ConTaxi c = conTaxi("1", id, "0");
        // The reason and detail are URL-encoded. The next poll opens Cancelado, which shows them
        // decoded in txtMotivo and txtMotivo2.
        call("driver/cancelar?solicitud=" + id + "&motivo=Tr%C3%A1nsito+detenido+en+Perif%C3%A9rico&detalle=Se+poncho+una+llanta");
        tenSeconds();
        Cancelado cancelado = follow(c, Cancelado.class);
        waitFor(() -> "Tránsito detenido en Periférico".equals(text(cancelado, R.id.txtMotivo)));
        assertEquals("Se poncho una llanta", text(cancelado, R.id.txtMotivo2));
        clickOn(cancelado, R.id.btnRegresar);
        assertEquals(Login.class.getName(), next(cancelado).getComponent().getClassName());

        WebService.setCaido(true);
        Cancelado down = start(Cancelado.class, "taxistaid", "1", "solicitud", id);
        // With the service down, txtMotivo shows the connection error instead of a reason.
        waitFor(() -> "No fue posible comunicarse con el servidor.".equals(text(down, R.id.txtMotivo)));
    }

    @Test
    public void ridingFollowsTheTaxiUntilTheFareArrives() throws Exception {
        String id = taken("1");
        call("driver/abordo?solicitud=" + id);
        Abordo abordo = start(Abordo.class, "solicitud", id, "taxistaid", "1");
        clickOn(abordo, R.id.btnMapa);
        VerMapa2 mapa = follow(abordo, VerMapa2.class);
        GoogleMap map = google(mapa);
        // VerMapa2 shows a single marker, with the camera on the taxi's latitude 25.544.
        waitFor(() -> map.markers.size() == 1 && map.camera != null);
        assertEquals(25.544, map.camera.position.target.latitude, 1e-9);
        clickOn(mapa, R.id.btnRegresar);
        abordo = follow(mapa, Abordo.class);
        clickOn(abordo, R.id.btnDetalles);
        VerDocumentos2 docs = follow(abordo, VerDocumentos2.class);

        // The fare is set while VerDocumentos2 is open, and that screen's next poll starts Importe
        // with the ride id.
        call("driver/importe?solicitud=" + id + "&importe=150");
        tenSeconds();
        Intent importe = next(docs);
        assertEquals(Importe.class.getName(), importe.getComponent().getClassName());
        assertEquals(id, importe.getStringExtra("solicitud"));
        // Abordo itself opens Importe once the fare is set.
        Abordo again = start(Abordo.class, "solicitud", id, "taxistaid", "1");
        assertEquals(Importe.class.getName(), next(again).getComponent().getClassName());
    }

    private Importe fare() throws Exception {
        // Places a ride taken by taxi 1, puts the rider aboard, and sets the fare to 150. It then
        // opens Importe and waits until the fare text has loaded.
        String id = taken("1");
        call("driver/abordo?solicitud=" + id);
        call("driver/importe?solicitud=" + id + "&importe=150");
        Importe importe = start(Importe.class, "solicitud", id, "taxistaid", "1");
        waitFor(() -> text(importe, R.id.txtImporte).length() > 0);
        return importe;
    }

    @Test
    public void fareIsConfirmedAndRatedEitherWay() throws Exception {
        Importe importe = fare();
        // A fare of 150 is shown as $150.00 inside the question.
        assertEquals("¿ El taxista le cobró $150.00 ?", text(importe, R.id.txtImporte));
        ((RatingBar) importe.findViewById(R.id.ratingBar)).setRating(4.5f);
        // Either answer ends the ride. After btnSi with a 4.5 rating, and after btnNo, Login opens
        // and the rider's last service has status "6".
        clickOn(importe, R.id.btnSi);
        assertEquals(Login.class.getName(), next(importe).getComponent().getClassName());
        assertTrue(call("ws/getLastServiceTelefono.php?telefono=" + TELEFONO).contains("\"estatus\":\"6\""));

        WebService.start().reset();
        Importe no = fare();
        clickOn(no, R.id.btnNo);
        assertEquals(Login.class.getName(), next(no).getComponent().getClassName());
        assertTrue(call("ws/getLastServiceTelefono.php?telefono=" + TELEFONO).contains("\"estatus\":\"6\""));
    }

    @Test
    public void fareThatFailsToLoadOrToBeSentKeepsTheRiderOnImporte() throws Exception {
        Importe importe = fare();
        WebService.setCaido(true);
        // With the service down, btnSi only shows the connection toast and Importe stays open.
        clickOn(importe, R.id.btnSi);
        waitFor(() -> "No fue posible comunicarse con el servidor.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(importe.isFinishing());

        // A new Importe for the same ride, opened while the service is down, shows a retry dialog.
        // Pressing its positive button after the service is back loads the $150.00 question.
        Importe down = start(Importe.class, "solicitud", importe.solicitud, "taxistaid", "1");
        android.app.AlertDialog retry = dialog();
        assertEquals("No fue posible comunicarse con el servidor.", message(retry));
        WebService.setCaido(false);
        press(retry, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "¿ El taxista le cobró $150.00 ?".equals(text(down, R.id.txtImporte)));
    }
}
