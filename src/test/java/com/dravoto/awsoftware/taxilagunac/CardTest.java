/*
 * Exercises RegistroTarjeta end to end against the service: saving a scanned card, updating and
 * deleting it, a refusal by the tokenizer, and a server that does not answer. Each test registers
 * a rider, writes a session with tarjeta "0", and opens the card screen. scan fakes card.io's
 * result and fills in name and CVV by hand. Tokenizer.setApprove decides whether tokenizing
 * succeeds, and the @After sets it back to refusing so one test's approval does not reach the
 * next.
 */
package com.dravoto.awsoftware.taxilagunac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.conekta.tokenizer.Tokenizer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import taxiws.WebService;

public class CardTest extends AppTest {

    @After
    public void refuseCardsAgain() {
        Tokenizer.setApprove(false);
    }

    private RegistroTarjeta cardScreen() throws Exception {
        RegistroTarjeta screen = start(RegistroTarjeta.class);
        // Waits for the screen's first load to settle, either with accionGuardar at 1 or with the
        // delete button hidden.
        waitFor(() -> screen.accionGuardar == 1 || screen.findViewById(R.id.btnEliminar).getVisibility() == View.INVISIBLE);
        return screen;
    }

    /** card.io hands back its scan to onActivityResult. */
    private static void scan(RegistroTarjeta screen, String number) throws Exception {
        clickOn(screen, R.id.btnEscanear);
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The fake scan has expiry 12/2030; the month is what later appears in txtMes as "12".
        Intent result = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard(number, 12, 2030, null, null, null));
        // Delivers the result to the screen's onActivityResult, as card.io would.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, result);
        ((EditText) screen.findViewById(R.id.txtNombre)).setText("ANA RUIZ");
        ((EditText) screen.findViewById(R.id.txtCvv)).setText("123");
    }

    private static String button(Activity a, int id) {
        return ((Button) a.findViewById(id)).getText().toString();
    }

    @Test
    public void cardIsScannedSavedUpdatedAndDeleted() throws Exception {
        rider();
        new Session(app).createLoginSession(TELEFONO, PASSWORD, "Ana Ruiz", "ana@correo.mx", "0");
        RegistroTarjeta screen = cardScreen();
        assertEquals("Guardar Tarjeta", button(screen, R.id.btnGuardar));
        scan(screen, "4242424242424242");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnGuardar).getVisibility());
        assertEquals("12", ((EditText) screen.findViewById(R.id.txtMes)).getText().toString());
        // Approval is switched on only after the scan, just before the save that tokenizes the
        // card.
        Tokenizer.setApprove(true);
        clickOn(screen, R.id.btnGuardar);
        waitFor(screen::isFinishing);
        assertEquals("La tarjeta ha sido registrada correctamente.", ShadowToast.getTextOfLatestToast());
        // A successful save flips the session's tarjeta flag from "0" to "1".
        assertEquals("1", new Session(app).getUserDetails().get("tarjeta"));

        RegistroTarjeta update = cardScreen();
        // Opening again finds the stored card, so the button reads "Actualizar Tarjeta" and the
        // name is filled in from the server.
        assertEquals("Actualizar Tarjeta", button(update, R.id.btnGuardar));
        assertEquals("ANA RUIZ", ((EditText) update.findViewById(R.id.txtNombre)).getText().toString());
        scan(update, "5555555555554444");
        clickOn(update, R.id.btnGuardar);
        waitFor(update::isFinishing);
        assertEquals("La tarjeta ha sido modificada correctamente.", ShadowToast.getTextOfLatestToast());
        // Only the token and the masked number reach the server, never the number, expiry or CVV.
        String sent = WebService.lastRequest("/ws/setUpdateTarjeta.php", 1);
        assertTrue(sent.contains("token=") && !sent.contains("5555555555554444") && !sent.contains("cvv="));
        // The stored data ends with the last four digits, 4444, followed by the JSON closing
        // quote.
        assertTrue(call("ws/getDatosTarjeta.php?celular=" + TELEFONO).contains("4444\""));

        RegistroTarjeta delete = cardScreen();
        clickOn(delete, R.id.btnEliminar);
        // Deleting leaves the screen open, so the test waits on the toast rather than on
        // finishing.
        waitFor(() -> "La tarjeta ha sido eliminada correctamente.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Guardar Tarjeta", button(delete, R.id.btnGuardar));
        assertEquals("0", new Session(app).getUserDetails().get("tarjeta"));
        assertEquals("[]", call("ws/getDatosTarjeta.php?celular=" + TELEFONO));
    }

    @Test
    public void tokenizerRefusesUnlessApproved() throws Exception {
        rider();
        new Session(app).createLoginSession(TELEFONO, PASSWORD, "Ana Ruiz", "ana@correo.mx", "0");
        RegistroTarjeta screen = cardScreen();
        scan(screen, "4242424242424242");
        clickOn(screen, R.id.btnGuardar);
        // Checked straight after the click with no wait, and nothing reaches the server.
        assertEquals("No fue posible procesar la tarjeta.", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", call("ws/getDatosTarjeta.php?celular=" + TELEFONO));
        assertEquals("0", new Session(app).getUserDetails().get("tarjeta"));
    }

    @Test
    public void failedRequestsAreToldOnTheCardScreen() throws Exception {
        rider();
        new Session(app).createLoginSession(TELEFONO, PASSWORD, "Ana Ruiz", "ana@correo.mx", "0");
        WebService.setCaido(true);
        // The service is down before the screen opens, so even the first load fails; start is used
        // because cardScreen's condition would never be met.
        RegistroTarjeta screen = start(RegistroTarjeta.class);
        waitFor(() -> "No fue posible comunicarse con el servidor.".equals(ShadowToast.getTextOfLatestToast()));
        scan(screen, "4242424242424242");
        Tokenizer.setApprove(true);
        clickOn(screen, R.id.btnGuardar);
        waitFor(() -> "Ocurrió un problema. No fue posible comunicarse con el servidor.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed save leaves the screen open and the session flag still "0".
        assertFalse(screen.isFinishing());
        assertEquals("0", new Session(app).getUserDetails().get("tarjeta"));
    }
}
