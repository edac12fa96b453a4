/*
 * Collects name, phone, email and password, checks them locally, and posts them to setRegistro.php
 * on a background task. The click handler copies the fields into activity fields, which
 * doInBackground then reads. The reply, or the no-connection text on failure, is stored in
 * respuesta. On exactly "correcto" the phone goes to Confirmacion and this screen closes; any
 * other reply is shown verbatim as a toast.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Signs a rider up with setRegistro.php; on "correcto" the code sent by SMS is checked in
 * Confirmacion.
 */
public class Register extends ActionBarActivity implements View.OnClickListener {

    Context context;
    EditText txtNombre, txtTelefono, txtEmail, txtPassword;
    Button btnRegistrar;
    /**
     * Shared between the click handler and the task; respuesta is overwritten by each attempt.
     */
    String respuesta, nombre, telefono, email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        context = this;

        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btnRegistrar = (Button) findViewById(R.id.btnRegistrar);
        btnRegistrar.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRegistrar) {
            // Every field except the password is trimmed, so spaces inside or around a password
            // are sent as typed.
            nombre = txtNombre.getText().toString().trim();
            telefono = txtTelefono.getText().toString().trim();
            email = txtEmail.getText().toString().trim();
            password = txtPassword.getText().toString();

            // A name of "  " trims to "" and stops here with the toast; no request is made.
            if (nombre.equals("") || telefono.equals("") || email.equals("") || password.equals("")) {
                Toast.makeText(context, "Ingrese todos los datos para su registro.", Toast.LENGTH_LONG).show();
            } else if (!telefono.matches("[0-9]{10}")) {
                AlertDialog.Builder aDialog = new AlertDialog.Builder(context);
                aDialog.setTitle("Formato incorrecto");
                aDialog.setMessage("El formato de teléfono es incorrecto (ej: 8711234567)");
                aDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                aDialog.show();
            } else {
                // The task reads the fields assigned above, so they must be set before execute()
                // is called.
                new Registrar(this).execute();
            }
        }
    }

    private class Registrar extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private Activity activity;

        public Registrar(Activity activity) {
            this.activity = activity;
            // Repoints the shared context field at the activity passed in; the dialog and intent
            // below use it.
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is dismissed first thing in onPostExecute, on success and failure alike.
            pdia = new ProgressDialog(context);
            pdia.setMessage("Registrando...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "setRegistro.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("telefono", telefono));
                params.add(new BasicNameValuePair("password", password));
                params.add(new BasicNameValuePair("nombre", nombre));
                params.add(new BasicNameValuePair("email", email));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                // Bytes are collected whole so that decoding happens once, after the last byte.
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                int chr;
                while ((chr = in.read()) != -1) {
                    sb.write(chr);
                }
                in.close();
                // The reply is UTF-8 text, so accented letters arrive whole.
                respuesta = sb.toString("UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
                // On any failure respuesta becomes the no-connection text, so onPostExecute always
                // has a string to compare or show.
                respuesta = getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            pdia.dismiss();
            try {
                // The match is exact and case-sensitive; a reply with extra whitespace falls to
                // the toast branch.
                if (respuesta.equals("correcto")) {
                    Bundle b = new Bundle();
                    // Only the phone number is passed on; Confirmacion uses it with the SMS code.
                    b.putString("telefono", telefono);
                    Intent act = new Intent(context, Confirmacion.class);
                    act.putExtras(b);
                    startActivity(act);
                    // Finishing here means Back from Confirmacion does not return to the filled
                    // form.
                    finish();
                } else {
                    Toast.makeText(context, respuesta, Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                // Exceptions are only logged, leaving the screen open with no message.
                Log.d("Servicio", ex.getMessage() + "");
            }
        }
    }
}
