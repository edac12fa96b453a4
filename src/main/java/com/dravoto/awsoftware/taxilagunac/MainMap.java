/*
 * Runs the rider's order screen. On start it asks the server for the rider's last service and
 * either hands off to the screen for that service's estatus or shows a map with a pickup pin and a
 * circle whose radius comes from server settings. A Handler-driven runnable starts getTaxis every
 * 30 seconds; getTaxis redraws the map with taxi markers and counts free taxis inside the circle
 * into disponibles, and the order button goes ahead only when that count is above zero. The pickup
 * point (latitud, longitud) starts at the first network location fix and moves with map taps, and
 * each move refreshes the taxis and the reverse-geocoded address fields. The VIP checkbox and the
 * seek bar set the service type (vip, radio), and PedirTaxi posts the order with all of this
 * shared state, then picks the next screen from the server's reply.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own listener for map taps, the my-location button and dot, view clicks, the VIP
 * checkbox and the seek bar, so every callback below reads and writes the same fields; these
 * callbacks and the AsyncTask pre and post steps run on the main thread.
 */
public class MainMap extends FragmentActivity implements GoogleMap.OnMapClickListener, View.OnClickListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleMap.OnMyLocationChangeListener,
        CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Created with the activity on the main thread, so runnable and every tick it posts run there;
     * this same instance removes pending ticks in onPause, onBackPressed and PedirTaxi.
     */
    private Handler handler = new Handler();
    Session session;
    private GoogleMap mMap;
    private ProgressDialog pdia;
    Button btnPedir;
    Button btnRefencia;
    TextView lblRastreando;
    ImageButton btnSalir;
    EditText txtDireccion;
    EditText txtNumero;
    CheckBox ckVip;
    TextView txtColonia;
    TextView txtDisponibles;
    ImageButton btnPerfil;
    ProgressBar loading;
    /**
     * latitud and longitud hold the pickup point: set from the first location fix, replaced by map
     * taps, and used for the pin, the circle centre, the distance test and the order request.
     */
    double latitud;
    double longitud;
    /**
     * Last position of the map's my-location dot, written by onMyLocationChange.
     */
    double mlatitud;
    double mlongitud;
    /**
     * Origin type sent with the order: 0 until a geocoder match is read, then 2 when the admin
     * area is Durango and 1 for any other area.
     */
    int tipoorigen = 0;
    String telefono;
    String referencia;
    Context context;
    /**
     * Latest polling task started by runnable; PedirTaxi reaches it through this field.
     */
    getTaxis gettaxi;
    /**
     * Raw body of the last order reply, or null after a network failure; PedirTaxi writes it in
     * the background step and reads it in the post step.
     */
    String respuesta;
    /**
     * Radii in kilometres from getSettings.php (km and kmvip). radio is the one in force: radioApp
     * for regular service, radioVip for VIP. If settings never arrive it stays 0.0, which draws a
     * zero circle and counts no taxi, because 0 is never greater than a distance.
     */
    double radioApp;
    double radioVip;
    double radio = 0.0;
    SeekBar seekBarTipo;
    /**
     * Service type sent to monitor.php and getStackGeo.php: 0 for regular, 2 for the middle seek
     * bar stop, 1 for VIP.
     */
    int vip;
    /**
     * Free taxis inside radio from the last finished getTaxis; the order button needs it above
     * zero.
     */
    int disponibles;
    /**
     * Becomes false once the rider leaves for card registration from a VIP prompt; onResume then
     * switches to VIP if the session now holds a card.
     */
    boolean nuevo = true;
    HashMap<String, String> user;
    /**
     * Card flag from the session, where "0" means no card and blocks VIP. It is read again in
     * onResume and after each poll, so a card registered on another screen takes effect.
     */
    String conTarjeta;

    /**
     * Wires the views, then either warns about location or network or asks
     * getLastServiceTelefono.php for the rider's last service. Estatus "0", "1" and "7" hand off
     * to Asignado, ConTaxi or Abordo and finish this screen. Any other estatus, or no reply, loads
     * the settings, builds the map and starts polling. Any exception in the lookup is only logged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_map);
        // Permite el acceso a un servicio web de manera sincrona.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // This method calls the network on the UI thread. Permitting everything lets those
            // calls run instead of throwing NetworkOnMainThreadException.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        context = this;
        session = new Session(getApplicationContext());
        user = session.getUserDetails();
        telefono = user.get(Session.KEY_TELEFONO);
        conTarjeta = user.get(Session.KEY_TARJETA);
        // The intent extra replaces the session phone read two lines above, so every later request
        // uses the number the caller passed.
        telefono = this.getIntent().getExtras().getString("telefono");
        referencia = "";
        btnPedir = (Button) findViewById(R.id.btnPedir);
        btnRefencia = (Button) findViewById(R.id.btnRefencia);
        btnSalir = (ImageButton) findViewById(R.id.btnSalir);
        btnSalir.setOnClickListener(this);
        btnPerfil = (ImageButton) findViewById(R.id.btnPerfil);
        btnPerfil.setOnClickListener(this);
        ckVip = (CheckBox) findViewById(R.id.ckVip);
        ckVip.setOnCheckedChangeListener(this);
        txtDireccion = (EditText) findViewById(R.id.txtDireccion);
        txtNumero = (EditText) findViewById(R.id.txtNumero);
        txtDisponibles = (TextView) findViewById(R.id.txtDisponibles);
        txtColonia = (TextView) findViewById(R.id.txtColonia);
        loading = (ProgressBar) findViewById(R.id.loading);
        seekBarTipo = (SeekBar) findViewById(R.id.seekBarTipo);
        lblRastreando = (TextView) findViewById(R.id.lblRastreando);

        // Progress 0 is the regular stop; the taxilaguna thumb and vip 0 match it before any
        // change event fires.
        seekBarTipo.setProgress(0);
        seekBarTipo.setOnSeekBarChangeListener(this);
        Drawable thumb = getResources().getDrawable(R.drawable.taxilaguna);
        seekBarTipo.setThumb(thumb);
        vip = 0;

        loading.setVisibility(View.INVISIBLE);
        // Either failure only shows an alert and skips the server lookup, so radioApp and radioVip
        // stay 0.0; onResume, which follows onCreate, still builds the map and starts polling.
        if (!onGPS()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Localización no activa");
            alertDialog.setMessage("Hemos detectado que los datos de localización no están activados. Para que poder utilizar la aplicación es necesario que se activen.");
            // The only button opens the system location settings; the rider must come back to go
            // on.
            alertDialog.setNegativeButton("Ir a Config.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);
                }
            });

            alertDialog.show();
        } else if (!isOnline()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Sin conexión a Internet");
            alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
            alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.show();
        } else {
            try {
                JSONParser jParser = new JSONParser();
                // registrando peticion json
                JSONArray json = jParser.GetJSONfromUrl(this.getResources().getString(R.string.urlWS) + "getLastServiceTelefono.php?telefono=" + telefono);
                Log.e("URL->", this.getResources().getString(R.string.urlWS) + "getLastServiceTelefono.php?telefono=" + telefono);

                // No reply means no pending service. The map and polling start, with the km and
                // kmvip radii as for any other estatus below when getSettings answers.
                if (json == null) {
                    // pedir mapa y monitor
                    JSONArray settings = jParser.GetJSONfromUrl(this.getResources().getString(R.string.urlWS) + "getSettings.php");
                    if (settings != null) {
                        // Only the first settings object is read. For example, km 3 and kmvip 5
                        // give a 3 km circle until VIP is chosen.
                        radioApp = settings.getJSONObject(0).getDouble("km");
                        radioVip = settings.getJSONObject(0).getDouble("kmvip");
                        radio = radioApp;
                    }
                    setUpMapIfNeeded();
                    runnable.run();
                } else {
                    // Only the first element of the reply array is read, and its estatus string
                    // picks the next screen.
                    JSONObject item = json.getJSONObject(0);
                    if (item.getString("estatus").equals("0")) {
                        // ir a pantalla asignado
                        Bundle b2 = new Bundle();
                        b2.putString("servicioid", item.getString("servicioid"));
                        Intent act = new Intent(context, Asignado.class);
                        act.putExtras(b2);
                        startActivity(act);
                        // finish takes this screen off the back stack, so going back from the
                        // handed-off screen does not return to the order map.
                        finish();
                    } else {
                        if (item.getString("estatus").equals("1")) {
                            // ir a pantalla con taxi
                            Bundle b2 = new Bundle();
                            b2.putString("taxistaid", item.getString("taxistaid"));
                            b2.putString("solicitud", item.getString("servicioid"));
                            Intent act = new Intent(context, ConTaxi.class);
                            act.putExtras(b2);
                            startActivity(act);
                            finish();
                        } else {
                            if (item.getString("estatus").equals("7")) {
                                // ir a pantalla a bordo
                                Bundle b2 = new Bundle();
                                b2.putString("taxistaid", item.getString("taxistaid"));
                                b2.putString("solicitud", item.getString("servicioid"));
                                Intent act = new Intent(context, Abordo.class);
                                act.putExtras(b2);
                                startActivity(act);
                                finish();
                            } else {
                                // Same settings load as the no-reply branch, but here the map
                                // setup and the first poll depend on getSettings answering.
                                JSONParser jParser2 = new JSONParser();
                                JSONArray json2 = jParser2.GetJSONfromUrl(this.getResources().getString(R.string.urlWS) + "getSettings.php");
                                if (json2 != null) {
                                    JSONObject item2 = json2.getJSONObject(0);
                                    radioApp = item2.getDouble("km");
                                    radioVip = item2.getDouble("kmvip");
                                    radio = radioApp;
                                    setUpMapIfNeeded();
                                    runnable.run();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR->", e.toString());
            }
        }


        // Leaves the VIP box unchecked at start. The checked-change listener is already attached,
        // so this fires it only if the layout had the box checked.
        ckVip.setChecked(false);

        btnPedir.setOnClickListener(this);
        btnRefencia.setOnClickListener(this);
    }

    /**
     * Each tick starts a new getTaxis, because an AsyncTask can run only once, and then reposts
     * itself 30000 ms (30 s) later. Calling run directly starts a tick at once with its own 30 s
     * chain. removeCallbacks(runnable) drops the pending tick and ends the chain.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            gettaxi = new getTaxis(MainMap.this);
            gettaxi.execute();
            handler.postDelayed(this, 30000);

        }
    };

    /**
     * Restarts the polling that onPause stopped and builds the map if it is not there yet. The
     * card flag is read again because the rider can come back from RegistroTarjeta. With a card
     * and nuevo false, VIP is switched on and the map is redrawn around the current pickup point
     * with radioVip.
     */
    protected void onResume() {
        super.onResume();
        runnable.run();
        setUpMapIfNeeded();
        session = new Session(getApplicationContext());
        user = session.getUserDetails();
        conTarjeta = user.get(Session.KEY_TARJETA);
        // Without a card the seek bar returns to the regular stop. If the bar was on another stop,
        // onProgressChanged then sets vip 0 and polls again.
        if (conTarjeta.equals("0")) {
            seekBarTipo.setProgress(0);
        } else {
            if (nuevo == false) {
                // When the box was unchecked, this fires onCheckedChanged, whose card branch makes
                // the same VIP switch as the lines below.
                ckVip.setChecked(true);
                vip = 1;
                radio = radioVip;
                mMap.clear();
                mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinsolicitud)));
                mMap.addCircle(new CircleOptions()
                        .center(new LatLng(latitud, longitud)).radius(radio * 1000)
                        .strokeColor(Color.argb(255, 235, 194, 0))
                        .fillColor(Color.argb(40, 235, 194, 0)));
                new getTaxis(MainMap.this).execute();
                new getDireccion(MainMap.this).execute();
            }
        }
    }

    /**
     * Stops the polling chain so no tick fires for a closed screen.
     */
    public void onBackPressed() {
        super.onBackPressed();
        handler.removeCallbacks(runnable);
        finish();
    }

    /**
     * Drops the pending tick; onResume restarts polling.
     */
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }


    /**
     * getMap can return null while the map is not ready. mMap then stays null and a later call
     * tries again.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Turns on the my-location layer, starts the first network fix, and registers this activity
     * for map taps and my-location events.
     */
    private void setUpMap() {

        mMap.setMyLocationEnabled(true);
        configGPS();

        mMap.setOnMapClickListener(this);
        mMap.setOnMyLocationChangeListener(this);
        mMap.setOnMyLocationButtonClickListener(this);
    }

    /**
     * The progress dialog stays up until MyLocationListener gets a fix and dismisses it. With the
     * network provider off, the screen closes through onBackPressed.
     */
    private void configGPS() {
        pdia = new ProgressDialog(context);
        pdia.setMessage("Estamos calculando su ubicación, espera un momento...");
        pdia.show();

        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationListener mLocationListener = new MyLocationListener();
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 922337203L, 100000000, mLocationListener);
        else {
            Toast.makeText(this, "Ups, No existe un proveedor de localización activo, verifique la configuración de su equipo. ", Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    /**
     * A tap moves the pickup point only when location and network are both on. The pin and circle
     * are then redrawn at the tap, and taxis and the address are fetched again for the new point.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        if (!onGPS()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Localización no activa");
            alertDialog.setMessage("Hemos detectado que los datos de localización no están activados. Para que poder utilizar la aplicación es necesario que se activen.");
            alertDialog.setNegativeButton("Ir a Config.", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);
                }
            });

            alertDialog.show();
        } else if (!isOnline()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Sin conexión a Internet");
            alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
            alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alertDialog.show();
        } else {
            latitud = latLng.latitude;
            longitud = latLng.longitude;
            // clear also removes the taxi markers; they come back when the getTaxis started below
            // finishes.
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinsolicitud)));
            mMap.addCircle(new CircleOptions()
                    .center(new LatLng(latitud, longitud)).radius(radio * 1000)
                    .strokeColor(Color.argb(255, 235, 194, 0))
                    .fillColor(Color.argb(40, 235, 194, 0)));
            new getTaxis(MainMap.this).execute();
            new getDireccion(MainMap.this).execute();
        }
    }

    /*CLICK'S*/
    public void onClick(View v) {
        // disponibles comes from the last finished poll, so the order is offered only if that poll
        // found a free taxi inside radio.
        if (v.getId() == R.id.btnPedir) {
            // Dialogo de información
            if (disponibles > 0) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Confirmar solicitud");
                // The summary uses the editable fields as they stand, so manual corrections show
                // here and are sent with the order.
                alertDialog.setMessage("Se solicitara un taxi a: \n\r" + txtDireccion.getText().toString().toUpperCase() + " "
                        + txtNumero.getText().toString().toUpperCase() + " \n\r"
                        + txtColonia.getText().toString().toUpperCase() + ".\n\r¿Desea continuar?");
                alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Location and network are checked again at confirm time, since either can
                        // be turned off after the map loaded.
                        if (!onGPS()) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setTitle("Localización no activa");
                            alertDialog.setMessage("Hemos detectado que los datos de localización no están activados. Para que poder utilizar la aplicación es necesario que se activen.");
                            alertDialog.setNegativeButton("Ir a Config.", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent gpsOptionsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(gpsOptionsIntent);
                                }
                            });

                            alertDialog.show();
                        } else if (!isOnline()) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                            alertDialog.setTitle("Sin conexión a Internet");
                            alertDialog.setMessage("Comprueba que tengas conexión a Internet.");
                            alertDialog.setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            alertDialog.show();
                        } else {
                            // The request runs in the background, so the screen stays responsive
                            // until the server replies.
                            new PedirTaxi(MainMap.this).execute();

                        }
                    }
                });
                alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                alertDialog.show();
            } else {
                Toast.makeText(context, "No hay taxis disponibles dentro del rango establecido", Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.btnSalir) {
            // Borra la sesión
            session.logoutUser();

            // Usuario a la vista de login
            Intent act = new Intent(context, Login.class);
            startActivity(act);

            // Cerramos la actividad actual
            finish();
        } else if (v.getId() == R.id.btnPerfil) {
            // Usuario a la vista de perfil
            Intent act = new Intent(context, Profile.class);
            startActivity(act);
        } else { //btnRefencia
            // Dialogo de información
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("REFERENCIA");
            alertDialog.setMessage("Agregar referencia al domicilio:");

            // Cancelar keeps the stored reference; an empty Aceptar stores an empty string, which
            // is what PedirTaxi then sends.
            final EditText input = new EditText(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            input.setText(referencia);
            alertDialog.setView(input);

            alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // El campo ya muestra la referencia anterior, se reemplaza con lo editado
                    referencia = input.getText().toString();
                    dialog.cancel();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Returning true consumes the tap, so the map does not make its own move to the dot. ActualGPS
     * asks for a new fix instead, which moves the camera, resets the pickup point there and
     * reloads taxis and the address.
     */
    public boolean onMyLocationButtonClick() {
        ActualGPS();
        return true;
    }

    /**
     * Only stores the dot's position; this callback does not change the pickup point.
     */
    public void onMyLocationChange(Location location) {
        mlatitud = location.getLatitude();
        mlongitud = location.getLongitude();
    }

    /**
     * Checking the box with no card shows a prompt and leaves vip and radio unchanged. No unchecks
     * the box, which calls this method again with false; Si opens RegistroTarjeta and sets nuevo
     * false so onResume can finish the switch. Checking with a card sets vip 1 and radioVip, and
     * unchecking sets vip 0 and radioApp; both redraw around the pickup point and fetch taxis and
     * the address again.
     */
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {

        if (isChecked) {
            if (conTarjeta.equals("0")) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Servicio Vip");
                alertDialog.setMessage("Para esta opción requiere que tener registrada una tarjeta bancaria. ¿Desea registrar tarjeta?");
                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ckVip.setChecked(false);
                    }
                });

                alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent act = new Intent(context, RegistroTarjeta.class);
                        startActivity(act);
                        nuevo = false;
                    }
                });

                alertDialog.show();
            } else {
                vip = 1;
                radio = radioVip;
                mMap.clear();
                mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinsolicitud)));
                // radio is in kilometres and the circle radius is in metres, so a kmvip of 5 draws
                // a 5000 m circle.
                mMap.addCircle(new CircleOptions()
                        .center(new LatLng(latitud, longitud)).radius(radio * 1000)
                        .strokeColor(Color.argb(255, 235, 194, 0))
                        .fillColor(Color.argb(40, 235, 194, 0)));
                new getTaxis(MainMap.this).execute();
                new getDireccion(MainMap.this).execute();
            }
        } else {
            vip = 0;
            radio = radioApp;
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinsolicitud)));
            mMap.addCircle(new CircleOptions()
                    .center(new LatLng(latitud, longitud)).radius(radio * 1000)
                    .strokeColor(Color.argb(255, 235, 194, 0))
                    .fillColor(Color.argb(40, 235, 194, 0)));
            new getTaxis(MainMap.this).execute();
            new getDireccion(MainMap.this).execute();
        }
    }

    /**
     * Stops 0, 1 and 2 give vip 0, 2 and 1, and each change fetches taxis again. Only the VIP stop
     * checks the card, and no stop changes radio, so the circle keeps its size.
     */
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        switch (progress) {
            case 0:
                Drawable thumb = getResources().getDrawable(R.drawable.taxilaguna);
                seekBar.setThumb(thumb);
                vip = 0;
                new getTaxis(MainMap.this).execute();
                break;
            case 1:
                Drawable thumb2 = getResources().getDrawable(R.drawable.taxiseguro);
                seekBar.setThumb(thumb2);
                vip = 2;
                new getTaxis(MainMap.this).execute();
                break;
            case 2:
                Drawable thumb3 = getResources().getDrawable(R.drawable.taxilagunavip);
                seekBar.setThumb(thumb3);
                // Without a card the thumb already shows VIP while vip keeps its old value. No
                // returns the bar to 0, which runs this method again as case 0.
                if (conTarjeta.equals("0")) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                    alertDialog.setTitle("Servicio Vip");
                    alertDialog.setMessage("Para esta opción requiere tener registrada una tarjeta bancaria. ¿Desea registrar tarjeta?");
                    alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            seekBarTipo.setProgress(0);
                        }
                    });

                    alertDialog.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent act = new Intent(context, RegistroTarjeta.class);
                            startActivity(act);
                            nuevo = false;
                        }
                    });

                    alertDialog.show();
                } else {
                    vip = 1;
                    new getTaxis(MainMap.this).execute();
                }
                break;
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Fills the address fields from the first geocoder match for the given point. tipoorigen is 2
     * when the admin area is "Durango" and 1 otherwise. A missing street, number or address line
     * leaves its field empty; with no match the user is asked to write the address.
     */
    public void getDomicilio(LatLng coordenadas) {
        try {
            Geocoder geocoder;
            List<Address> addresses;

            geocoder = new Geocoder(context, Locale.getDefault());

            addresses = geocoder.getFromLocation(coordenadas.latitude, coordenadas.longitude, 1); // 1 indica que solo reciva 1 linea
            // las otras opciones de Address son getCountryName(), getAdminArea(), getPostalCode(),
            // getFeatureName()

            Log.e("Domicilio : ", "" + addresses.get(0).getAdminArea());
            // String.valueOf turns a missing admin area into "null", which fails the comparison
            // and gives tipoorigen 1. An empty address list throws at get(0) and goes to the
            // catch.
            if (String.valueOf(addresses.get(0).getAdminArea()).trim().equals("Durango")) {
                tipoorigen = 2;
            } else {
                tipoorigen = 1;
            }
            String calle = parte(addresses.get(0).getThoroughfare());
            String numero = parte(addresses.get(0).getFeatureName());
            String colonia = parte(addresses.get(0).getAddressLine(1));
            String ciudad = parte(addresses.get(0).getAddressLine(2));
            Log.d("DOMICILIO OBTENIDO: ", calle + " " + numero + " " + colonia + " " + ciudad);
            txtDireccion.setText(calle);
            // The feature name is shown as the number only when it parses as a number: "215" is
            // kept, while a place name blanks the field.
            if (isNumeric(numero)) {
                txtNumero.setText(numero);
            } else {
                txtNumero.setText("");
            }
            txtColonia.setText(colonia + " " + ciudad);
            // Puts the cursor at the end of the number so the rider can type or correct it.
            txtNumero.setFocusable(true);
            txtNumero.setSelection(txtNumero.getText().length());
        } catch (Exception e) {
            Log.d("ERROR DOMICILIO", e.getMessage() + "");
            Toast.makeText(context, "No encontramos el domicilio de este punto, escríbalo por favor.", Toast.LENGTH_LONG).show();
        }
    }

    /** An address part, or "" where the geocoder has none. */
    private static String parte(String texto) {
        return texto == null ? "" : texto;
    }

    /**
     * True when Double.parseDouble accepts the text, so "12", "12.5" and "1e3" pass while "12B"
     * and "" fail. A null argument throws NullPointerException, which this catch does not handle,
     * so callers pass a non-null string.
     */
    public static boolean isNumeric(String str) {
        boolean resultado;

        try {
            double d = Double.parseDouble(str);
            resultado = true;
        } catch (NumberFormatException excepcion) {
            resultado = false;
        }

        return resultado;
    }

    /**
     * Polling task: the background step fetches taxi positions for the current vip, and the post
     * step on the main thread redraws the whole map from them. The constructor also points the
     * outer context at the given activity.
     */
    private class getTaxis extends AsyncTask<String, Void, String> {

        JSONParser jParser;
        JSONArray json;
        private Activity activity;

        public getTaxis(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            lblRastreando.setVisibility(View.VISIBLE);
        }

        /**
         * vip is read when the task runs. For example, vip 2 requests monitor.php?vip=2. Errors
         * are only printed, so json stays null and the post step draws no taxis.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                jParser = new JSONParser();
                // registrando peticion json
                json = jParser.GetJSONfromUrl(MainMap.this.getResources().getString(R.string.urlWS) + "monitor.php?vip=" + vip);
                if (json == null) {
                    Log.e("MONITOR", "Sin taxistas para mostrar.");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return "Exito";
        }

        /**
         * Pin and circle are redrawn first, since clear removes them along with the old taxi
         * markers. Taxis with estatus 2 get green pins and all others red. Any exception here,
         * such as a reply item without lat, closes the screen through finish.
         */
        @Override
        protected void onPostExecute(String success) {
            try {
                mMap.clear();
                mMap.addMarker(new MarkerOptions().position(new LatLng(latitud, longitud))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinsolicitud)));
                mMap.addCircle(new CircleOptions()
                        .center(new LatLng(latitud, longitud)).radius(radio * 1000)
                        .strokeColor(Color.argb(255, 235, 194, 0))
                        .fillColor(Color.argb(40, 235, 194, 0)));


                //pedir markers
                disponibles = 0;
                // A null reply from monitor.php (no taxis to show) draws none. Only estatus 2 taxis
                // inside radio are counted in disponibles, which gates the order button.
                for (int i = 0; json != null && i < json.length(); i++) {
                    JSONObject item = json.getJSONObject(i);
                    MarkerOptions mTaxis = new MarkerOptions().position(new LatLng(item.getDouble("lat"), item.getDouble("lng")));
                    if (item.getInt("estatus") == 2) {
                        mTaxis.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinverde));
                        if (isLibreInRadio(new LatLng(latitud, longitud), new LatLng(item.getDouble("lat"), item.getDouble("lng")), radio)) {
                            disponibles++;
                        }
                    } else {
                        mTaxis.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinrojo));
                    }
                    mMap.addMarker(mTaxis);
                    Log.e("DENTRO", "" + isLibreInRadio(new LatLng(latitud, longitud), new LatLng(item.getDouble("lat"), item.getDouble("lng")), radio));
                    Log.d("I = ", "" + i);
                }
                // Green text for at least one free taxi and red for none; three free taxis show "3
                // Taxis" in green.
                if (disponibles > 0) {
                    txtDisponibles.setTextColor(Color.argb(255, 78, 157, 63));
                } else {
                    txtDisponibles.setTextColor(Color.RED);
                }
                txtDisponibles.setText(disponibles + " Taxis");
                lblRastreando.setVisibility(View.INVISIBLE);
                // The card flag is refreshed on every poll, so the VIP checks see a card
                // registered on another screen by the next poll.
                session = new Session(getApplicationContext());
                user = session.getUserDetails();
                conTarjeta = user.get(Session.KEY_TARJETA);
                Log.e("Tarjeta ->", conTarjeta);
                if (conTarjeta.equals("0")) {

                }
            } catch (Exception ex) {
                ex.getStackTrace();
                finish();
            }
        }

        /**
         * Spherical law of cosines: the central angle in degrees times 60 gives nautical miles,
         * times 1.1515 gives statute miles, and times 1.609344 gives kilometres. Example: two
         * points on one meridian, 0.01 degree of latitude apart, give 0.01 × 60 × 1.1515 ≈ 0.691
         * miles, about 1.11 km.
         */
        private double distance(double lat1, double lon1, double lat2, double lon2) {

            double theta = lon1 - lon2;
            double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
            dist = Math.acos(dist);
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;

            dist = dist * 1.609344;

            Log.e("DISTANCIA", "" + dist);
            return dist;
        }

        private double deg2rad(double deg) {
            return (deg * Math.PI / 180.0);
        }

        private double rad2deg(double rad) {
            return (rad * 180.0 / Math.PI);
        }

        /**
         * True only when the distance is strictly below radio. With radio 1.0, the taxi 1.11 km
         * away in the distance example is not counted, and neither is a taxi exactly on the edge.
         */
        private boolean isLibreInRadio(LatLng pasajero, LatLng taxi, double radio) {
            boolean libre = false;
            Log.e("COMPARACION", radio + " > " + distance(pasajero.latitude, pasajero.longitude, taxi.latitude, taxi.longitude));
            if (radio > distance(pasajero.latitude, pasajero.longitude, taxi.latitude, taxi.longitude)) {
                libre = true;
            }
            return libre;
        }
    }

    /**
     * Sends the order request that the confirmation dialog in onClick starts, with the network
     * call in the background. The map gestures and polling stop while it runs, and come back when
     * the rider stays on this screen.
     */
    private class PedirTaxi extends AsyncTask<String, Void, String> {
        private Activity activity;
        private ProgressDialog pdia;

        public PedirTaxi(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        /**
         * FLAG_NOT_TOUCH_MODAL passes touches outside the progress dialog to the window behind it
         * instead of blocking them; map gestures are switched off separately.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            handler.removeCallbacks(runnable);
            gettaxi.onCancelled();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Enviando solicitud...");
            pdia.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            mMap.getUiSettings().setAllGesturesEnabled(false);
            pdia.show();
        }

        /**
         * Every field is read when the task runs: the pickup point, radio, the three address
         * fields joined by spaces, the reference, tipoorigen and vip. They are sent form-encoded
         * as UTF-8, with numbers turned to text by concatenation, so latitud 24.5 is sent as
         * "24.5".
         */
        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(
                        MainMap.this.getResources().getString(R.string.urlWS) + "getStackGeo.php");
                // Add your data
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("telefono", telefono));
                params.add(new BasicNameValuePair("latitud", latitud + ""));
                params.add(new BasicNameValuePair("longitud", longitud + ""));
                params.add(new BasicNameValuePair("radio", radio + ""));
                params.add(new BasicNameValuePair("domicilio", txtDireccion.getText().toString() + " " + txtNumero.getText().toString() + " " + txtColonia.getText().toString()));
                params.add(new BasicNameValuePair("referencia", referencia));
                params.add(new BasicNameValuePair("tipoorigen", tipoorigen + ""));
                params.add(new BasicNameValuePair("vip", vip + ""));

                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();

                StringBuffer sb = new StringBuffer();

                // Each byte read becomes one char, so the body is taken byte by byte; plain ASCII
                // replies like those parsed in onPostExecute come through unchanged.
                int chr;
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }

                String content = sb.toString();
                in.close();

                //-------- ASIGNAR VALOR DEL RESULTADO
                respuesta = content;
            } catch (Exception ex) {
                // A network failure leaves no reply, and onPostExecute tells the user.
                ex.printStackTrace();
                respuesta = null;
            } finally {
                // Runs on success and on failure, releasing the client's connections.
                httpClient.getConnectionManager().shutdown();
            }

            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            // The dialog is dismissed before parsing, so every branch below, including the catch,
            // leaves it closed.
            pdia.dismiss();
            try {
                Log.e("Respuesta de peticion: ", respuesta);
                // The server replies either "NODISPONIBLES" or "correcto-<servicioid>-<x>", where
                // a third part of "0" means no taxi was assigned. Any other text is only logged
                // and the user stays on this screen. No reply, or a "correcto" reply with fewer
                // than three parts, throws into the catch, which tells the user.
                String[] separated = respuesta.split("-");
                // This one-part reply is tested before any index past 0, so separated[2] is read
                // only for other replies. It opens NoAsignado with solicitud "0".
                if (respuesta.equals("NODISPONIBLES")) {
                    Bundle bolsa = new Bundle();
                    bolsa.putString("solicitud", "0");
                    Intent act = new Intent(context, NoAsignado.class);
                    act.putExtras(bolsa);
                    MainMap.this.startActivity(act);
                    finish();
                } else {
                    // Example: "correcto-57-3" splits into correcto, 57 and 3, so Asignado opens
                    // with servicioid 57 and the current vip. "correcto-57-0" falls to the next
                    // branch and opens NoAsignado with solicitud 57.
                    if (separated[0].equals("correcto") && !separated[2].equals("0")) {
                        handler.removeCallbacks(runnable);
                        Bundle b = new Bundle();
                        b.putString("servicioid", separated[1]);
                        b.putString("vip", vip + "");
                        Intent act = new Intent(context, Asignado.class);
                        act.putExtras(b);
                        startActivity(act);
                        finish();
                    } else {
                        if (separated[0].equals("correcto") && separated[2].equals("0")) {
                            handler.removeCallbacks(runnable);
                            Bundle bolsa = new Bundle();
                            bolsa.putString("solicitud", separated[1]);
                            Intent act = new Intent(context, NoAsignado.class);
                            act.putExtras(bolsa);
                            startActivity(act);
                            finish();
                        } else {
                            // Any other reply keeps the rider on this screen: gestures come back
                            // and polling restarts at once.
                            Log.e("ERROR DE SOLICITUD", respuesta);
                            mMap.getUiSettings().setAllGesturesEnabled(true);
                            runnable.run();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.getStackTrace();
                Toast.makeText(context, "Ocurrió un problema al solicitar el taxi. " + getResources().getString(R.string.sinConexion), Toast.LENGTH_LONG).show();
                mMap.getUiSettings().setAllGesturesEnabled(true);
                runnable.run();
            }
        }
    }

    /**
     * Handles a network location fix requested by configGPS or ActualGPS.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            // One fix is all it asks for, so it lets go of the location service.
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
            // Zoom level 13.5 centres on the fix. The pickup point, pin and circle all move to it,
            // replacing any point chosen by tapping.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(loc.getLatitude(), loc.getLongitude()), 13.5f));
            pdia.dismiss();
            latitud = loc.getLatitude();
            longitud = loc.getLongitude();
            // The map is not cleared here; the getTaxis started below clears it and redraws pin,
            // circle and taxis. getDomicilio then runs on the main thread and fills the address
            // fields directly.
            mMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitud, longitud))
                    .title("Indicaciones")
                    .snippet("Puede seleccionar con precisión el punto donde desea abordar el taxi y modificar el domicilio de ser necesario")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pinsolicitud)));
            mMap.addCircle(new CircleOptions()
                    .center(new LatLng(latitud, longitud)).radius(radio * 1000)
                    .strokeColor(Color.argb(255, 235, 194, 0))
                    .fillColor(Color.argb(40, 235, 194, 0)));
            new getTaxis(MainMap.this).execute();
            getDomicilio(new LatLng(loc.getLatitude(), loc.getLongitude()));
        }

        /**
         * The remaining provider callbacks do nothing.
         */
        @Override
        public void onProviderDisabled(String arg0) {

        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

        }
    }

    /**
     * Same request as configGPS, but with no waiting dialog, and a disabled provider only shows a
     * toast instead of closing the screen.
     */
    private void ActualGPS() {
        LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        LocationListener mLocationListener = new MyLocationListener();
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 922337203L, 100000000, mLocationListener);
        else {
            Toast.makeText(this, "Ups, No existe un proveedor de localización activo, verifique la configuración de su equipo. ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A network that is still connecting counts as online. With no active network,
     * getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Reports only whether the network location provider is enabled; the GPS provider is not
     * consulted. This matches the provider that configGPS and ActualGPS request.
     */
    public boolean onGPS() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }
        return false;
    }

    /**
     * Reverse-geocodes the pickup point off the main thread after taps and type changes, with the
     * spinner shown while it runs. It fills the same fields as getDomicilio and sets tipoorigen by
     * the same rule.
     */
    private class getDireccion extends AsyncTask<String, Void, String> {

        private Activity activity;
        Geocoder geocoder;
        List<Address> addresses;
        String calle;
        String numero;
        String colonia;
        String ciudad;

        public getDireccion(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                geocoder = new Geocoder(activity, Locale.getDefault());
                // latitud and longitud are read when the background step runs, not when the task
                // is created.
                addresses = geocoder.getFromLocation(latitud, longitud, 1); // 1 indica que solo reciva 1 linea
                // las otras opciones de Address son getCountryName(), getAdminArea(), getPostalCode(), getFeatureName()
                Log.e("Domicilio : ", addresses.get(0).getAdminArea() + "");
                if (String.valueOf(addresses.get(0).getAdminArea()).trim().equals("Durango")) {
                    tipoorigen = 2;
                } else {
                    tipoorigen = 1;
                }

                calle = parte(addresses.get(0).getThoroughfare());
                numero = parte(addresses.get(0).getFeatureName());
                colonia = parte(addresses.get(0).getAddressLine(1));
                ciudad = parte(addresses.get(0).getAddressLine(2));
                Log.e("DOMICILIO: ", "" + String.valueOf(addresses.get(0)));
            } catch (Exception ex) {
                // A failure, or no match, leaves calle, numero, colonia and ciudad null, so
                // onPostExecute throws into its catch, which asks for the address.
                ex.printStackTrace();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            // The spinner is hidden before the fields are filled, so it also goes away when the
            // lookup failed.
            loading.setVisibility(View.INVISIBLE);
            try {
                txtDireccion.setText(calle.toString());
                // As in getDomicilio, a feature name that does not parse as a number blanks the
                // number field.
                if (isNumeric(numero.toString())) {
                    txtNumero.setText(numero.toString());
                } else {
                    txtNumero.setText("");
                }
                txtColonia.setText(colonia.toString() + " " + ciudad.toString());
                txtNumero.setFocusable(true);
                txtNumero.setSelection(txtNumero.getText().length());
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(context, "No encontramos el domicilio de este punto, escríbalo por favor.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
