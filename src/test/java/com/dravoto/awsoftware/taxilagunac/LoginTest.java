package com.dravoto.awsoftware.taxilagunac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

public class LoginTest extends AppTest {

    /** The app's start: the launcher the manifest names, drawn into target/login.png. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void launcherShowsItsFields() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(Login.class.getName(), launcher.activityInfo.name);

        Activity login = Robolectric.buildActivity(Login.class, main).setup().get();
        assertEquals("ver. 1.0", ((TextView) login.findViewById(R.id.txtVersion)).getText().toString());
        for (int id : new int[]{R.id.txtTelefono, R.id.txtPassword, R.id.btnEntrar, R.id.btnRegistrar}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }

        ShadowLooper.idleMainLooper();
        View root = login.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
        assertEquals(TELEFONO, map.getStringExtra("telefono"));
        HashMap<String, String> user = new Session(app).getUserDetails();
        assertEquals("Ana Ruiz", user.get("nombre"));
        assertEquals("ana@correo.mx", user.get("email"));
        assertEquals("0", user.get("tarjeta"));
        assertTrue(new Session(app).isLoggedIn());
        assertTrue(login.isFinishing());
    }
}
