/*
 * Fills the profile screen with the rider stored in the session and opens the card registration
 * screen from its one button. Session.getUserDetails supplies a map that is read with the Session
 * key constants.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Shows the signed-in rider and leads to the card screen.
 */
public class Profile extends ActionBarActivity implements View.OnClickListener {

    TextView txtNombre, txtTelefono, txtEmail;
    Button btnTarjeta;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // A new Session on the application context is read once here, so later changes show only
        // when the screen is created again.
        HashMap<String, String> user = new Session(getApplicationContext()).getUserDetails();

        txtNombre = (TextView) findViewById(R.id.txtNombre);
        txtTelefono = (TextView) findViewById(R.id.txtTelefono);
        txtEmail = (TextView) findViewById(R.id.txtEmail);
        txtNombre.setText(user.get(Session.KEY_NOMBRE));
        txtTelefono.setText(user.get(Session.KEY_TELEFONO));
        txtEmail.setText(user.get(Session.KEY_EMAIL));

        btnTarjeta = (Button) findViewById(R.id.btnTarjeta);
        btnTarjeta.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the card button starts RegistroTarjeta; clicks from other views are ignored.
        if (v.getId() == R.id.btnTarjeta) {
            startActivity(new Intent(this, RegistroTarjeta.class));
        }
    }
}
