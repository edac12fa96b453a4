/*
 * Screen for a request that was not assigned. On creation it reads the "solicitud" extra and at
 * once posts it to setNoAsignado.php through NoAsignando, which only logs the reply. The Regresar
 * button thanks the user, opens Login and closes this screen. context is assigned only in
 * NoAsignando's constructor, which onCreate runs before any click can reach onClick's toast.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
import org.apache.http.protocol.HTTP;

public class NoAsignado extends ActionBarActivity implements View.OnClickListener {

    Context context;
    Button btnRegresar;

    String respuesta, solicitud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request's outcome is shown only in the log; the user sees no progress dialog here.
        setContentView(R.layout.activity_no_asignado);

        btnRegresar=(Button)findViewById(R.id.btnRegresar);
        btnRegresar.setOnClickListener(this);

        // The launching intent must carry extras: getExtras() returns null otherwise, and this
        // line would throw.
        solicitud=getIntent().getExtras().getString("solicitud");

        // The report is sent as soon as the screen opens, before the user presses anything.
        new NoAsignando(this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only btnRegresar is handled; clicks from any other id are ignored.
     */
    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnRegresar) {
            Toast.makeText(context,"GRACIAS POR UTILIZAR TAXILAGUNA",Toast.LENGTH_LONG).show();


            // Opens a fresh Login screen, and finish() drops this one from the back stack.
            Intent act=new Intent(this,Login.class);
            startActivity(act);
            finish();
        }
    }

    /**
     * Posts the solicitud field and stores the plain-text reply, or the sinConexion text on
     * failure, in respuesta.
     */
    private class NoAsignando extends AsyncTask<String, Void, String> {
        private Activity activity;

        public NoAsignando(Activity activity) {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS)+"setNoAsignado.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("solicitud", solicitud));
                httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                HttpResponse resp = httpClient.execute(httpPost);
                InputStream is = resp.getEntity().getContent();

                // Each byte is cast to one char. ASCII replies such as "correcto" therefore come
                // through exactly and compare equal below.
                StringBuffer sb = new StringBuffer();
                int chr;
                while ((chr = is.read()) != -1) {
                    sb.append((char) chr);
                }
                String res = sb.toString();
                is.close();

                respuesta = res;

            } catch (Exception ex) {
                ex.printStackTrace();
                respuesta = getResources().getString(R.string.sinConexion);
            } finally {
                // The finally block releases the connection on both the success path and the
                // exception path.
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        @Override
        protected void onPostExecute(String success) {
            try {
                // Only an exact "correcto" is logged as a warning; any other reply is logged as an
                // error.
                if (respuesta.equals("correcto")) {
                    Log.w("RESPUESTA",respuesta);
                } else {
                    Log.e("RESPUESTA",respuesta);
                }
            } catch (Exception ex) {
                // Reached only if the checks above throw; the toast shows the exception message.
                Toast.makeText(context,"Ocurrió un problema al actualizar su ubicación. "+ex.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    }
}
