/*
 * Covers the launcher screen and every path that leaves it. These are signing in, the sign-up
 * offer for unknown numbers, wrong passwords, location turned off, password recovery by SMS, and
 * phone-format checks in Login and Register. Comments are covered too, along with what each path
 * shows when the service is down. Tests type into fields, click through clickOn, and read the
 * resulting dialog, toast or started intent with AppTest's helpers. rider() is called first
 * wherever the service must already know the phone.
 */
package com.dravoto.awsoftware.taxilagunac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import taxiws.WebService;

public class LoginTest extends AppTest {

    /** The app's start: the launcher the manifest names, drawn into target/login.png. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void launcherShowsItsFields() throws Exception {
        // Restricting the launcher intent to this package makes the manifest's entry the only
        // match, and it must be Login.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(Login.class.getName(), launcher.activityInfo.name);

        Activity login = Robolectric.buildActivity(Login.class, main).setup().get();
        assertEquals("ver. 1.0", ((TextView) login.findViewById(R.id.txtVersion)).getText().toString());
        for (int id : new int[]{R.id.txtTelefono, R.id.txtPassword, R.id.btnEntrar, R.id.btnRegistrar}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }

        // Idling first lets layout run so the decor view has a size. At 360x640 dp and xhdpi (2x)
        // that is 720x1280 px; a zero size would make createBitmap throw.
        ShadowLooper.idleMainLooper();
        View root = login.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "login.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void signInOpensTheMapWithTheSession() throws Exception {
        rider();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.txtTelefono)).setText(TELEFONO);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(PASSWORD);
        clickOn(login, R.id.btnEntrar);

        Intent map = next(login);
        assertEquals(MainMap.class.getName(), map.getComponent().getClassName());
        // The phone travels to MainMap as the "telefono" extra.
        assertEquals(TELEFONO, map.getStringExtra("telefono"));
        HashMap<String, String> user = new Session(app).getUserDetails();
        assertEquals("Ana Ruiz", user.get("nombre"));
        assertEquals("ana@correo.mx", user.get("email"));
        assertEquals("0", user.get("tarjeta"));
        // The password is neither kept on the phone nor sent in the URL.
        assertNull(user.get("password"));
        assertNull(WebService.lastRequest("/ws/loginGET.php", 0));
        assertTrue(new Session(app).isLoggedIn());
        // Login closes itself after a successful sign-in.
        assertTrue(login.isFinishing());
    }

    private Login login(String telefono, String password) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.txtTelefono)).setText(telefono);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        clickOn(login, R.id.btnEntrar);
        return login;
    }

    @Test
    public void unregisteredNumberOffersSignUpAndWrongPasswordIsShown() throws Exception {
        Login login = login(TELEFONO, PASSWORD);
        // rider() has not run yet in this test, so the service does not know the phone.
        AlertDialog offer = dialog();
        assertTrue(message(offer).startsWith("Su número de teléfono aun no esta registrado"));
        press(offer, DialogInterface.BUTTON_POSITIVE);
        // The positive button of the offer opens Register.
        assertEquals(Register.class.getName(), next(login).getComponent().getClassName());

        rider();
        login(TELEFONO, "otra");
        waitFor(() -> "La contrasena es incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password writes nothing to the session.
        assertNull(new Session(app).getUserDetails().get("telefono"));
    }

    @Test
    public void locationOffStopsSignInAndTheMap() throws Exception {
        rider();
        // The provider is switched off after registering, so only the location check can stop
        // sign-in, and no intent is started.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Login login = login(TELEFONO, PASSWORD);
        assertEquals("Localización no activa", shadowOf(dialog()).getTitle().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        new Session(app).createLoginSession(TELEFONO, PASSWORD, "Ana Ruiz", "ana@correo.mx", "0");
        // MainMap also checks the provider when it opens with a valid session.
        start(MainMap.class, "telefono", TELEFONO);
        assertEquals("Localización no activa", shadowOf(dialog()).getTitle().toString());
    }

    /**
     * Opens the recovery dialog, types the phone into its single EditText, confirms, and returns
     * the reply dialog.
     */
    private AlertDialog recover(Login login, String telefono) throws Exception {
        clickOn(login, R.id.btnContrasena);
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText(telefono);
        press(ask, DialogInterface.BUTTON_POSITIVE);
        return dialog();
    }

