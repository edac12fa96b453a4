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
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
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
 * Shows why a request was cancelled, using the reason fetched from getMotivo.php for solicitud,
 * and returns to Login.
 */
public class Cancelado extends ActionBarActivity implements View.OnClickListener {

    Button btnRegresar;
    String taxistaid,solicitud,respuesta;
    TextView txtMotivo,txtMotivo2;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancelado);
        context = this;
        //Componentes
        btnRegresar=(Button) findViewById(R.id.btnRegresar);
        btnRegresar.setOnClickListener(this);
        txtMotivo=(TextView) findViewById(R.id.txtMotivo);
        txtMotivo2=(TextView) findViewById(R.id.txtMotivo2);
        // getExtras() returns null when the launching intent carried no extras. This screen reads
        // both taxistaid and solicitud from it.
        Bundle b=getIntent().getExtras();
        taxistaid =b.getString("taxistaid");
        solicitud =b.getString("solicitud");
        // The request runs in the background, so both text views stay empty until onPostExecute.
        new getDatos(Cancelado.this).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cancelado, menu);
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
        if(v.getId()==R.id.btnRegresar){
            Toast.makeText(context,"GRACIAS POR UTILIZAR TAXILAGUNA",Toast.LENGTH_LONG).show();
            // Goes to Login and finishes itself, so Back does not return here.
            Intent act = new Intent(this,Login.class);
            startActivity(act);
            finish();
        }

    }

    private class getDatos extends AsyncTask<String, Void, String>
    {
        private Activity activity;
        public getDatos (Activity activity)
        {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try{
                //Se instancia el objeto que nos permite realizar la conexión y la envia de datos al web service
                HttpPost httpPost=new HttpPost(getResources().getString(R.string.urlWS)+"getMotivo.php"); //Se envía la url del web services y el nombre del web service
                List<NameValuePair> params = new ArrayList<NameValuePair>(); //Se agrega un parametro
                params.add(new BasicNameValuePair("solicitud", solicitud));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);     //Se hace el execute
                InputStream in = response.getEntity().getContent();     //Se recibe la respuesta
                //La siguiente instrucción recibe la respuesta en una cadena para mostrarla en un aler, toast, etc
                ByteArrayOutputStream sb = new ByteArrayOutputStream();
                int chr;
                while ((chr = in.read()) != -1)
                    sb.write(chr);
                // The reply is UTF-8 text, so accented letters arrive whole.
                String content = sb.toString("UTF-8");
                in.close();
                respuesta =content;
            }
            catch(Exception ex){
                ex.printStackTrace();
                // Shown in txtMotivo, so the rider sees why no reason appears.
                respuesta = getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            } //Catch
            return  "Exito";
        }  //Método doinbackground

        @Override
        protected void onPostExecute(String success) {
            try
            {

                // The reply has two parts joined by "_": "A_B" puts "A" in txtMotivo and "B" in
                // txtMotivo2. Without "_", only the first view is set and separado[1] throws into
                // the catch.
                String[] separado = respuesta.split("_");
                txtMotivo.setText(separado[0]);
                txtMotivo2.setText(separado[1]);

            }
            catch(Exception ex){
                Log.e("Carga de datos","Error:"+ex.getMessage());
            }
        } //Método OnPostExecute

    } //Asynctask
}
