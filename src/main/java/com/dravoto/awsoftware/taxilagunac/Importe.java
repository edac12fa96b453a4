/*
 * After a trip, this screen loads the fare for a request from a web service, asks the rider
 * whether the driver charged that amount, and posts the yes or no answer together with a star
 * rating. onCreate reads the request id from the launching intent and starts getImporte at once;
 * the two buttons start si or no. The three tasks share the outer fields solicitud, respuesta,
 * rating and context. A successful send opens Login and finishes this screen. Failures keep the
 * rider here, with a retry dialog when the fare could not be loaded.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Importe extends ActionBarActivity implements View.OnClickListener {

    TextView txtImporte;
    Button btnSi,btnNo;
    /**
     * Reassigned by every task constructor to the activity passed in, which is always this
     * activity; dialogs and toasts use it.
     */
    Context context;
    /**
     * Both come from intent extras; solicitud is posted as the "solicitud" form field in every
     * request made here.
     */
    String solicitud, taxistaid;
    /**
     * Raw body of the getImporte.php response, written on the background thread and shown in
     * onPostExecute; null until the first successful load.
     */
    String respuesta;
    RatingBar rating;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_importe);

        context = this;

        txtImporte = (TextView) findViewById(R.id.txtImporte);

        // The launching intent must carry extras: getExtras returns null otherwise, and the next
        // line would throw.
        Bundle b = getIntent().getExtras();

        taxistaid = b.getString("taxistaid");
        solicitud = b.getString("solicitud");

        // Runs before the rating bar and buttons are looked up; this is fine because the fetch
        // only reads solicitud and the text view found above. execute calls onPreExecute right
        // away, so the spinner appears during onCreate.
        new getImporte(this).execute();
        rating=(RatingBar)findViewById(R.id.ratingBar);
        btnSi = (Button) findViewById(R.id.btnSi);
        btnSi.setOnClickListener(this);

        btnNo = (Button) findViewById(R.id.btnNo);
        btnNo.setOnClickListener(this);
    }
    /**
     * With back ignored, the only exit shown here is a successful si or no task, which opens
     * Login.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.importe, menu);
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
    public void onClick(View v) {
        // Any clicked view other than btnSi sends the "no" answer; only btnSi and btnNo have this
        // listener. A fresh task is built per click because an AsyncTask instance can run only
        // once.
        if(v.getId()==R.id.btnSi){
            try {
                new si(this).execute();
            }catch(Exception ex){
                ex.getStackTrace();
            }
        }else{
            try {
                new no(this).execute();
            }catch(Exception ex){
                ex.getStackTrace();
            }
        }
    }

    /**
     * Posts the request id and stores the returned text as the fare; the result string is only a
     * marker, and null means failure.
     */
    private class getImporte extends AsyncTask<String, Void, String> {
        private Activity activity;
        private ProgressDialog pdia;

        public getImporte(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Cargando...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                // The endpoint is the base URL from the urlWS string resource with the script name
                // appended.
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "getImporte.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud", solicitud));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                // Each byte read becomes one char, so the body is taken as single-byte text; a
                // byte of 0x41 becomes 'A'.
                StringBuffer sb = new StringBuffer();
                int chr;
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                String content=sb.toString();
                in.close();
                // AsyncTask makes this write visible to onPostExecute, which runs on the UI thread
                // after doInBackground returns.
                respuesta = content;
                return "Exito";
            } catch (Exception e) {
                e.printStackTrace();
                final String message = e.getMessage();
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Ocurrió un problema al obtener el importe. " + message, Toast.LENGTH_LONG).show();
                    }
                });
            } finally {
                // Runs on both the success path and the failure path, after the return value is
                // computed, so each call leaves no open connection manager behind.
                httpClient.getConnectionManager().shutdown();
            }
            // Reached only when the request failed.
            return null;
        }

        protected void onPostExecute(String result) {
            // The spinner is dismissed before branching, so neither outcome leaves it on screen.
            pdia.dismiss();
            if (result == null) {
                // No fare was loaded, so there is nothing to confirm yet: the rider asks again.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Importe");
                alertDialog.setMessage(getResources().getString(R.string.sinConexion));
                // The dialog cannot be dismissed any other way, so the rider can only retry; each
                // retry runs a new task, with its own spinner.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton("Reintentar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new getImporte(Importe.this).execute();
                    }
                });
                alertDialog.show();
                return;
            }
            try {
                // The body is inserted verbatim; a response of "85.50" shows "¿ El taxista le
                // cobró $85.50 ?".
                txtImporte.setText("¿ El taxista le cobró $"+respuesta+" ?");
            } catch (Exception e) {
                Log.d("Servicio", e.getMessage() + "");
            }
        }

    }

    /**
     * Sends the Sí confirmation together with the current rating, then leaves for Login once it
     * was sent.
     */
    private class si extends AsyncTask<String, Void, String> {
        private Activity activity;
        private ProgressDialog pdia;

        public si(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Enviando información...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "setConfirmacionImp.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud", solicitud));
                // getRating returns a float, so "r" is sent as text such as "4.0" or "3.5". The
                // rating bar is read here on the background thread.
                params.add(new BasicNameValuePair("r",""+ rating.getRating()));
                // "c" is 1 for yes; the no task sends 0 to the same script and is otherwise the
                // same request.
                params.add(new BasicNameValuePair("c", "1"));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                // The body is drained but not inspected, so any exchange that completes without an
                // exception counts as sent, whatever its status code.
                StringBuffer sb = new StringBuffer();
                int chr;
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                in.close();
                return "Exito";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            // Reached only when the answer was not sent.
            return null;
        }

        protected void onPostExecute(String result) {
            pdia.dismiss();
            if (result == null) {
                // Nothing was sent: the rider stays here to answer again.
                Toast.makeText(context, getResources().getString(R.string.sinConexion), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Toast.makeText(context, "GRACIAS POR UTILIZAR VIAJESNORTE", Toast.LENGTH_LONG).show();
                // Login is started and this activity is finished, so it does not stay on the back
                // stack behind Login.
                Intent act = new Intent(context, Login.class);
                startActivity(act);
                Importe.this.finish();
            } catch (Exception e) {
                Log.d("Servicio", e.getMessage() + "");
            }
        }

    }

    /**
     * Sends the "no" answer. It matches si, except that it posts c=0 and its thank-you toast
     * spells the name with a space.
     */
    private class no extends AsyncTask<String, Void, String> {
        private Activity activity;
        private ProgressDialog pdia;

        public no(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Enviando información...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS) + "setConfirmacionImp.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud", solicitud));
                params.add(new BasicNameValuePair("r",""+ rating.getRating()));
                // The value 0 marks the fare as not confirmed; si posts 1.
                params.add(new BasicNameValuePair("c", "0"));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent(); //Get the data in the entity
                StringBuffer sb = new StringBuffer();
                int chr;
                while ((chr = in.read()) != -1) {
                    sb.append((char) chr);
                }
                in.close();
                return "Exito";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            // Reached only when the answer was not sent.
            return null;
        }

        protected void onPostExecute(String result) {
            pdia.dismiss();
            // Nothing was sent, so the screen stays open and the rider can press either button
            // again.
            if (result == null) {
                Toast.makeText(context, getResources().getString(R.string.sinConexion), Toast.LENGTH_LONG).show();
                return;
            }
            try {
                Toast.makeText(context, "GRACIAS POR UTILIZAR VIAJES NORTE", Toast.LENGTH_LONG).show();
                Intent act = new Intent(context, Login.class);
                startActivity(act);
                Importe.this.finish();
            } catch (Exception e) {
                Log.d("Servicio", e.getMessage() + "");
            }
        }

    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then gives null.
     * It returns true while a connection is still being set up, so true does not promise that a
     * request will succeed.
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
}
