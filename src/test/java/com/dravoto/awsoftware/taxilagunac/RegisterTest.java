/*
 * Robolectric tests for sign-up and number confirmation. Register sends the rider's data and, on
 * success, opens Confirmacion with the number and finishes. The service texts a five-digit code
 * that WebService.lastSms reads back. The confirmation tests register directly through
 * setRegistro.php, take the code from the SMS, and type it, a wrong code, or a badly formatted one
 * into Confirmacion. They check the toasts and whether the screen finishes, and a final login
 * checks that the number was confirmed.
 */
package com.dravoto.awsoftware.taxilagunac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import taxiws.WebService;

public class RegisterTest extends AppTest {

    @Test
    public void signUpOpensConfirmationWithTheNumber() throws Exception {
        // setup runs create, start and resume, so the views exist and can be filled before the
        // click.
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((EditText) register.findViewById(R.id.txtNombre)).setText("Ana Ruiz");
        ((EditText) register.findViewById(R.id.txtTelefono)).setText(TELEFONO);
        ((EditText) register.findViewById(R.id.txtEmail)).setText("ana@correo.mx");
        ((EditText) register.findViewById(R.id.txtPassword)).setText(PASSWORD);
        clickOn(register, R.id.btnRegistrar);

        Intent confirm = next(register);
        assertEquals(Confirmacion.class.getName(), confirm.getComponent().getClassName());
        assertEquals(TELEFONO, confirm.getStringExtra("telefono"));
        // The SMS must end in exactly five digits; the other tests pull them out with replaceAll.
        assertTrue(WebService.lastSms(TELEFONO).matches("Tu codigo de confirmacion TaxiLaguna es [0-9]{5}"));
        assertTrue(register.isFinishing());
    }

    @Test
    public void emptyFieldsAndATakenNumberAreRefused() throws Exception {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((EditText) register.findViewById(R.id.txtTelefono)).setText(TELEFONO);
        // With only the phone filled, the empty-fields toast is shown.
        clickOn(register, R.id.btnRegistrar);
        assertEquals("Ingrese todos los datos para su registro.", ShadowToast.getTextOfLatestToast());

        // After rider() has registered this number, completing the other fields still gets the
        // already-registered reply.
        rider();
        ((EditText) register.findViewById(R.id.txtNombre)).setText("Otra Persona");
        ((EditText) register.findViewById(R.id.txtEmail)).setText("otra@correo.mx");
        ((EditText) register.findViewById(R.id.txtPassword)).setText("otra");
        clickOn(register, R.id.btnRegistrar);
        // The reply comes back asynchronously, so the toast is awaited rather than read at once.
        waitFor(() -> "El numero de telefono ya esta registrado".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());
    }

    @Test
    public void smsCodeConfirmsTheNumber() throws Exception {
        assertEquals("correcto", call("ws/setRegistro.php?telefono=" + TELEFONO + "&password=" + PASSWORD + "&nombre=Ana&email=ana@correo.mx"));
        // Removing every non-digit from the SMS leaves only the code; for example "... TaxiLaguna
        // es 12345" gives "12345".
        String code = WebService.lastSms(TELEFONO).replaceAll("\\D", "");
        Confirmacion confirm = start(Confirmacion.class, "telefono", TELEFONO);
        ((EditText) confirm.findViewById(R.id.txtCodigo)).setText(code);
        clickOn(confirm, R.id.btnAceptar);
        // The screen finishing is the sign of success; the login that follows then answers
        // "correcto".
        waitFor(confirm::isFinishing);
        // loginGET replies with a JSON array, and respuesta is read from its first object.
        assertEquals("correcto", new org.json.JSONArray(call("ws/loginGET.php?telefono=" + TELEFONO + "&password=" + PASSWORD))
                .getJSONObject(0).getString("respuesta"));
    }

    @Test
    public void codesOfTheWrongFormatOrValueAreRefused() throws Exception {
        assertEquals("correcto", call("ws/setRegistro.php?telefono=" + TELEFONO + "&password=" + PASSWORD + "&nombre=Ana&email=ana@correo.mx"));
        String code = WebService.lastSms(TELEFONO).replaceAll("\\D", "");
        // Opened from Login's btnValidar: no number yet, so it asks for one.
        Confirmacion confirm = Robolectric.buildActivity(Confirmacion.class).setup().get();
        ((EditText) confirm.findViewById(R.id.txtCodigo)).setText("1234");
        // Confirmacion asks for the missing number in a dialog first; only after that is supplied
        // is the four-digit code refused for its format.
        clickOn(confirm, R.id.btnAceptar);
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText(TELEFONO);
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Formato de código incorrecto, verifique por favor.", ShadowToast.getTextOfLatestToast());

        ((EditText) confirm.findViewById(R.id.txtCodigo)).setText(code.equals("00000") ? "11111" : "00000");
        // The wrong code is "00000", or "11111" when the real code is "00000". It always differs
        // from the real one but keeps the five-digit format, so it reaches the service and gets
        // the incorrect-code reply.
        clickOn(confirm, R.id.btnAceptar);
        waitFor(() -> "El codigo es incorrecto".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(confirm.isFinishing());

        // A failed request is told as such, not as the earlier reply.
        WebService.setCaido(true);
        ((EditText) confirm.findViewById(R.id.txtCodigo)).setText(code);
        clickOn(confirm, R.id.btnAceptar);
        waitFor(() -> "No fue posible comunicarse con el servidor.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(confirm.isFinishing());
    }
}
