/*
 * Sign-in screen that fills in the phone and password saved in Session, then runs LoginA for the
 * enter button. LoginA only starts when the network location provider is enabled and a network is
 * up. LoginA posts the credentials and either saves a login session and opens MainMap, offers
 * registration, or shows the server's reply. Two dialogs, one for password recovery and one for
 * sending a comment, copy their input into activity fields. A background task then reads those
 * fields and posts them to a script under the urlWS resource. The tasks hand their outcome back
 * through the shared respuesta field, and each task constructor first points the shared context
 * field at this activity.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles every button itself: onClick tells the buttons apart by view id.
 */
public class Login extends ActionBarActivity implements View.OnClickListener{

    /**
     * Set to this activity in onCreate and set again by each task constructor; progress dialogs,
     * alert dialogs, toasts and intents are all built from it.
     */
    Context context;
    EditText txtTelefono, txtPassword;
    Button btnEntrar, btnRegistrar, btnContrasena, btnEnviar;
    Button btnValidar;
    TextView txtVersion;

    /**
     * Dialog handlers write telefono2, comentarios and telcomentario before starting the task that
     * posts them. Background tasks write respuesta, and the same task's onPostExecute reads it.
     */
    String respuesta, telefono, password, telefono2, comentarios, telcomentario;

    Session session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtTelefono = (EditText) findViewById(R.id.txtTelefono);
        txtPassword = (EditText) findViewById(R.id.txtPassword);

