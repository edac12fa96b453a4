package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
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

public class VerMapa2  extends  FragmentActivity implements GooglePlayServicesClient.ConnectionCallbacks,
        LocationListener,
        GooglePlayServicesClient.OnConnectionFailedListener, GoogleMap.OnCameraChangeListener,
        View.OnClickListener{


    // Global constants
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(30000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


    Context context;


    /* Estas son las variables que controlan la conexion con el servidor de taxi*/


    String solicitud;
    String taxistaid;
    Button btnRegresar;


    private Handler handler = new Handler();
    PowerManager pm;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock kl;



    private GoogleMap mMap; // Might be null if Google Play services APK is not available.
    private LocationClient myLocationClient;

    /**************************************/

    String respuesta2;

    double latTaxista, lonTaxista;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ver_mapa2);
        context=this;

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
        // ON_AFTER_RELEASE keeps it lit briefly after release. It is acquired only in getImporte.
        wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE), "MainABordo");

        getMapReference();


        Bundle b = this.getIntent().getExtras();
        // Both extras are required. They are passed unchanged to Abordo or Importe.
        taxistaid= b.getString("taxistaid");
        solicitud= b.getString("solicitud");


        btnRegresar=(Button)  findViewById(R.id.btnRegresar);
        btnRegresar.setOnClickListener(this);

        // The first run happens immediately on the main thread. Each run then schedules the next.
        runnable.run();


    }


    /* Establecemos una referencia al mapa simpre y cuando este no sea NULL */
    private void getMapReference() {

        if (mMap == null) {
            // getMap() can return null when Google Play services is unavailable. The lookup is
            // retried on each onResume.
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
        }

        if (mMap != null) {
        }
    }

    /*
	 * Create a new location client, using the enclosing class to handle callbacks.
	 */
    @Override
    protected void onResume() {
        super.onResume();

        getMapReference();


        wakeUpLocationClient();

        // Connects on every resume. The location request is made in onConnected once the
        // connection succeeds.
        myLocationClient.connect();

    }

    @Override
    protected void onPause() {
        // The location updates stop while the screen is hidden; onResume connects again.
        myLocationClient.disconnect();
        super.onPause();
    }

    /*
     * Called by Location Services when the request to connect the client
     * finishes successfully. At this point, you can request the current
     * location or start periodic updates
     */
    @Override
    public void onConnected(Bundle dataBundle) {

        // Asks for high-accuracy fixes every 30 seconds. Each fix arrives in onLocationChanged.
        myLocationClient.requestLocationUpdates(REQUEST, this);

    }

    /*
     * Called by Location Services if the connection to the location client
     * drops because of an error.
     */
    @Override
    public void onDisconnected() {

    }

    /*
	 * Called by Location Services if the attempt to location services fails.
	 */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }




	/*
	 * This routine creates the mLocationClient variable only
	 * if it doesn't exist.
	 */
    private void wakeUpLocationClient() {

        if (myLocationClient == null) {
            // Created once and reused on later resumes. Only connect() is repeated.
            myLocationClient = new LocationClient(this.getApplicationContext(), this, this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }



    /*
	 * Called when the camera view of the map changes.
	 */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    @Override
    protected void onDestroy() {
        // Leaving, rotating or finishing: polling stops, and the phone's locks are given back.
        handler.removeCallbacks(runnable);
        Despertador.devolver(wakeLock, kl);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Stops polling, returns to Abordo with the same solicitud and taxistaid, then closes this
        // screen.
        if (v.getId() ==  R.id.btnRegresar){
            handler.removeCallbacks(runnable);
            Bundle b = new Bundle();
            b.putString("solicitud",solicitud);
            b.putString("taxistaid",taxistaid);
            Intent act = new Intent(context,Abordo.class);
            act.putExtras(b);
            startActivity(act);
            finish();

        }
    }


    //Ejecutamos el Worker

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            //Creamos e instanciamos nuestro Worker
            new getGeoTaxista(VerMapa2.this).execute();
            new getImporte(VerMapa2.this).execute();
            // Reposts itself every 10000 ms, so both requests repeat every 10 seconds. The loop
            // ends through handler.removeCallbacks(runnable) in getImporte, once the amount is
            // no longer "0.00", in btnRegresar and in onDestroy.
            handler.postDelayed(this, 10000);//se ejecutara cada 10 segundos
        }
    };




    //Definimos nuestro Worker como un AsyncTask
    private class getImporte extends AsyncTask<String, Void, String> {

        private Activity activity;
        // Each poll keeps its own reply, so a failed one is not read as an earlier reply.
        String respuesta;
        public getImporte(Activity activity) {
            this.activity = activity;
            // Sets the shared context field to the activity passed in, which here is always
            // VerMapa2.this.
            context = this.activity;
        }

        //Antes de comenzar en el hilo determinado

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        //Durante

        @Override
        protected String doInBackground(String... args) {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            try{
                // The base URL comes from the urlWS string resource. The PHP script name is
                // appended directly.
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getImporte.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("solicitud", solicitud));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);

                InputStream is = response.getEntity().getContent();
                StringBuffer buff = new StringBuffer();
                int chr;
                // Each byte becomes one char, so only single-byte (ASCII) replies such as numbers
                // come through intact.
                while ((chr = is.read()) != -1) {
                    buff.append((char) chr);
                }
                String text = buff.toString();
                is.close();
                respuesta = text;

                return "Exito";

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            // "Exito" is returned on failure too. onPostExecute ignores the result and reads
            // respuesta, which stays null when the request fails.
            return "Exito";
        }




        @Override
        protected void onPostExecute(String result) {
            //Despues de la tarea, ya sea OK o NO
            if (isFinishing()) {
                return;
            }
            try {
                // A reply of exactly "0.00", or none after a failed request, means keep polling.
                // Any other text, including an error page, leaves this screen for Importe.
                if (respuesta == null || respuesta.equals("0.00") ) {
                    Log.e("RESPUESTA ESTATUS",respuesta + "");
                } else {

                    // The keyguard is disabled and the screen wake lock taken before Importe
                    // starts, so the amount screen is shown over the lock screen with the display
                    // on.
                    kl = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE))
                            .newKeyguardLock("MainABordoLock");
                    kl.disableKeyguard();
                    wakeLock.acquire();
                    // Polling stops before finish(), so no further requests are posted once
                    // Importe is shown.
                    handler.removeCallbacks(runnable);

                    Bundle b = new Bundle();
                    b.putString("solicitud",solicitud);
                    b.putString("taxistaid",taxistaid);
                    Intent act = new Intent(context,Importe.class);
                    act.putExtras(b);
                    startActivity(act);
                    finish();

                }



            }
            catch (Exception e) {
                Log.d("Servicio", e.getMessage() + "");
            }




        }
    }



    //Definimos nuestro Worker como un AsyncTask
    private class getGeoTaxista extends AsyncTask<String, Void, String> {

        private Activity activity;
        public getGeoTaxista(Activity activity) {
            this.activity = activity;
            context = this.activity;
        }

        //Antes de comenzar en el hilo determinado

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }

        //Durante

        @Override
        protected String doInBackground(String... args) {

            DefaultHttpClient httpClient = new DefaultHttpClient();
            try{
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getUbicacionesT.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                nameValuePairs.add(new BasicNameValuePair("solicitud", solicitud));

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);

                InputStream is = response.getEntity().getContent();
                StringBuffer buff = new StringBuffer();
                int chr;
                while ((chr = is.read()) != -1) {
                    buff.append((char) chr);
                }
                String text = buff.toString();
                is.close();
                respuesta2 = text;

                return "Exito";

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            return "Exito";
        }




        @Override
        protected void onPostExecute(String result) {

            try {
                //Despues de la tarea, ya sea OK o NO

                Log.e("RESPUESTA",respuesta2);

                // La respuesta llega como "latitud_longitud"
                String [] separated = respuesta2.split("_");

                latTaxista = Double.parseDouble(separated[0]);
                lonTaxista = Double.parseDouble(separated[1]);

                // Clearing first keeps a single taxi pin on the map.
                mMap.clear();
                MarkerOptions markerT = new MarkerOptions().position(
                        new LatLng(latTaxista, lonTaxista));


                markerT.icon(BitmapDescriptorFactory.fromResource( R.drawable.pinservicio ));
                mMap.addMarker(markerT);

                // The camera jumps to the taxi at zoom 15 on every poll, replacing any pan or zoom
                // done by the user.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom( new LatLng( latTaxista, lonTaxista ) , 15.0f) );

            }
            catch (Exception e) {
                Log.e("Carga de datos", "Error:" + e.getMessage());
            }




        }
    }

    // Metodo que valida si cuenta con acceso a internet
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
