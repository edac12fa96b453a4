/*
 * Shows a taxi driver's documents in a WebView and watches the ride's status until it changes.
 * onCreate reads the request and driver ids and starts getDatos. getDatos fetches the four
 * document file names, enables the matching buttons and starts the polling runnable. Each button
 * press loads one file into the viewer. Every 10 seconds getEstatus asks the server for the ride's
 * status and, on "abordo" or "cancelado", wakes the screen and replaces this screen with Abordo or
 * Cancelado. Back and Regresar stop polling and return to ConTaxi with the same ids.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One onClick handles all five buttons by checking the id of the view that was pressed.
 */
public class VerDocumentos extends ActionBarActivity implements View.OnClickListener {

    WebView webVisor;
    Button btnRegresar,btnLicencia,btnPoliza,btnTarjeton,btnCirculacion;
    Context context;
    /**
     * The wake lock is created in onCreate but acquired only when a status poll reports a change.
     */
    PowerManager pm;
    PowerManager.WakeLock wakeLock;
    /**
     * Stays null until the "abordo" or "cancelado" branch of getEstatus assigns it, and is then
     * passed on in onDestroy.
     */
    KeyguardManager.KeyguardLock kl;



    /**
     * Both ids come from the launching intent and are forwarded unchanged to ConTaxi, Abordo or
     * Cancelado.
     */
    String solicitud, taxistaid;
    /**
     * Server file names set by getDatos. Until that succeeds they are null, and the buttons that
     * use them are not enabled.
     */
    String licencia,poliza,tarjeton,circulacion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_documentos);

        context=this;

        // The launching intent must carry extras. Both keys are read without any check.
        Bundle b = getIntent().getExtras();
        taxistaid = b.getString("taxistaid");
        solicitud=b.getString("solicitud");

        webVisor=(WebView)findViewById(R.id.webView);


        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and keyboard light on, ACQUIRE_CAUSES_WAKEUP turns the
        // screen on when the lock is acquired, and ON_AFTER_RELEASE keeps it on a little longer
        // after release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MainConTaxi");

        // Zoom lets the driver enlarge a document. JavaScript is enabled for whatever pages the
        // server returns.
        WebSettings webSettings = webVisor.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);

        // The viewer first shows the server's blank.php page, before any document button is
        // pressed.
        webVisor.loadUrl(getString(R.string.urlRoot) + "blank.php");

        // The buttons are assigned further down, but this task's onPostExecute runs on the UI
        // thread only after onCreate returns, so they exist by the time it enables any of them.
        new getDatos(this).execute();

        btnRegresar=(Button)findViewById(R.id.btnRegresar);
        btnRegresar.setOnClickListener(this);

        btnLicencia=(Button)findViewById(R.id.btnLicencia);
        btnLicencia.setOnClickListener(this);
        btnPoliza=(Button)findViewById(R.id.btnPoliza);
        btnPoliza.setOnClickListener(this);
        btnTarjeton=(Button)findViewById(R.id.btnTarjeton);
        btnTarjeton.setOnClickListener(this);
        btnCirculacion=(Button)findViewById(R.id.btnCirculacion);
        btnCirculacion.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ver_documentos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        // Back reopens ConTaxi with the same request and driver ids instead of returning to
        // whatever was below. It matches btnRegresar, and like it stops polling first.
        handler.removeCallbacks(runnable);
        Bundle b = new Bundle();
        b.putString("solicitud", solicitud);
        b.putString("taxistaid", taxistaid);
        Intent act=new Intent(context, ConTaxi.class);
        act.putExtras(b);
        startActivity(act);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Leaving, rotating or finishing: polling stops, and the phone's locks are given back.
        handler.removeCallbacks(runnable);
        Despertador.devolver(wakeLock, kl);
        super.onDestroy();
    }

    /**
     * Regresar repeats the Back behaviour. Each document button checks connectivity first. When
     * offline, it shows an alert whose only button closes it. Otherwise it loads urlRoot +
     * "/admin/files/" + that document's file name.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRegresar:
                handler.removeCallbacks(runnable);
                Bundle b = new Bundle();
                b.putString("solicitud", solicitud);
                b.putString("taxistaid", taxistaid);
                Intent act=new Intent(context, ConTaxi.class);
                act.putExtras(b);
                startActivity(act);
                finish();
                break;
            case R.id.btnLicencia:
                // Only the device's network state is checked here, so the load can still fail if
                // the server is unreachable.
                if (!isOnline()) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();

                } else {
                    // For example, licencia "lic_12.pdf" loads urlRoot followed by
                    // "/admin/files/lic_12.pdf".
                    webVisor.loadUrl(getString(R.string.urlRoot)+"/admin/files/" + licencia);
                }


                break;

            case R.id.btnPoliza:
                if (!isOnline()) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();

                } else {
                    webVisor.loadUrl(getString(R.string.urlRoot)+"/admin/files/" + poliza);
                }


                break;

            case R.id.btnTarjeton:
                if (!isOnline()) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();

                } else {
                    webVisor.loadUrl(getString(R.string.urlRoot)+"/admin/files/" + tarjeton);
                }


                break;

            case R.id.btnCirculacion:
                if (!isOnline()) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    alertDialog.show();

                } else {
                    webVisor.loadUrl(getString(R.string.urlRoot)+"/admin/files/" + circulacion);
                }


                break;

        }
    }

    /**
     * A network that is connected, or still connecting, counts as online. With no active network,
     * getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Built while the activity is constructed on the main thread, so the runnable, and every task
     * it starts, is posted to the UI thread's queue. Only this same handler can cancel them
     * through removeCallbacks.
     */
    private Handler handler = new Handler();
    /**
     * Each run fires one status request and schedules the next one 10000 ms later. The first call
     * is made directly from getDatos, so the first poll happens without delay. Rescheduling stops
     * through removeCallbacks in the "abordo" and "cancelado" branches, on leaving by Regresar
     * or Back, and in onDestroy.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            new getEstatus(VerDocumentos.this).execute();
            handler.postDelayed(this, 10000);
        }
    };

    //region SOLICITANDO ESTATUS DEL SERVICIO

    private class getEstatus extends AsyncTask<String, Void, String> {

        private Activity activity;
        // Each poll keeps its own reply, so none acts on another's.
        String respuesta;

        /**
         * The outer context field is set to the given activity. Callers pass VerDocumentos.this,
         * so it keeps pointing at this screen.
         */
        public getEstatus(Activity activity) {
            this.activity=activity;
            context=activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // A new client per poll. The finally block shuts its connections down whether the
            // request worked or threw.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // Sends the request id as a UTF-8 form field named "solicitud" in a POST to
                // getEstatusServicio.php under urlWS.
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getEstatusServicio.php");

                List<NameValuePair> params = new ArrayList<>();

                params.add(new BasicNameValuePair("solicitud", solicitud));

                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);

                InputStream in = response.getEntity().getContent();
                StringBuffer sb = new StringBuffer();

                // Reads the body one byte at a time until read returns -1, appending each byte as
                // a char.
                for (; ; ) {
                    int i = in.read();
                    if (i == -1) {
                        break;
                    }
                    sb.append((char) i);
                }

                final String content = sb.toString();
                in.close();

                // If the request throws, respuesta stays null and this poll changes nothing.
                respuesta = content;

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            // The value returned here is always the same. onPostExecute looks at respuesta
            // instead.
            return "Exito";

        }

        @Override
        protected void onPostExecute(String success) {
            // A request that ends after this screen left opens nothing.
            if (isFinishing()) {
                return;
            }
            try {
                // No reply, or any value other than the three known words, only gets logged, and
                // polling continues.
                if (respuesta == null || respuesta.equals("sigue")) {
                    Log.e("RESPUESTA ESTATUS", respuesta + "");
                } else if (respuesta.equals("abordo")) {

                    // Disabling the keyguard and acquiring the wake lock turn the screen on and
                    // unlock it, so the driver sees the next screen. Both locks are handed to
                    // Despertador.devolver in onDestroy.
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    kl = km.newKeyguardLock("MainConTaxiLock");
                    kl.disableKeyguard();
                    wakeLock.acquire();

                    MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                    mp1.start();
                    // The player releases itself once the sound has finished.
                    mp1.setOnCompletionListener(MediaPlayer::release);

                    // Removes the next scheduled poll. A request already in flight finishes later
                    // and stops at the isFinishing check.
                    handler.removeCallbacks(runnable);

                    Bundle b = new Bundle();
                    b.putString("solicitud", solicitud);
                    b.putString("taxistaid", taxistaid);
                    // Abordo receives the same two ids. finish() then takes this screen off the
                    // back stack, so Back from Abordo does not return here.
                    Intent act=new Intent(context, Abordo.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();
                } else if (respuesta.equals("cancelado")) {

                    // Same steps as the "abordo" branch, except that Cancelado is opened.
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    kl = km.newKeyguardLock("MainConTaxiLock");
                    kl.disableKeyguard();
                    wakeLock.acquire();

                    MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                    mp1.start();
                    mp1.setOnCompletionListener(MediaPlayer::release);

                    handler.removeCallbacks(runnable);

                    Bundle b = new Bundle();
                    b.putString("solicitud", solicitud);
                    b.putString("taxistaid", taxistaid);
                    Intent act=new Intent(context, Cancelado.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();
                } else {
                    // Any other reply is logged, and polling continues with the next scheduled
                    // run.
                    Log.e("RESPUESTA ESTATUS", respuesta);

                }
            } catch (Exception e) {
                // Failures in any branch, for example from getting the system service, creating
                // the player or starting an activity, are only logged, so the screen stays where
                // it is.
                Log.d("Servicio", e.getMessage() + "");
            }
        }

    }

    //endregion

    //region OBTENIENDO DOCUMENTOS

    private class getDatos extends AsyncTask<String, Void, String> {

        private Activity activity;

        /**
         * json stays null if the background step throws, and onPostExecute treats that as a load
         * failure.
         */
        JSONParser jParser;
        JSONArray json;

        public getDatos(Activity activity) {
            this.activity=activity;
            context=activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            try {
                jParser = new JSONParser();
                // Sends a GET with the driver id in the query. For example, taxistaid "57"
                // requests getDocumentosTaxista.php?idtaxi=57 under urlWS.
                json = jParser.GetJSONfromUrl(getResources().getString(R.string.urlWS) + "getDocumentosTaxista.php?idtaxi=" + taxistaid);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return "Exito";

        }

        @Override
        protected void onPostExecute(String success) {
            JSONObject item;

            // Dialogs can only be shown from the UI thread
            if (json==null){

                // On this path no button is enabled and polling never starts. Only Regresar and
                // Back remain useful.
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                alertDialog.setTitle("Carga incorrecta");
                alertDialog.setMessage("No fue posible cargar los datos. Problema con conexión al servidor.");
                alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alertDialog.show();
                return;
            }

            try {
                // Only the first element of the array is read. An empty array or a missing key
                // throws, gets logged below, and leaves all buttons disabled with no polling.
                item = json.getJSONObject(0);

                // Any value other than "correcto" is shown as the dialog's message, and polling is
                // not started.
                if (item.getString("respuesta").equals("correcto")) {

                    // getString throws when a key is missing, which skips straight to the catch
                    // with the buttons unchanged.
                    licencia=item.getString("licencia");
                    poliza=item.getString("poliza");
                    tarjeton=item.getString("tarjeton");
                    circulacion=item.getString("circulacion");

                    // The buttons start disabled in the layout. An empty file name means that
                    // document is absent, so its button stays disabled.
                    btnLicencia.setEnabled(!licencia.equals(""));
                    btnPoliza.setEnabled(!poliza.equals(""));
                    btnTarjeton.setEnabled(!tarjeton.equals(""));
                    btnCirculacion.setEnabled(!circulacion.equals(""));

                    // Runs the first poll at once, on the UI thread. The runnable then reschedules
                    // itself every 10000 ms.
                    runnable.run();

                } else {

                    // The server's own text explains the failure. The dialog's only button just
                    // closes it.
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    alertDialog.setTitle("Carga incorrecta");
                    alertDialog.setMessage(item.getString("respuesta"));
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                    alertDialog.show();
                }
            } catch (Exception ex) {
                // Both a failed getJSONObject(0) and a missing key end here. Only the exception
                // message is logged.
                Log.e("Carga de datos", "Error:" + ex.getMessage());
            }
        }

    }

    //endregion

}
