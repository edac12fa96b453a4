/*
 * Shows the documents stored for one taxistaid and then waits for the importe of one solicitud;
 * both keys come from the starting intent's extras. getDatos fetches the four document file names
 * once, keeps them in fields and enables a button for each nonempty one, and onClick later reads
 * those fields to load that file into the WebView. Polling starts only when that load answers
 * correcto: the runnable sends getImporte every 10 seconds until a fare arrives, and then the
 * phone is woken and Importe opens. Regresar and Back stop the polling and return to Abordo with
 * the same two extras.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class VerDocumentos2 extends ActionBarActivity implements View.OnClickListener {

    /**
     * Request keys read from the intent extras, sent with every web request and passed on to
     * whichever screen opens next.
     */
    String taxistaid;
    String solicitud;
    Context context;

    /**
     * Document file names, set by getDatos.onPostExecute and appended to the files URL in onClick;
     * they stay null until that load succeeds.
     */
    String licencia;
    String poliza;
    String tarjeton;
    String circulacion;

    Button btnRegresar;
    Button btnLicencia;
    Button btnPoliza;
    Button btnTarjeton;
    Button btnCirculacion;

    WebView webVisor;

    /**
     * wakeLock is built in onCreate but acquired only when a fare arrives; kl stays null until
     * then, and both are handed to Despertador.devolver in onDestroy.
     */
    PowerManager pm;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock kl;

    /**
     * Created while the activity is constructed on the main thread, so the runnable and each of
     * its reposts run on the UI thread.
     */
    private Handler handler = new Handler();

    // Polls the fare every 10 seconds
    private Runnable runnable = new Runnable() {
        public void run() {
            new getImporte(VerDocumentos2.this).execute();
            // The runnable reposts itself whether or not the task succeeds. Polling stops
            // through removeCallbacks in getImporte.onPostExecute, on leaving by Regresar or
            // Back, and in onDestroy; a request already running then opens nothing.
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_documentos2);
        context = this;

        // The starting intent must carry extras, because getExtras returns null otherwise and
        // reading from it throws here.
        Bundle b = getIntent().getExtras();
        taxistaid = b.getString("taxistaid");
        solicitud = b.getString("solicitud");

        webVisor = (WebView) findViewById(R.id.webView);

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created unacquired. With these flags, acquire turns the screen on, and the screen stays
        // lit briefly after release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MainABordo");

        WebSettings webSettings = webVisor.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(true);

        // Keeps the viewer on blank.php until a document button is pressed.
        webVisor.loadUrl(getString(R.string.urlRoot)+"blank.php");

        // This starts before the buttons are looked up below. That works because onPostExecute
        // runs on this same UI thread, so it cannot run before onCreate returns and the button
        // fields are set.
        new getDatos(this).execute();

        btnRegresar = (Button) findViewById(R.id.btnRegresar);
        btnRegresar.setOnClickListener(this);

        btnLicencia = (Button) findViewById(R.id.btnLicencia);
        btnLicencia.setOnClickListener(this);

        btnPoliza = (Button) findViewById(R.id.btnPoliza);
        btnPoliza.setOnClickListener(this);

        btnTarjeton = (Button) findViewById(R.id.btnTarjeton);
        btnTarjeton.setOnClickListener(this);

        btnCirculacion = (Button) findViewById(R.id.btnCirculacion);
        btnCirculacion.setOnClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ver_documentos2, menu);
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
    public void onBackPressed() {

        // Back goes to Abordo with the same two extras instead of the previous screen, and this
        // activity finishes. Polling stops first, as in btnRegresar.
        handler.removeCallbacks(runnable);
        Bundle b = new Bundle();
        b.putString("solicitud", solicitud);
        b.putString("taxistaid", taxistaid);
        Intent act = new Intent(context, Abordo.class);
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

    @Override
    public void onClick(View v){
        switch(v.getId()) {
            case R.id.btnRegresar:

                // Same hand-off as onBackPressed: stop polling, pass both extras to Abordo, then
                // finish.
                handler.removeCallbacks(runnable);
                Bundle b = new Bundle();
                b.putString("solicitud", solicitud);
                b.putString("taxistaid", taxistaid);
                Intent act = new Intent(context, Abordo.class);
                act.putExtras(b);
                startActivity(act);
                finish();

                break;
            case R.id.btnLicencia:

                // When offline, a dialog whose Aceptar only closes it is shown and nothing loads;
                // the other three documents repeat this pattern.
                if (!isOnline()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        } });
                    alertDialog.show();
                } else {

                    // The button is enabled only after getDatos stored a nonempty licencia, so the
                    // name is set here. For a name such as lic.pdf the viewer loads urlRoot
                    // followed by /admin/files/lic.pdf.
                    webVisor.loadUrl(getString(R.string.urlRoot)+"/admin/files/"+licencia);
                }

                break;
            case R.id.btnPoliza:

                if (!isOnline()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        } });
                    alertDialog.show();
                } else {

                    webVisor.loadUrl(getString(R.string.urlRoot)+"/admin/files/"+poliza);
                }

                break;
            case R.id.btnTarjeton:

                if (!isOnline()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        } });
                    alertDialog.show();
                } else {

                    webVisor.loadUrl(getString(R.string.urlRoot)+"/admin/files/"+tarjeton);
                }

                break;
            case R.id.btnCirculacion:

                if (!isOnline()) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Sin conexión a Internet");
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        } });
                    alertDialog.show();
                } else {

                    webVisor.loadUrl(getString(R.string.urlRoot)+"/admin/files/"+circulacion);
                }

                break;
        }
    }

    /**
     * Returns true when an active network exists and is connected or connecting; a null active
     * network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * One fare poll: a form POST of solicitud whose reply body is left in respuesta for
     * onPostExecute. A fresh instance runs on each tick, since an AsyncTask can execute only once.
     */
    private class getImporte extends AsyncTask<String, Void, String> {

        private Activity activity;
        // Each poll keeps its own reply, written by its own thread.
        String respuesta;

        public getImporte (Activity activity) {
            this.activity = activity;
            // Reassigns the outer context to the same activity.
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(final String... args) {

            // A new client is made for each poll, and the finally block shuts its connection
            // manager down on both success and failure.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                // Create a new HttpClient and Post Header

                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getImporte.php");

                // Add data to send
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud", solicitud));

                // Execute HTTP Post Request
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse response = httpClient.execute(httpPost);

                //Convertir InputStream a String
                InputStream in  = response.getEntity().getContent(); //Get the data in the entity
                StringBuffer sb = new StringBuffer();
                int chr;
                // Reads the body one byte at a time until end of stream (-1), widening each byte
                // to one char.
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                String content  = sb.toString();
                in.close();
                respuesta = content;

                // Both paths return Exito, and onPostExecute ignores the result. On a failed
                // request respuesta stays null.
                return "Exito";

            } catch (Exception ex) {

                ex.printStackTrace();

            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String result) {

            // After the first fare opened Importe, later polls still running open nothing.
            if (isFinishing()) {
                return;
            }
            try
            {
                // A body of 0.00 means no fare yet, so polling simply continues, as it does after a
                // failed request (null).
                if (respuesta == null || respuesta.equals("0.00")) {

                    Log.e("RESPUESTA ESTATUS", respuesta + "");

                }
                else {
                    //Valor >> U otra respuesta mas matada xD

                    KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                    kl = km.newKeyguardLock("MainABordoLock");
                    kl.disableKeyguard();
                    wakeLock.acquire();

                    // Only a body other than null or 0.00, such as 85.50, gets here; further ticks
                    // stop before the switch to Importe, and finish below makes any poll still in
                    // flight meet isFinishing.
                    handler.removeCallbacks(runnable);

                    Bundle b = new Bundle();
                    b.putString("solicitud", solicitud);
                    b.putString("taxistaid", taxistaid);
                    Intent act = new Intent(context, Importe.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();

                }

            } catch (Exception e) {

                Log.d("Servicio", e.getMessage() + "");
            }
        }
    }

    /**
     * Loads the document names once, from onCreate. It sends a request to getDocumentosTaxista.php
     * with taxistaid as the idtaxi query value, and JSONParser returns the array that
     * onPostExecute reads on the UI thread.
     */
    private class getDatos extends AsyncTask<String, Void, String> {

        JSONArray json;
        JSONParser jParser;

        private Activity activity;

        public getDatos(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... args) {

            try {

                //Initialization of variables
                jParser = new JSONParser();

                // Getting JSON from URL
                json = jParser.GetJSONfromUrl(getResources().getString(R.string.urlWS) + "getDocumentosTaxista.php?idtaxi=" + taxistaid);

                // When JSONParser returns null, the dialog is posted to the UI thread.
                // onPostExecute then throws on the null array and only logs it, so every button
                // stays disabled and polling never starts.
                if (json == null) {

                    // Dialogs can only be shown from the UI thread
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setTitle("Carga incorrecta");
                            alertDialog.setMessage("No fue posible cargar los datos. Problema con conexión al servidor.");
                            alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                } });
                            alertDialog.show();
                        }
                    });

                }

            } catch (Exception ex) {

                // An exception here leaves json null, which gives the same outcome as a null
                // result except that no dialog appears.
                ex.printStackTrace();

            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String result) {

            try
            {

                // Only the first object is read. An empty array throws and is only logged, leaving
                // every button disabled and no polling.
                JSONObject e = json.getJSONObject(0);

                // Any other value of respuesta is shown as the dialog message instead, and polling
                // does not start.
                if(e.getString("respuesta").equals("correcto")) {

                    licencia = e.getString("licencia");
                    poliza = e.getString("poliza");
                    tarjeton = e.getString("tarjeton");
                    circulacion = e.getString("circulacion");

                    // The buttons start disabled in the layout, and a name that loaded empty keeps
                    // its button so. A key missing from the object makes getString throw, which
                    // skips the remaining checks and the polling.
                    btnLicencia.setEnabled(!licencia.equals(""));
                    btnPoliza.setEnabled(!poliza.equals(""));
                    btnTarjeton.setEnabled(!tarjeton.equals(""));
                    btnCirculacion.setEnabled(!circulacion.equals(""));

                    // Runs the first poll right away on the UI thread, and the runnable schedules
                    // each later one. For example, polls go out at load, +10 s and +20 s until a
                    // fare arrives.
                    runnable.run();

                }
                else {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Carga incorrecta");
                    alertDialog.setMessage(e.getString("respuesta"));
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        } });
                    alertDialog.show();

                }

            } catch (Exception ex) {

                Log.e("Carga de datos", "Error:" + ex.getMessage());
            }
        }
    }

}
