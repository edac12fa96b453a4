package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
 * Checks a five-digit code for a phone number against getConfirmacion.php and closes this screen
 * on success.
 */
public class Confirmacion extends ActionBarActivity implements View.OnClickListener {
    EditText txtCodigo;
    Button btnAceptar;
    Context context;
    String respuesta;
    String telefono;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmacion);
        context = this;
        // After this block telefono is never null. "" means no number was passed and makes onClick
        // ask for one.
        if (getIntent().getExtras() != null) {
            telefono = getIntent().getExtras().getString("telefono");

        }else{
            telefono="";
        }

        btnAceptar =(Button)findViewById(R.id.btnAceptar);
        txtCodigo = (EditText)findViewById(R.id.txtCodigo);
        btnAceptar.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.confirmacion, menu);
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
        if(v.getId()==R.id.btnAceptar){
            // With no number known, the user is asked for it before the code is checked.
            if(telefono.equals("")){

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
                alertDialog.setTitle("Validación de código");
                alertDialog.setMessage("Ingrese el número de teléfono registrado para realizar la validación.");
                // Set an EditText view to get user input
                final EditText input = new EditText(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                input.setLayoutParams(lp);
                input.setText(telefono);
                alertDialog.setView(input);
                alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // telefono is "" here, so this equals the typed text. Once non-empty,
                        // later taps skip this dialog; an empty entry leaves it "" and the dialog
                        // appears again.
                        telefono = telefono + input.getText().toString();
                        // The whole string must be exactly five digits: "01234" passes, while
                        // "1234", "123456" and " 12345" fail.
                        if (!txtCodigo.getText().toString().matches("[0-9]{5}")) {
                            Toast.makeText(context, "Formato de código incorrecto, verifique por favor.", Toast.LENGTH_LONG).show();
                        } else {
                            new Confirmar(Confirmacion.this).execute();
                        }
                    }
                });
                alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.show();
            }else{
                // Same five-digit check as in the dialog above.
                if (!txtCodigo.getText().toString().matches("[0-9]{5}")) {
                    Toast.makeText(context, "Formato de código incorrecto, verifique por favor.", Toast.LENGTH_LONG).show();
                } else {
                    new Confirmar(Confirmacion.this).execute();
                }
            }
        }
    }
    private class Confirmar extends AsyncTask<String, Void, String>
    {
        private ProgressDialog pdia;
        private Activity activity;
        public Confirmar (Activity activity)
        {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Stays up until onPostExecute and is tied to context, which the constructor set to
            // the activity.
            pdia = new ProgressDialog(context);
            pdia.setMessage("Realizando registro...");
            pdia.show();
        }

        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try{
                //Se instancia el objeto que nos permite realizar la conexión y la envia de datos al web service
                HttpPost httpPost=new HttpPost(getResources().getString(R.string.urlWS)+"getConfirmacion.php"); //Se envía la url del web services y el nombre del web service
                List<NameValuePair> params = new ArrayList<NameValuePair>(); //Se agrega un parametro
                params.add(new BasicNameValuePair("telefono", telefono));
                // trim changes nothing here, because the five-digit check already rules out
                // spaces.
                params.add(new BasicNameValuePair("codigo", txtCodigo.getText().toString().trim()));
                httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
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
                respuesta=content;
            }
            catch(Exception ex){
                ex.printStackTrace();
                // A failed request is shown below, not an earlier reply.
                respuesta=getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            } //Catch
            return  "Exito";
        }  //Método doinbackground

        @Override
        protected void onPostExecute(String success) {
            pdia.dismiss();   //Cierra el ProgressDialog
            try{
                //Verifica la respuesta
                if(respuesta.equals("correcto")){
                    // Only the exact reply "correcto" counts as success. finish returns to the
                    // screen that opened this one.
                    Toast.makeText(context,"La confirmación del código se realizó correctamente. Ingrese sus datos de acceso a la aplicación",Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    // Any other reply is shown to the user exactly as the server sent it, and a failed
                    // request as sinConexion.
                    Toast.makeText(context,""+respuesta,Toast.LENGTH_LONG).show();
                }
            }
            catch (Exception ex){
                Log.d("Servicio",ex.getMessage() + "");
            }
        } //Método OnPostExecute
    } //Asynctask
}