        // Built from the application context, so the session store does not hold a reference to
        // this screen.
        session = new Session(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();

        telefono = user.get(Session.KEY_TELEFONO);

        password = user.get(Session.KEY_PASS);

        // TextUtils.isEmpty is true for both null and "", so with no saved phone both fields stay
        // blank and the saved password is not used.
        if(!TextUtils.isEmpty(telefono)) {
            txtTelefono.setText(telefono);
            txtPassword.setText(password);

            // The phone is already filled in, so the cursor goes to the password.
            txtPassword.requestFocus();
        }

        // Looks up this app's own package so its versionName can be shown as, for example, "ver.
        // 1.2".
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = info.versionName;

        txtVersion = (TextView) findViewById(R.id.txtVersion);
        txtVersion.setText("ver. "+version);

        context=this;

        btnEntrar=(Button)findViewById(R.id.btnEntrar);
        btnRegistrar=(Button)findViewById(R.id.btnRegistrar);
        btnValidar=(Button)findViewById(R.id.btnValidar);
        btnValidar.setOnClickListener(this);
        btnRegistrar.setOnClickListener(this);
        btnEntrar.setOnClickListener(this);

        btnContrasena = (Button)findViewById(R.id.btnContrasena);
        btnContrasena.setOnClickListener(this);

        btnEnviar = (Button)findViewById(R.id.btnEnviar);
        btnEnviar.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu resource, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * getActiveNetworkInfo gives null when no network is active, which counts as offline. A
     * connection that is still being set up already counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Only btnRegistrar, btnValidar, btnContrasena and btnEnviar have their own branches. Every
     * other id, which here means btnEntrar, falls through to the sign-in branch.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnRegistrar) {
            Intent act=new Intent(context,Register.class);
            startActivity(act);
        } else if(v.getId()==R.id.btnValidar) {
            Intent act=new Intent(context,Confirmacion.class);
            startActivity(act);
        } else if(v.getId()==R.id.btnContrasena) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login.this);

            alertDialog.setTitle("Recuperar contraseña");

            alertDialog.setMessage("Ingresa tu número de teléfono a 10 dígitos para lograr recuperar su contraseña:");

            // The phone keypad input type only changes the keyboard; the Aceptar handler does the
            // real validation.
            final EditText input = new EditText(Login.this);
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            alertDialog.setView(input);

            alertDialog.setNegativeButton("Cancelar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.setPositiveButton("Aceptar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Kept in a field because getPassword reads telefono2 later, on its
                            // background thread.
                            telefono2 = input.getText().toString();


                            // matches() must cover the whole string, so [0-9]{10} alone already
                            // rejects empty and short input. For example, "871123456" (nine
                            // digits) and "871-123-4567" both fail and get the format dialog.
                            if(telefono2.equals("") || telefono2.length()<10 || !telefono2.matches("[0-9]{10}")) {
                                dialog.cancel();
                                AlertDialog.Builder aDialog = new AlertDialog.Builder(Login.this);
                                aDialog.setTitle("Formato incorrecto");
                                aDialog.setMessage("El formato de teléfono es incorrecto (ej: 8711234567)");

                                aDialog.setNegativeButton("Aceptar",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });

                                aDialog.show();
                            } else {
                                dialog.cancel();

                                // Each request creates a new task object, because an AsyncTask
                                // instance can be executed only once.
                                new getPassword(Login.this).execute();
                            }
                        }
                    });

            alertDialog.show();
        } else if(v.getId() == R.id.btnEnviar) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(Login.this);

            alertDialog.setTitle("Enviar Comentarios");

            alertDialog.setMessage("Envianos tus comentarios para seguir trabajando para mejorar.");

            // A vertical LinearLayout stacks the phone field above the comment field, since the
            // dialog takes a single view.
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);

            final EditText input2 = new EditText(context);
            input2.setHint("Teléfono");
            layout.addView(input2);

            final EditText input = new EditText(context);
            input.setHint("Comentario");
            layout.addView(input);

            alertDialog.setView(layout);

            alertDialog.setNegativeButton("Cancelar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

            alertDialog.setPositiveButton("Aceptar",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            comentarios = input.getText().toString();
                            telcomentario = input2.getText().toString();

                            // Only exact empty strings are rejected here; surrounding spaces are
                            // removed later, when enviarComentario builds its form. An AlertDialog
                            // closes on any button press, so after this toast the user must open
                            // the dialog again.
                            if(comentarios.equals("") || telcomentario.equals("")){
                                Toast.makeText(context,"Ingrese los datos para el comentario que desea enviar a TaxiLaguna.",Toast.LENGTH_LONG).show();
                            } else {
                                new enviarComentario(Login.this).execute();
                            }
                        }
                    });

            alertDialog.show();
        } else {
            // onGPS checks only the network location provider. If it is off, the user is offered
            // the system location settings, and sign-in is not attempted.
            if(!onGPS()){
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                // Setting Dialog Title
                alertDialog.setTitle("Localización no activa");

                // Setting Dialog Message
                alertDialog.setMessage("Hemos detectado que los datos de localización no están activados. Para que poder " +
                        "utilizar la aplicación es necesario que se activen.");

                // On pressing Settings button
                alertDialog.setNegativeButton("Ir a Config.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        Intent gpsOptionsIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Leaves for the system settings screen; the user has to press enter again
                        // after coming back.
                        startActivity(gpsOptionsIntent);
                    }
                });


                // Showing Alert Message
                alertDialog.show();
            } else {
                // Location is already confirmed at this point. LoginA runs only when a network is
                // also active; otherwise a dialog whose button just closes it is shown.
                if(!isOnline()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet");

                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    });

                    alertDialog.show();
                } else
                    new LoginA(this).execute();
            }
        }
    }

    public boolean onGPS(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // isProviderEnabled reports the provider's on/off setting; it does not mean a location fix
        // is available.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Posts telefono2 to getPassword.php and turns the plain-text reply into a dialog. The
     * AsyncTask's input and output values are not used; respuesta carries the outcome instead.
     */
    private class getPassword extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private Activity activity;

        public getPassword (Activity activity) {
            this.activity = activity;
            // Repoints the shared field at the activity, so onPreExecute can build its progress
            // dialog from it.
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdia = new ProgressDialog(context);
            pdia.setMessage("Recuperando...");
            // FLAG_NOT_TOUCH_MODAL lets touches outside the progress window pass through to the
            // screen behind it.
            pdia.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // The endpoint is the urlWS string resource followed by the script name; the same
                // pattern is used for every call in this file.
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getPassword.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("telefono", telefono2));
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse resp = httpClient.execute(httpPost);
                InputStream is = resp.getEntity().getContent();

                // The raw bytes are collected until read() returns -1 at the end of the stream,
                // and then decoded once as a whole.
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                int chr;
                while ((chr = is.read()) != -1) {
                    sb.write(chr);
                }
                // The reply is UTF-8 text, so accented letters arrive whole.
                String res = sb.toString("UTF-8");
                is.close();

                respuesta = res;

            } catch (Exception ex) {
                ex.printStackTrace();
                // Shown below instead of an earlier call's reply.
                respuesta = getResources().getString(R.string.sinConexion);
            } finally {
                // Runs on both the success and exception paths, releasing the client's connections
                // after each request.
                httpClient.getConnectionManager().shutdown();
            }
            // The return value is constant; onPostExecute decides only from respuesta.
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            pdia.dismiss();
            try {
                // Only an exact reply of "correcto" counts as success. Any other body, including
                // the sinConexion text set on failure, becomes the message of the error dialog.
                if (respuesta.equals("correcto")) {
                    final AlertDialog.Builder aDialog = new AlertDialog.Builder(Login.this);
                    aDialog.setTitle("Recuperación de contraseña");
                    aDialog.setMessage("TaxiLaguna ha recuperado su contraseña, en breve recibirá un mensaje de texto con su contraseña.");

                    aDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Leaves the sign-in screen the way the back key would.
                            onBackPressed();
                        }
                    });

                    aDialog.show();
                } else {
                    final AlertDialog.Builder aDialog = new AlertDialog.Builder(Login.this);
                    aDialog.setTitle("Recuperacion incorrecta");
                    aDialog.setMessage(respuesta);

                    aDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    aDialog.show();
                }

            } catch (Exception ex) {
                // Any exception raised while building the dialogs is swallowed, so nothing is
                // shown.
                ex.getStackTrace();
            }
        }
    }

    /**
     * Works like getPassword, but posts the comment and its phone to setComentario.php.
     */
    private class enviarComentario extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private Activity activity;

        public enviarComentario (Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdia = new ProgressDialog(context);
            pdia.setMessage("Enviando...");
            pdia.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "setComentario.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // Both values are trimmed before posting, so a comment like "  hola " arrives as
                // "hola".
                params.add(new BasicNameValuePair("comentario", comentarios.trim()));
                params.add(new BasicNameValuePair("telcomentario", telcomentario.trim()));
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse resp = httpClient.execute(httpPost);
                InputStream is = resp.getEntity().getContent();

                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                int chr;
                while ((chr = is.read()) != -1) {
                    sb.write(chr);
                }
                // The reply is UTF-8 text, so accented letters arrive whole.
                String res = sb.toString("UTF-8");
                is.close();

                respuesta = res;

            } catch (Exception ex) {
                ex.printStackTrace();
                // Shown below instead of an earlier call's reply.
                respuesta = getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            // The progress dialog is closed before either outcome is shown.
            pdia.dismiss();
            try {
                if (respuesta.equals("correcto")) {
                    final AlertDialog.Builder aDialog = new AlertDialog.Builder(context);
                    aDialog.setTitle("Envio exitoso");
                    aDialog.setMessage("Gracias por hacernos llegar tus comentarios, para TaxiLaguna es muy importante tu " +
                            "opinion.");

                    aDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    aDialog.show();
                } else {
                    // On anything but "correcto", the server's raw reply is appended to a fixed
                    // error text in a toast.
                    Toast.makeText(context,"Ocurrió un problema al guardar. "+respuesta,Toast.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                // Appending "" turns a null exception message into the text "null" before logging.
                Log.d("Servicio",ex.getMessage() + "");
            }
        }
    }

    /**
     * Checks the typed phone and password through JSONParser. A null result ends the attempt with
     * a dialog; otherwise the first array element's respuesta field picks the next screen.
     */
    private class LoginA extends AsyncTask<String, Void, String> {
        private ProgressDialog pdia;
        private Activity activity;
        JSONParser jParser;
        JSONArray json;

        public LoginA(Activity activity){
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdia = new ProgressDialog(context);
            pdia.setMessage("Verificando acceso...");
            pdia.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                jParser = new JSONParser();

                // Sent in the body of a POST: in the URL, server and proxy logs would keep the
                // password.
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("telefono", txtTelefono.getText().toString()));
                params.add(new BasicNameValuePair("password", txtPassword.getText().toString()));
                // The credentials go as a parameter list, not in the query string. A null json
                // here is what the dialog below and the early return in onPostExecute both treat
                // as failure.
                json = jParser.GetJSONfromUrl(getResources().getString(R.string.urlWS)+"loginGET.php", params);

                Log.e("URL SERV ->", getResources().getString(R.string.urlWS)+"loginGET.php?telefono="+txtTelefono.getText().toString());

                // This runs on the background thread. The dialog is built here but only shown
                // through runOnUiThread.
                if(json==null){
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Problema de inicio");
                    alertDialog.setMessage("No fue posible verificar su acceso.");

                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });

                    // Dialogs can only be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            alertDialog.show();
                        }
                    });
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            pdia.dismiss();
            // The dialog posted by doInBackground tells the user; the screen stays for a retry.
            if (json == null) {
                return;
            }
            try {
                // Only the first object of the reply array is read. It must carry respuesta and,
                // on success, nombre, email and tarjeta.
                JSONObject js = json.getJSONObject(0);
                // getString throws if a key is missing, which lands in the catch below and closes
                // this screen.
                respuesta = js.getString("respuesta");

                if (respuesta.equals("correcto")) {
                    // Creating user login session
                    session.createLoginSession(txtTelefono.getText().toString(), txtPassword.getText().toString(),js.getString("nombre"),js.getString("email"),js.getString("tarjeta"));

                    // The phone number goes to MainMap as a "telefono" extra, alongside the saved
                    // session.
                    Bundle b = new Bundle();

                    b.putString("telefono", txtTelefono.getText().toString());

                    Intent act=new Intent(context,MainMap.class);
                    act.putExtras(b);
                    startActivity(act);

                    // Finishing Login removes it from the back stack, so going back from MainMap
                    // does not return to the sign-in form.
                    finish();

                } else if(respuesta.equals("registrar")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("No registrado");
                    alertDialog.setMessage("Su número de teléfono aun no esta registrado en TaxiLaguna, ¿Desea registrarse?.");

                    alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });

                    alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent act=new Intent(context,Register.class);
                            startActivity(act);
                        }
                    });

                    alertDialog.show();
                } else {
                    // Any other reply text, such as a wrong-password message, is shown to the user
                    // unchanged.
                    Toast.makeText(context,respuesta,Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.getStackTrace();
                // A malformed or incomplete reply closes the sign-in screen instead of leaving it
                // open.
                finish();
            }
        }
    }
}
