/*
 * Keeps the ride screen asking the server for the fare, and moves to the fare screen once one is
 * set. A Handler reposts one Runnable every 10 seconds. Each run starts a fresh AsyncTask that
 * POSTs the request id and stores the raw reply. Back on the main thread, the task either leaves
 * polling running or stops it, wakes the phone, plays a sound and opens Importe. Both buttons and
 * a fare arrival remove the pending poll before leaving, and onDestroy hands the wake lock and any
 * keyguard lock to Despertador.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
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

/**
 * The ride in progress. Polls getImporte.php every 10 seconds and opens Importe once a fare other
 * than "0.00" arrives. The starting intent carries solicitud and taxistaid.
 */
public class Abordo extends ActionBarActivity implements View.OnClickListener {

    Button btnMapa, btnDetalles;
    /**
     * Both come from the starting intent and are passed on unchanged to whichever screen comes
     * next.
     */
    String solicitud, taxistaid;
    Context context;
    PowerManager pm;
    /**
     * Created in onCreate but acquired only when a fare arrives.
     */
    PowerManager.WakeLock wakeLock;
    /**
     * Stays null until a fare arrives; Despertador.devolver re-enables the keyguard only when this
     * is set.
     */
    KeyguardManager.KeyguardLock kl;

    /**
     * Created at field initialisation on the main thread, so the runnable and its reposts run on
     * the main looper.
     */
    private Handler handler = new Handler();

    // Polls the fare every 10 seconds
    private Runnable runnable = new Runnable() {
        public void run() {
            // A new task starts on every tick without waiting for the previous one, so two
            // requests can overlap on a slow network.
            new getImporte(Abordo.this).execute();
            // The runnable reposts itself, so the loop ends only through
            // handler.removeCallbacks(runnable).
            handler.postDelayed(this, 10000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_abordo);
        context = this;

        // The starting intent must carry extras; getExtras() returns null when it has none, and
        // the next line would then throw.
        Bundle b = getIntent().getExtras();
        taxistaid = b.getString("taxistaid");
        solicitud = b.getString("solicitud");

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time, and ON_AFTER_RELEASE keeps it
        // lit briefly after release.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MainABordo");

        btnMapa = (Button) findViewById(R.id.btnMapa);
        btnMapa.setOnClickListener(this);
        btnDetalles = (Button) findViewById(R.id.btnDetalles);
        btnDetalles.setOnClickListener(this);

        // Calling run() directly makes the first poll happen at once instead of 10 seconds later.
        runnable.run();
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
        // Stops future polls. A request already in flight is turned away by the isFinishing()
        // check in onPostExecute.
        handler.removeCallbacks(runnable);
        Bundle b = new Bundle();
        b.putString("solicitud", solicitud);
        b.putString("taxistaid", taxistaid);
        // The map button opens VerMapa2; any other view using this listener opens VerDocumentos2.
        Intent act = new Intent(context, v.getId() == R.id.btnMapa ? VerMapa2.class : VerDocumentos2.class);
        act.putExtras(b);
        startActivity(act);
        finish();
    }

    private class getImporte extends AsyncTask<String, Void, String> {
        private Activity activity;
        // Each poll keeps its own reply; a failed one leaves it null.
        String respuesta;

        public getImporte(Activity activity) {
            this.activity = activity;
            // Points the activity's shared context field at the same activity; the Intent built on
            // arrival uses it.
            context = activity;
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // The base URL comes from the urlWS string resource, with the script name
                // appended.
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getImporte.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud", solicitud));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                StringBuffer sb = new StringBuffer();
                int chr;
                // Each byte becomes one char, so the reply is compared as single-byte text.
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                in.close();
                respuesta = sb.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // Runs whether the call worked or threw, so each poll's client is shut down.
                httpClient.getConnectionManager().shutdown();
            }
            // The result is the same on success and failure; onPostExecute tells them apart only
            // by respuesta.
            return "Exito";
        }

        @Override
        protected void onPostExecute(String result) {
            // A request that ends after this screen left opens nothing.
            if (isFinishing()) {
                return;
            }
            try {
                // "0.00", or no reply, means no fare yet; polling goes on.
                if (respuesta == null || respuesta.equals("0.00")) {
                    Log.e("RESPUESTA ESTATUS", respuesta + "");
                } else {
                    // The keyguard is disabled and the screen woken so that Importe shows even
                    // over a locked phone.
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    kl = km.newKeyguardLock("MainABordoLock");
                    kl.disableKeyguard();
                    wakeLock.acquire();

                    MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                    mp1.start();
                    mp1.setOnCompletionListener(MediaPlayer::release);

                    // Polling stops before the new screen opens; otherwise an already posted tick
                    // would keep requesting after this screen finishes.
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
                // Failures here are only logged, and polling carries on with the next tick.
                Log.d("Servicio", e.getMessage() + "");
            }
        }
    }
}
