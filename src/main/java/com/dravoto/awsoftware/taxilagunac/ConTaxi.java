/*
 * Shows the rider the driver assigned to their ride, then follows the ride's status until it is
 * time to hand off to another screen. onCreate reads the ride ids from the intent and starts three
 * background tasks: one for ad images, one for driver details and one for the arrival estimate.
 * Once driver details load, getDatos starts the status poll, a handler and runnable pair that runs
 * getEstatus every 10 seconds, either at once or after the VIP charge prompt and setCargo. Each
 * hand-off removes the pending poll before finish. onDestroy stops the poll and the ad timer and
 * returns the wake lock and keyguard lock. The tasks share the activity's context, solicitud and
 * taxistaid fields, and the UI views.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the assigned driver while polling the service status, then moves to Abordo, Cancelado,
 * VerMapa, VerDocumentos or Login and finishes itself. The starting intent must carry the extras
 * taxistaid and solicitud, and vip when the ride was just assigned.
 */
public class ConTaxi extends ActionBarActivity implements View.OnClickListener {
    Button btnCancelar;
    Button btnMapa;
    Button btnDetalles;
    TextView txtTiempo;
    TextView txtNombre;
    TextView txtUnidad;
    TextView txtLinea;
    ImageView imgFoto;
    ImageSwitcher imgPublicidad;
    /**
     * Raw reply text from getTiempo. It stays null until that request succeeds, and getTiempo's
     * onPostExecute checks for that.
     */
    String respuesta;
    String taxistaid;
    String solicitud;
    /**
     * Filled from the driver data in getDatos. costovip is put into the VIP charge prompt as text,
     * unparsed.
     */
    String licencia;
    String costovip;
    /**
     * Selects how polling starts in getDatos: "0" or "2" polls at once, and any other value first
     * shows the charge prompt.
     */
    String vip;
    /**
     * Every task constructor reassigns this to the activity it receives, and each caller in this
     * class passes ConTaxi.this, so it always points to this screen.
     */
    Context context;
    boolean pausa;
    PowerManager pm;
    PowerManager.WakeLock wakeLock;
    /**
     * Set only when a poll reports "abordo" or "cancelado". Otherwise it is still null when
     * onDestroy hands it to Despertador.devolver.
     */
    KeyguardManager.KeyguardLock kl;
    /**
     * Written by getPublicidad on its background thread and read by its timer on the UI thread. It
     * is null when the fetch threw, and then start() throws at length() and schedules no timer.
     */
    JSONArray jsonPublicidad;
    // The ad rotation, cancelled in onDestroy
    Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_con_taxi);

        // Closes the screen held in Asignado's static field, so it does not stay open under this
        // one.
        if(Asignado.asignando != null)
            Asignado.asignando.finish();

        context = this;

        // Allowing everything lets the UI thread do network reads. getDatos's onPostExecute and
        // the ad timer both download images on the UI thread, which newer Android versions reject
        // by default.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD)
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // This only creates the wake lock. It is acquired in getEstatus when the status changes,
        // and released through Despertador.devolver in onDestroy.
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Wakes the screen when acquired and keeps it on briefly after release
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MainConTaxi");

        // All three buttons share onClick, which tells them apart by view id.
        btnCancelar = (Button) findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(this);
        btnMapa = (Button) findViewById(R.id.btnMapa);
        btnMapa.setOnClickListener(this);
        btnDetalles = (Button) findViewById(R.id.btnDetalles);
        btnDetalles.setOnClickListener(this);

        txtTiempo = (TextView) findViewById(R.id.txtTiempo);
        txtNombre = (TextView) findViewById(R.id.txtNombre);
        txtUnidad = (TextView) findViewById(R.id.txtUnidad);
        txtLinea = (TextView) findViewById(R.id.txtLinea);
        imgFoto = (ImageView) findViewById(R.id.imgFoto);

        // getExtras returns null when the intent has no extras, and the next line would then throw
        // before any view is filled.
        Bundle b = getIntent().getExtras();
        taxistaid = b.getString("taxistaid");
        solicitud = b.getString("solicitud");
        // Screens that reopen a ride (VerMapa, VerDocumentos, MainMap) send no "vip"; those rides
        // poll at once as a non-VIP ride does.
        vip = b.getString("vip", "0");

        pausa = false;


        imgPublicidad = (ImageSwitcher) findViewById(R.id.imgPublicidad);

        // AsyncTask.execute runs these on one shared background thread in order on current
        // Android. Ads, driver data and the time estimate are fetched one after another, while
        // their progress dialogs open together.
        new getPublicidad(this).execute();
        new getDatos(this).execute();
        new getTiempo(this).execute();
        // This placeholder is set before any task's onPostExecute can run on this same thread.
        // getTiempo replaces it only when it gets a reply.
        txtTiempo.setText("Llegará en pocos minutos");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the options menu has no items to show.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The default back action finishes the activity, and onDestroy then stops polling and the
        // ad timer.
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Leaving, rotating or finishing: polling stops, and the phone's locks are given back.
        handler.removeCallbacks(runnable);
        if (timer != null) {
            timer.cancel();
        }
        // Despertador.devolver receives the wake lock whether or not it was acquired. kl is null
        // unless a poll saw "abordo" or "cancelado".
        Despertador.devolver(wakeLock, kl);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Map and documents hand off only while online. Cancel asks for confirmation first, and the
     * offline case shows the same "Sin conexión" dialog for each button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDetalles:
                if(isOnline()){
                    // Only the pending runnable is removed. A getEstatus already in flight still
                    // finishes, and its onPostExecute returns early because the activity is
                    // finishing.
                    handler.removeCallbacks(runnable);
                    Bundle b = new Bundle();
                    b.putString("solicitud", solicitud);
                    b.putString("taxistaid",taxistaid);
                    // VerDocumentos receives only solicitud and taxistaid, so returning from it
                    // builds a fresh ConTaxi that fetches everything again.
                    Intent act2 = new Intent(context,VerDocumentos.class);
                    act2.putExtras(b);
                    startActivity(act2);
                    finish();
                }
                else
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    // Setting Dialog Title
                    alertDialog.setTitle("Sin conexión a Internet");

                    // Setting Dialog Message
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");

                    // Setting Negative Button
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }
                break;
            case R.id.btnMapa:
                if(isOnline()){
                    // Same order as the documents case: stop the poll, pass both ids, start the
                    // screen, then finish this one.
                    handler.removeCallbacks(runnable);
                    Bundle b = new Bundle();
                    b.putString("solicitud", solicitud);
                    b.putString("taxistaid",taxistaid);
                    Intent act = new Intent(context,VerMapa.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();
                }
                else
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    // Setting Dialog Title
                    alertDialog.setTitle("Sin conexión a Internet");

                    // Setting Dialog Message
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");

                    // Setting Negative Button
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }
                break;
            case R.id.btnCancelar:
                if(isOnline()){
                    // Polling keeps running while this dialog is open. Only a successful cancel in
                    // setCanceladoS stops it.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    // Setting Dialog Title
                    alertDialog.setTitle("Confirmar cancelación");

                    // Setting Dialog Message
                    alertDialog.setMessage("¿Está seguro de cancelar el servicio?");

                    // Setting Positive "Yes" Button
                    alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // ConTaxi.this is needed because plain this here is the click
                            // listener.
                            new setCanceladoS(ConTaxi.this).execute();
                        }
                    });

                    // Setting Negative "NO" Button
                    alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }
                else
                {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    // Setting Dialog Title
                    alertDialog.setTitle("Sin conexión a Internet");

                    // Setting Dialog Message
                    alertDialog.setMessage("Comprueba que tengas conexión a Internet.");

                    // Setting Negative Button
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }
                break;
        }
    }

    /**
     * A connecting network counts as online, so a request started right after this check can still
     * fail and fall into a task's catch block.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Created while the activity is constructed on the UI thread, so the runnable and the requests
     * it starts are posted to the main looper.
     */
    private Handler handler = new Handler();
    /**
     * Each run starts one getEstatus and reposts itself 10000 ms later, whether or not the last
     * request has returned. A direct run() starts a new chain, and getDatos starts exactly one per
     * load.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            new getEstatus(ConTaxi.this).execute();
            handler.postDelayed(this, 10000);
        }
    };

    /**
     * The reply is a plain-text word compared literally: "sigue" keeps waiting, "abordo" goes to
     * Abordo, "cancelado" goes to Cancelado, and anything else is only logged. The returned
     * "Exito" carries no meaning; the reply travels through the task's respuesta2.
     */
    private class getEstatus extends AsyncTask<String, Void, String> {
        private Activity activity;
        // Its own reply: setCargo and setCanceladoS, running beside it, keep theirs apart.
        String respuesta2;

        public getEstatus(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Each poll builds its own client and shuts it down in finally, so no connection lasts
            // past one request.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                // Every endpoint in this class is built from the urlWS string resource plus a
                // script name.
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS)+"getEstatusServicio.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud",solicitud));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                StringBuffer sb = new StringBuffer();
                int chr;
                // Each byte is cast to a char. That is enough for the single-word ASCII replies
                // that onPostExecute compares.
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                String content = sb.toString();
                in.close();
                // When the request throws, respuesta2 stays null and this poll changes nothing.
                respuesta2 = content;

                return "Exito";

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            // This is reached only after an exception. The return value is ignored, so only
            // respuesta2 matters.
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            // A request that ends after this screen left opens nothing.
            if (isFinishing()) {
                return;
            }
            try {
                // "sigue", or no reply, needs no action: the next poll is already scheduled by the
                // runnable.
                if(respuesta2 == null || respuesta2.equals("sigue")){
                    Log.e("RESPUESTA ESTATUS", respuesta2 + "");
                }
                else if(respuesta2.equals("abordo")){
                    // The keyguard is disabled and the full wake lock acquired so the screen
                    // lights up over the lock screen as the sound plays. kl is kept so onDestroy
                    // can hand it back.
                    KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
                    kl = km.newKeyguardLock("MainConTaxiLock");
                    kl.disableKeyguard();
                    wakeLock.acquire();
                    MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                    mp1.start();
                    // The player frees itself when playback ends, so the finish below does not cut
                    // it off.
                    mp1.setOnCompletionListener(MediaPlayer::release);
                    // Stopping the poll before finish means no further getEstatus starts. finish
                    // then leads to onDestroy, which passes both locks to Despertador.devolver.
                    handler.removeCallbacks(runnable);
                    Bundle b = new Bundle();
                    b.putString("solicitud", solicitud);
                    b.putString("taxistaid",taxistaid);

                    Intent act = new Intent(context, Abordo.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();
                }else if(respuesta2.equals("cancelado")){
                    // This mirrors the "abordo" branch step for step, and only the target screen
                    // differs.
                    KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
                    kl = km.newKeyguardLock("MainConTaxiLock");
                    kl.disableKeyguard();
                    wakeLock.acquire();
                    MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                    mp1.start();
                    mp1.setOnCompletionListener(MediaPlayer::release);
                    handler.removeCallbacks(runnable);
                    Bundle b = new Bundle();
                    b.putString("solicitud", solicitud);
                    b.putString("taxistaid",taxistaid);

                    Intent act = new Intent(context, Cancelado.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();
                }
                else{
                    // Any unrecognized reply, such as an error page, is only logged, and the next
                    // scheduled poll tries again.
                    Log.e("RESPUESTA ESTATUS", respuesta2);
                }
            } catch (Exception ex) {
                // An exception here, for example from MediaPlayer.create returning null, is logged
                // and the screen stays as it is.
                Log.d("Servicio", ex.getMessage() + "");
            }
        }
    }

    /**
     * Posts solicitud to setCargoVip.php after the rider accepts the VIP charge. Only the exact
     * reply "correcto" counts as charged, and either dialog's Accept button starts polling.
     */
    private class setCargo extends AsyncTask<String, Void, String> {

        private ProgressDialog pdia;
        String respuesta2;
        private Activity activity;

        public setCargo(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // context was just set to this activity in the constructor, so the dialog belongs to
            // this screen.
            pdia = new ProgressDialog(context);
            pdia.setMessage("Generando cargo...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS)+"setCargoVip.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud",solicitud));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                StringBuffer sb = new StringBuffer();
                int chr;
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                String content = sb.toString();
                in.close();
                // A successful request stores the body, so respuesta2 is non-null whichever path
                // doInBackground takes.
                respuesta2 = content;

                return "Exito";

            } catch (Exception ex) {
                ex.printStackTrace();
                // The no-connection text keeps respuesta2 non-null, so onPostExecute shows the
                // failure dialog instead of throwing.
                respuesta2 = getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            pdia.dismiss();
            try {

                Log.e("RESPUESTA ESTATUS", respuesta2);
                if (respuesta2.equals("correcto")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    // Setting Dialog Title
                    alertDialog.setTitle("Servicio VIP");

                    // Setting Dialog Message
                    alertDialog.setMessage("El cargo se ha realizado exitosamente. Tu servicio es VIP.");

                    // Setting Negative Button
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // This is the only place polling starts when the rider accepted the
                            // charge and it succeeded.
                            runnable.run();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();

                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    // Setting Dialog Title
                    alertDialog.setTitle("Servicio VIP");

                    // Setting Dialog Message
                    alertDialog.setMessage("El cargo no pudo ser procesado exitosamente. Tu servicio continua sin privilegios VIP.");

                    // Setting Negative Button
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The charge failed, but the ride continues, so polling still starts.
                            runnable.run();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }
            } catch (Exception ex) {
                Log.e("Error en cargo", "Error:" + ex.getMessage());
            }
        }
    }

    /**
     * Posts solicitud and taxistaid to getTiempo.php and shows the reply as the arrival estimate.
     * For example, a reply of "5 minutos" becomes "Llegará aproximadamente en 5 minutos".
     */
    private class getTiempo extends AsyncTask<String, Void, String> {

        private ProgressDialog pdia;
        private Activity activity;

        public getTiempo(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Obteniendo datos...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                // Unlike the status poll, this request runs once, so the estimate is not refreshed
                // while the screen stays open.
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS)+"getTiempo.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud",solicitud));
                params.add(new BasicNameValuePair("taxistaid",taxistaid));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                int chr;
                while ((chr = in.read()) != -1) {
                    sb.write(chr);
                }
                // The reply is UTF-8 text, so accented letters arrive whole.
                String content = sb.toString("UTF-8");
                in.close();
                // This writes the activity-wide field, which only this task uses.
                respuesta = content;

                return "Exito";

            } catch (Exception ex) {
                ex.printStackTrace();
                final String message = ex.getMessage();
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context,"Ocurrio un problema al verificar su acceso. "+message,Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            // After an exception respuesta is still null, and onPostExecute keeps the placeholder
            // text.
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            pdia.dismiss();
            // Without a reply the first estimate stays.
            if (respuesta == null) {
                return;
            }
            try {
                    Log.e("Respuesta Tiempo",""+respuesta);
                    txtTiempo.setText("Llegará aproximadamente en "+respuesta);
            } catch (Exception ex) {
                Log.e("Carga de datos", "Error:" + ex.getMessage());
            }
        }
    }

    /**
     * Fetches the driver record with a GET through JSONParser, passing idtaxi in the query string.
     * It fills the driver views from the first array element and then starts polling, directly or
     * through the VIP prompt.
     */
    private class getDatos extends AsyncTask<String, Void, String> {

        private ProgressDialog pdia;
        JSONParser jParser;
        JSONArray json;
        private Activity activity;

        public getDatos(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Obteniendo datos...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                jParser = new JSONParser();
                // GetJSONfromUrl is expected to return an array whose element 0 holds respuesta,
                // nombre, linea, unidad, foto, licencia and costovip.
                json = jParser.GetJSONfromUrl(getResources().getString(R.string.urlWS)+"getDatosTaxista.php?idtaxi="+taxistaid);
                Log.e("URL SERV ->",getResources().getString(R.string.urlWS)+"getDatosTaxista.php?idtaxi="+taxistaid);
                // A null result only queues the error dialog here. In onPostExecute,
                // json.getJSONObject(0) then throws, the catch logs it, and polling is never
                // started for this load.
                if (json == null) {
                    final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    // Setting Dialog Title
                    alertDialog.setTitle("Carga incorrecta");

                    // Setting Dialog Message
                    alertDialog.setMessage("No fue posible cargar los datos. Problema con conexión al servidor.");

                    // Setting Negative Button
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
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
            try {
                // Only the first element is read, and any extra elements are ignored.
                JSONObject item = json.getJSONObject(0);
                // isNull is true both for a missing key and for a JSON null. Either way, the
                // dialog's Accept closes this screen.
                if(item.isNull("respuesta") || item.isNull("nombre")){
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    // Setting Dialog Title
                    alertDialog.setTitle("Carga incorrecta");

                    // Setting Dialog Message
                    alertDialog.setMessage("Ocurrió un problema al cargar la información.");

                    // Setting Negative Button
                    alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    // Showing Alert Message
                    alertDialog.show();
                }else{
                    // Only "correcto" counts as success. Any other respuesta text is shown to the
                    // rider as the dialog message, and polling is not started.
                    if(item.getString("respuesta").equals("correcto")){
                        txtNombre.setText(item.getString("nombre"));
                        txtLinea.setText("Linea: "+item.getString("linea"));
                        txtUnidad.setText("Unidad: "+item.getString("unidad"));
                        // The photo is downloaded here on the UI thread, from urlRoot plus
                        // admin/files/ plus the foto value. A failed download returns null, and
                        // the image view is left empty.
                        imgFoto.setImageBitmap(getBitmapFromURL(getResources().getString(R.string.urlRoot)+"admin/files/"+item.getString("foto")));
                        licencia = item.getString("licencia");
                        costovip = item.getString("costovip");
                        // A vip of "0" or "2" starts polling right away. Any other value first
                        // asks the rider to accept a charge of costovip: "No" starts polling at
                        // once, "Si" once setCargo has finished and its dialog is dismissed.
                        if(vip.equals("0") || vip.equals("2")){
                            runnable.run();
                        }else{
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                            // Setting Dialog Title
                            alertDialog.setTitle("Servicio Vip");

                            // Setting Dialog Message
                            alertDialog.setMessage("El servicio ha sido solicitado como VIP, esto generara un cargo en su tarjeta de $ "+ costovip + ". ¿Acepta el cargo?");

                            // Setting Negative "NO" Button
                            alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    runnable.run();
                                }
                            });

                            // Setting Positive Button
                            alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Polling then starts only from setCargo's result dialog, not
                                    // here.
                                    new setCargo(ConTaxi.this).execute();
                                }
                            });

                            // Showing Alert Message
                            alertDialog.show();
                        }
                    }else {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                        // Setting Dialog Title
                        alertDialog.setTitle("Carga incorrecta");

                        // Setting Dialog Message
                        alertDialog.setMessage(item.getString("respuesta"));

                        // Setting Negative Button
                        alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                            // Dismissing this leaves the screen open with no polling, so status
                            // changes are not shown until the screen is reopened.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        // Showing Alert Message
                        alertDialog.show();
                    }
                    }
            } catch (Exception ex) {
                Log.e("Carga de datos", "Error:" + ex.getMessage());
            }
        }

        /**
         * Opens the URL, decodes the stream into a bitmap and closes both. It returns null on
         * IOException, and decodeStream also returns null for data it cannot decode.
         */
        public Bitmap getBitmapFromURL(String src) {
            try {
                Log.e("src", src);
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                Log.e("Bitmap", "returned");
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Exception", e.getMessage() + "");
                return null;
            }
        }

    }

    /**
     * Posts solicitud to setCanceladoTaxi.php. On "correcto" it stops polling and opens Login with
     * no extras; any other reply shows a toast, and the screen and its polling continue.
     */
    private class setCanceladoS extends AsyncTask<String, Void, String> {

        private ProgressDialog pdia;
        String respuesta2;
        private Activity activity;

        public setCanceladoS(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Cancelando servicio...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS)+"setCanceladoTaxi.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud",solicitud));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                int chr;
                while ((chr = in.read()) != -1) {
                    sb.write(chr);
                }
                // The reply is UTF-8 text, so accented letters arrive whole.
                String content = sb.toString("UTF-8");
                in.close();
                // The reply is compared whole, so any extra characters in the body make it count
                // as a failure.
                respuesta2 = content;

                return "Exito";

            } catch (Exception ex) {
                ex.printStackTrace();
                // The no-connection text is non-null, so onPostExecute shows it in the failure
                // toast instead of throwing.
                respuesta2 = getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            pdia.dismiss();
            try {
                if(respuesta2.equals("correcto")){
                    handler.removeCallbacks(runnable);
                    // Login is opened without clearing other activities, and only this screen is
                    // finished.
                    Intent act = new Intent(context, Login.class);
                    startActivity(act);
                    finish();
                }
                else{
                    Toast.makeText(context,"Ocurrió un problema al cancelar servicio. " + respuesta2,Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Log.d("Servicio", ex.getMessage() + "");
            }
        }
    }

    /**
     * Loads the ad list into the activity field jsonPublicidad, then start() rotates those images
     * in imgPublicidad for as long as the screen lives.
     */
    private class getPublicidad extends AsyncTask<String, Void, String> {

        JSONParser jParserP;
        /**
         * Index of the next ad to show. It is advanced and wrapped only on the UI thread, inside
         * the timer's posted runnable.
         */
        int position = 0;
        private Activity activity;

        public getPublicidad(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                jParserP = new JSONParser();
                // JSONParser is expected to return an array whose items each have an imgP image
                // URL.
                jsonPublicidad = jParserP.GetJSONfromUrl(getResources().getString(R.string.urlWS)+"getPublicidad.php");
                Log.e("URL => ",getResources().getString(R.string.urlWS)+"getPublicidad.php");
                Log.e("Publiidad => ",jsonPublicidad+"");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            try {
                // start() runs on the UI thread, and the timer it creates is the one that
                // onDestroy cancels.
                start();
            } catch (Exception ex) {
                Log.e("Carga de datos", "Error:" + ex.getMessage());
            }
        }

        public Bitmap getBitmapFromURL(String src) {
            try {
                Log.e("src", src);
                URL url = new URL(src);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                Log.e("Bitmap", "returned");
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Exception", e.getMessage() + "");
                return null;
            }
        }

        /**
         * Does nothing when the list is empty. Otherwise it schedules the first rotation with no
         * delay, and each timer tick only posts work to the UI thread.
         */
        public void start() {
            try {
                Log.e("TAMAÑO DEL ARREGLO: ",String.valueOf(jsonPublicidad.length()));
                if(jsonPublicidad.length() > 0){
                    // Rotates the ad images every 4.5 seconds
                    timer = new Timer();
                    timer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The download happens on the UI thread, and the view is
                                        // updated there too. A null bitmap gives an empty
                                        // drawable, so the slot looks blank for that turn.
                                        JSONObject item = jsonPublicidad.getJSONObject(position);

                                        Drawable drawable = new BitmapDrawable(getBitmapFromURL(item.getString("imgP")));
                                        imgPublicidad.setBackgroundDrawable(drawable);
                                        position++;
                                        // Wraps to the first ad after the last one. With 3 ads,
                                        // the order is 0, 1, 2, 0, and so on.
                                        if (position == jsonPublicidad.length()) {
                                            position = 0;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }, 0, 4500);
                }
            } catch (Exception e1) {
                // Also catches the exception from a null jsonPublicidad, so a failed ad fetch
                // leaves timer null and the ad area unchanged.
                Log.e("", e1.toString());
            }
        }

    }
}
