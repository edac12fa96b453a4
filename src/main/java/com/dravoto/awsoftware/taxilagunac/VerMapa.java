/*
 * Shows a map with the client's point and the taxi's live position for one solicitud, then follows
 * the service status. getUbicaciones fetches the client coordinates once into shared fields and
 * centres the camera. The runnable, started at the end of onCreate, sends getEstatus and
 * getGeoTaxista every 10 seconds, and each position reply redraws both markers from those fields.
 * A status of abordo or cancelado wakes the phone, plays a sound, stops polling and opens Abordo
 * or Cancelado. Regresar and Back stop polling and return to ConTaxi, and every hand-off passes
 * the taxistaid and solicitud extras.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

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

public class VerMapa extends FragmentActivity implements View.OnClickListener {

    /**
     * Null until setUpMapIfNeeded obtains it. Code that uses it runs inside try blocks, which log
     * the exception a null map causes.
     */
    private GoogleMap mMap;
    String taxistaid;
    String solicitud;
    /**
     * Reply body of getUbicaciones, in the form lat_lon, kept on the activity rather than on the
     * task.
     */
    String respuesta2;
    Context context;

    /**
     * Every coordinate defaults to 0.0 until its reply is parsed: the client pair by
     * getUbicaciones, the taxi pair by getGeoTaxista.
     */
    double latCliente;
    double lonCliente;
    double latTaxista;
    double lonTaxista;

    Button btnRegresar;

    PowerManager pm;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock kl;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_mapa);
        context = this;

        // Runs before the extras are read because it needs only the layout's map fragment.
        setUpMapIfNeeded();

        Bundle b = getIntent().getExtras();
        taxistaid = b.getString("taxistaid");
        solicitud = b.getString("solicitud");

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created unacquired; getEstatus acquires it only on abordo or cancelado.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MainConTaxi");

        // The single client-location fetch. It runs alongside the polling started below, with no
        // fixed order between them.
        new getUbicaciones(this).execute();

        btnRegresar = (Button) findViewById(R.id.btnRegresar);
        btnRegresar.setOnClickListener(this);

        // Starts polling at once: the first status and position requests go out now, then again
        // every 10 seconds.
        runnable.run();
    }

    // Polls the service status and the taxi location every 10 seconds
    private Runnable runnable = new Runnable() {
        public void run() {
            // Each tick starts two independent tasks with separate reply fields, and they may
            // finish in either order.
            new getEstatus(VerMapa.this).execute();
            new getGeoTaxista(VerMapa.this).execute();
            // Reposted regardless of results. It is removed by btnRegresar, Back, a status of
            // abordo or cancelado, and onDestroy.
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Tries again to obtain the map on each resume, in case it was null at create time.
        setUpMapIfNeeded();
    }

    /**
     * Obtains the map from the SupportMapFragment if it has not already been obtained.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {

            }
        }
    }

    /**
     * Moves the camera to the client's location.
     */
    private void setUpMap() {
        // Called only from getUbicaciones.onPostExecute after the client coordinates are parsed; a
        // null mMap throws here, and that caller's catch logs it.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latCliente, lonCliente), 14.5f));
    }

    @Override
    public void onClick(View v){
        switch(v.getId()) {
            case R.id.btnRegresar:

                // Same hand-off as onBackPressed.
                handler.removeCallbacks(runnable);

                Bundle b = new Bundle();
                b.putString("solicitud", solicitud);
                b.putString("taxistaid", taxistaid);
                Intent act = new Intent(context, ConTaxi.class);
                act.putExtras(b);
                startActivity(act);
                finish();

                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Back goes to ConTaxi with both extras instead of the previous screen, and this activity
        // finishes. Polling stops first, as in btnRegresar.
        handler.removeCallbacks(runnable);
        Bundle b = new Bundle();
        b.putString("solicitud", solicitud);
        b.putString("taxistaid", taxistaid);
        Intent act = new Intent(context, ConTaxi.class);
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
     * Fetches the taxi position with a form POST of solicitud to getUbicacionesT.php, and
     * onPostExecute parses the body. A new instance runs on every tick, since an AsyncTask
     * executes only once.
     */
    private class getGeoTaxista extends AsyncTask<String, Void, String> {

        private Activity activity;
        // Each task keeps its own reply, so the status check never reads a position.
        String respuesta;

        public getGeoTaxista (Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(final String... args) {

            // A new client is made for each request and shut down in finally, whether the request
            // succeeded or not.
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                // Create a new HttpClient and Post Header

                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getUbicacionesT.php");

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
                // Reads one byte at a time until end of stream, widening each byte to one char.
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                String content  = sb.toString();
                in.close();
                respuesta = content;

                // The result is unused. On failure respuesta stays null.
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

            try
            {
                Log.e("RESPUESTA", respuesta);

                // Expects lat_lon, so 20.5_-100.25 splits into 20.5 and -100.25. A null reply, or
                // one without an underscore, throws before mMap.clear, so the previous markers
                // stay on the map.
                String [] separated = respuesta.split("_");

                latTaxista = Double.parseDouble(separated[0]);
                lonTaxista = Double.parseDouble(separated[1]);

                // Removes every marker so that each tick redraws exactly two; without it, old taxi
                // markers would pile up.
                mMap.clear();

                // The client marker is redrawn from the fields that getUbicaciones filled.
                MarkerOptions marker = new MarkerOptions().position(new LatLng(latCliente,lonCliente));
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinsolicitud));
                mMap.addMarker(marker);

                MarkerOptions marker2 = new MarkerOptions().position(new LatLng(latTaxista,lonTaxista));
                marker2.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinservicio));
                mMap.addMarker(marker2);

            } catch (Exception ex) {

                Log.e("Carga de datos", "Error:" + ex.getMessage());
            }
        }
    }

    /**
     * Fetches the service status with a form POST of solicitud to getEstatusServicio.php;
     * onPostExecute compares the body against fixed words.
     */
    private class getEstatus extends AsyncTask<String, Void, String> {

        private Activity activity;
        String respuesta;

        public getEstatus(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(final String... args) {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                // Create a new HttpClient and Post Header

                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getEstatusServicio.php");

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
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                String content  = sb.toString();
                in.close();
                respuesta = content;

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

            // A request that ends after this screen left opens nothing.
            if (isFinishing()) {
                return;
            }
            try
            {
                // sigue means the request is still waiting. No reply (a failed request) or any
                // unrecognised body is logged and polling continues.
                if (respuesta == null || respuesta.equals("sigue")) {

                    //Esperando servicio

                    Log.e("RESPUESTA ESTATUS", respuesta + "");
                }
                else if(respuesta.equals("abordo")){

                    // Unlocks and wakes the phone so Abordo appears over the lock screen; kl is
                    // kept so onDestroy can pass it to Despertador.devolver.
                    KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                    kl = km.newKeyguardLock("MainConTaxiLock");
                    kl.disableKeyguard();
                    wakeLock.acquire();

                    MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                    mp1.start();
                    // The player is freed when playback completes, which happens after this screen
                    // has already finished.
                    mp1.setOnCompletionListener(MediaPlayer::release);

                    // Stops further ticks. Tasks already sent meet isFinishing once finish below
                    // has run.
                    handler.removeCallbacks(runnable);

                    Bundle b = new Bundle();
                    b.putString("solicitud", solicitud);
                    b.putString("taxistaid", taxistaid);
                    Intent act = new Intent(context, Abordo.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();
                }
                else if(respuesta.equals("cancelado")){

                    // Same steps as abordo, with Cancelado as the target.
                    KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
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
                    Intent act = new Intent(context, Cancelado.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();
                }
                else {

                    // Any other body, including an empty one, is only logged, and polling
                    // continues.
                    Log.e("RESPUESTA ESTATUS", respuesta);

                }

            } catch (Exception e) {

                Log.d("Servicio", e.getMessage() + "");
            }
        }
    }

    /**
     * Runs once from onCreate with a form POST of solicitud to getUbicacionesC.php, and the
     * lat_lon body is stored in respuesta2.
     */
    private class getUbicaciones extends AsyncTask<String, Void, String> {

        private Activity activity;

        public getUbicaciones (Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(final String... args) {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {

                // Create a new HttpClient and Post Header

                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getUbicacionesC.php");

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
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                String content  = sb.toString();
                in.close();
                respuesta2 = content;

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

            try
            {
                Log.e("RESPUESTA", respuesta2);

                // Uses the same lat_lon format as the taxi reply. A missing or malformed body
                // throws and is logged, and the camera is not moved.
                String [] separated = respuesta2.split("_");

                latCliente = Double.parseDouble(separated[0]);
                lonCliente = Double.parseDouble(separated[1]);

                setUpMap();

            } catch (Exception ex) {

                Log.e("Carga de datos", "Error:" + ex.getMessage());
            }
        }
    }
}