    @Test
    public void recoveredPasswordGoesOutBySms() throws Exception {
        rider();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("TaxiLaguna ha recuperado su contraseña, en breve recibirá un mensaje de texto con su contraseña.",
                message(recover(login, TELEFONO)));
        assertEquals("Tu contrasena de TaxiLaguna es " + PASSWORD, WebService.lastSms(TELEFONO));
    }

    @Test
    public void phonesOfTheWrongFormatAreRefused() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Eight digits fail the ten-digit check, and the reply comes as a dialog rather than a
        // toast.
        assertEquals("El formato de teléfono es incorrecto (ej: 8711234567)", message(recover(login, "87112345")));

        Register register = Robolectric.buildActivity(Register.class).setup().get();
        ((EditText) register.findViewById(R.id.txtNombre)).setText("Ana Ruiz");
        ((EditText) register.findViewById(R.id.txtTelefono)).setText("871-123-456");
        ((EditText) register.findViewById(R.id.txtEmail)).setText("ana@correo.mx");
        ((EditText) register.findViewById(R.id.txtPassword)).setText(PASSWORD);
        clickOn(register, R.id.btnRegistrar);
        assertEquals("El formato de teléfono es incorrecto (ej: 8711234567)", message(dialog()));
        // No SMS is recorded for the malformed number.
        assertNull(WebService.lastSms("871-123-456"));
    }

    private AlertDialog comment(String telefono, String comentario) throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        clickOn(login, R.id.btnEnviar);
        AlertDialog ask = dialog();
        // The comment dialog's view holds the phone at child 0 and the comment at child 1.
        ViewGroup fields = (ViewGroup) shadowOf(ask).getView();
        ((EditText) fields.getChildAt(0)).setText(telefono);
        ((EditText) fields.getChildAt(1)).setText(comentario);
        press(ask, DialogInterface.BUTTON_POSITIVE);
        return ask;
    }

    @Test
    public void commentIsSent() throws Exception {
        AlertDialog ask = comment(TELEFONO, "Muy buen servicio");
        // dialog() returns the newest dialog, so this waits until the reply replaces the input
        // dialog.
        waitFor(() -> dialog() != ask);
        assertEquals("Envio exitoso", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void emptyCommentIsRefused() throws Exception {
        comment(TELEFONO, "");
        assertEquals("Ingrese los datos para el comentario que desea enviar a TaxiLaguna.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRequestsAreToldNotTakenForAnEarlierReply() throws Exception {
        rider();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // A first recovery succeeds and is dismissed, so the failure below cannot be read from
        // that earlier reply.
        recover(login, TELEFONO).dismiss();
        WebService.setCaido(true);
        AlertDialog failed = recover(login, TELEFONO);
        assertEquals("Recuperacion incorrecta", shadowOf(failed).getTitle().toString());
        assertEquals("No fue posible comunicarse con el servidor.", message(failed));
        failed.dismiss();

        ((EditText) login.findViewById(R.id.txtTelefono)).setText(TELEFONO);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(PASSWORD);
        clickOn(login, R.id.btnEntrar);
        // Sign-in with the service down shows its own message and keeps Login open.
        assertEquals("No fue posible verificar su acceso.", message(dialog()));
        assertFalse(login.isFinishing());

        comment(TELEFONO, "Muy buen servicio");
        // A comment sent with the service down is reported by toast.
        waitFor(() -> "Ocurrió un problema al guardar. No fue posible comunicarse con el servidor.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
