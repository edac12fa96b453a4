package com.dravoto.awsoftware.taxilagunac;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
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
 * Waits for the server to assign a taxi to request solicitud by polling getAsignando.php. It then
 * moves to ConTaxi or NoAsignado, or to Login after a cancel, and stops polling before it leaves.
 */
public class Asignado extends ActionBarActivity implements View.OnClickListener{
    private Handler handler = new Handler();
    Button btnCancelar;
    String solicitud,vip,respuesta,respuesta2;
    Bundle b;
    /**
     * Static handle to the current instance, overwritten on every onCreate, so code elsewhere can
     * reach the running screen.
     */
    public static Activity asignando;
    Context context;
    PowerManager pm;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock kl;
    int cont=0;
    /**
     * True while the activity is in the background. onPostExecute reads it to choose between
     * waking the device and a plain startActivity.
     */
    boolean pause=false;
    /**
     * True from an Asignando request's onPreExecute to the end of its onPostExecute. While it is
     * set, the runnable skips a poll.
     */
    boolean consultando=false;
    private Runnable runnable = new Runnable() {
        public void run() {
            // Sondea cada 10 s; si hay una consulta en curso, espera 25 s
            if(consultando==false){
                // A poll slower than 10 s makes the next tick find consultando true and wait 25 s,
                // so requests never overlap.
                new Asignando(Asignado.this).execute();
                handler.postDelayed(this, 10000);
            }else{
                handler.postDelayed(this, 25000);

            }


        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asignado);
        context = this;
        asignando=this;
        b=getIntent().getExtras();
        solicitud =b.getString("servicioid");
        vip =b.getString("vip");
        pause=false;
        pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Built here but acquired only when a result arrives while paused. With
        // ACQUIRE_CAUSES_WAKEUP the screen turns on at acquire.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MainAsignando");
        btnCancelar=(Button) findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(this);
        // Called directly rather than posted, so the first poll starts at once and the 10 s cycle
        // counts from here.
        runnable.run();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();

    }
    @Override
    protected void onPause() {
        pause= true;
        super.onPause();
    }
    @Override
    protected void onResume() {
        pause=false;
        super.onResume();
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
        if(v.getId()==R.id.btnCancelar){
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Confirmar cancelación");
            alertDialog.setMessage("¿Está seguro de cancelar el servicio?");
            alertDialog.setPositiveButton("SI", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // setCanceladoS stops the polling before it calls the server.
                    new setCanceladoS(Asignado.this).execute();
                }
            });
            alertDialog.setNegativeButton("NO",  new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            alertDialog.show();
        }
    }
    private class Asignando extends AsyncTask<String, Void, String>
    {
        private Activity activity;
        public Asignando (Activity activity)
        {
            this.activity = activity;
            // Overwrites the outer context with the activity passed in. All later dialogs and
            // intents use that field.
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            // Set before the request so that runnable ticks during it only reschedule.
            consultando=true;
            cont++;
            super.onPreExecute();
        }

        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try{
                //Se instancia el objeto que nos permite realizar la conexión y la envia de datos al web service
                HttpPost httpPost=new HttpPost(getResources().getString(R.string.urlWS)+"getAsignando.php"); //Se envía la url del web services y el nombre del web service
                List<NameValuePair> params = new ArrayList<NameValuePair>(); //Se agrega un parametro
                params.add(new BasicNameValuePair("solicitud", solicitud));
                httpPost.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);     //Se hace el execute
                InputStream in = response.getEntity().getContent();     //Se recibe la respuesta
                //La siguiente instrucción recibe la respuesta en una cadena para mostrarla en un aler, toast, etc
                StringBuffer sb = new StringBuffer();
                int chr;
                // Reads byte by byte and casts each byte to char. Only single-byte replies such as
                // "0", "2" or "correcto" compare as sent; multibyte UTF-8 characters arrive split.
                while ((chr = in.read()) != -1)
                    sb.append((char) chr);
                String content = sb.toString();
                in.close();
                respuesta=content;
            }
            catch(Exception ex){
                ex.printStackTrace();
                // A failed poll leaves no reply, rather than the previous poll's.
                respuesta=null;
            } finally {
                httpClient.getConnectionManager().shutdown();
            } //Catch
            // The result is constant; onPostExecute decides only from respuesta.
            return  "Exito";
        }  //Método doinbackground

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        protected void onPostExecute(String success) {

            // A request that ends after this screen left opens nothing.
            if (isFinishing()) {
                return;
            }
            // Reply rules: "2" means no taxi was assigned. "0" means still searching, and polling
            // goes on, as after a failed poll or a reply without a comma. Otherwise it is a comma
            // list whose second field is the taxi id.
            try{
                Log.e("RESPUESTA",respuesta+"");
                //Verifica la respuesta
                if(cont>=12){
                    // While paused, every branch turns the screen on, disables the keyguard and
                    // starts the next screen through a PendingIntent instead of startActivity.
                    if(pause==true){
                        MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                        mp1.start();
                        mp1.setOnCompletionListener(MediaPlayer::release);
                        // Stops the polling cycle before leaving, so no further request starts for
                        // this screen.
                        handler.removeCallbacks(runnable);
                        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                        kl = km.newKeyguardLock("MainServicioLock");
                        kl.disableKeyguard();
                        wakeLock.acquire();
                        Bundle bolsa = new Bundle();
                        // --> Uno por uno agregas los elementos que necesites
                        bolsa.putString("solicitud", solicitud);
                        Intent act2 = new Intent(context,NoAsignado.class);
                        act2.putExtras(bolsa);
                        PendingIntent p = PendingIntent.getActivity(context, 0, act2, 0);
                        p.send();
                        finish();
                    }else{
                        //Notificaicon
                        MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                        mp1.start();
                        mp1.setOnCompletionListener(MediaPlayer::release);
                        handler.removeCallbacks(runnable);
                        Bundle bolsa = new Bundle();
                        // --> Uno por uno agregas los elementos que necesites
                        bolsa.putString("solicitud", solicitud);
                        Intent act = new Intent(context,NoAsignado.class);
                        act.putExtras(bolsa);
                        startActivity(act);
                        finish();
                    }

                }else  if("2".equals(respuesta)){
                    // Same paused and foreground paths as above, for reply "2".
                    if(pause==true){
                        handler.removeCallbacks(runnable);

                        MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                        mp1.start();
                        mp1.setOnCompletionListener(MediaPlayer::release);

                        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                        kl = km.newKeyguardLock("MainServicioLock");
                        kl.disableKeyguard();
                        wakeLock.acquire();
                        Bundle bolsa = new Bundle();
                        // --> Uno por uno agregas los elementos que necesites
                        bolsa.putString("solicitud", solicitud);
                        Intent act2 = new Intent(context,NoAsignado.class);
                        act2.putExtras(bolsa);
                        PendingIntent p = PendingIntent.getActivity(context, 0, act2, 0);
                        p.send();
                        finish();
                    }else{

                        //Notificaicon
                        MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                        mp1.start();
                        mp1.setOnCompletionListener(MediaPlayer::release);
                        handler.removeCallbacks(runnable);
                        Bundle bolsa = new Bundle();
                        // --> Uno por uno agregas los elementos que necesites
                        bolsa.putString("solicitud", solicitud);
                        Intent act = new Intent(context,NoAsignado.class);
                        act.putExtras(bolsa);
                        startActivity(act);
                        finish();


                    }

                }else  if(respuesta == null || !respuesta.contains(",")){
                    // Reply "0", no reply or no taxi id: nothing changes, and the runnable keeps
                    // its 10 s cycle.
                    Log.e("RESPUESTA","ASIGNANDO");

                }else{
                    // Example: a reply "1,37" gives separated[1] = "37" as taxistaid.
                    String[] separated = respuesta.split(",");
                    // Polling stops before the wake-up and launch, so no further request starts.
                    handler.removeCallbacks(runnable);
                    if(pause==true){
                        MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                        mp1.start();
                        mp1.setOnCompletionListener(MediaPlayer::release);
                        KeyguardManager km = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
                        kl = km.newKeyguardLock("MainServicioLock");
                        kl.disableKeyguard();
                        wakeLock.acquire();
                        Bundle bolsa = new Bundle();
                        bolsa.putString("taxistaid",separated[1]);
                        bolsa.putString("solicitud",solicitud);
                        bolsa.putString("vip",vip);
                        Intent act2 = new Intent(context,ConTaxi.class);
                        act2.putExtras(bolsa);
                        PendingIntent p = PendingIntent.getActivity(context, 0, act2, 0);
                        p.send();
                        finish();
                    }else{
                        //Notificaicon
                        MediaPlayer mp1 = MediaPlayer.create(getBaseContext(), R.raw.soundsuccess);
                        mp1.start();
                        mp1.setOnCompletionListener(MediaPlayer::release);
                        Bundle bolsa = new Bundle();
                        bolsa.putString("taxistaid",separated[1]);
                        bolsa.putString("solicitud",solicitud);
                        bolsa.putString("vip",vip);
                        Intent act = new Intent(context,ConTaxi.class);
                        act.putExtras(bolsa);
                        startActivity(act);
                        finish();
                    }
                    // Still runs after finish(), because finish only schedules the end of the
                    // activity.
                    Log.e("RESPUESTA", "CON TAXI ASIGNADO");
                }
            }
            catch (Exception ex){
                // The "" concatenation keeps the log message non-null when the exception has no
                // message.
                Log.e("RESPUESTA",ex.getMessage()+"");
            }
            finally {
                // Reset on every path, so that the next tick polls again.
                consultando=false;
            }

        } //Método OnPostExecute
    } //Asynctask

    private class setCanceladoS extends AsyncTask<String, Void, String>
    {
        private ProgressDialog pdia;
        private Activity activity;
        public setCanceladoS (Activity activity)
        {
            this.activity = activity;
            context = activity;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stops future polls. A request already in flight still reaches its onPostExecute.
            handler.removeCallbacks(runnable);

            pdia = new ProgressDialog(context);
            pdia.setMessage("Cancelando servicio...");
            pdia.show();
        }

        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try{
                //Se instancia el objeto que nos permite realizar la conexión y la envia de datos al web service
                HttpPost httpPost=new HttpPost(getResources().getString(R.string.urlWS)+"setCanceladoTaxi.php"); //Se envía la url del web services y el nombre del web service
                List<NameValuePair> params = new ArrayList<NameValuePair>(); //Se agrega un parametro
                params.add(new BasicNameValuePair("solicitud", solicitud));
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
                respuesta2 =content;
            }
            catch(Exception ex){
                ex.printStackTrace();
                respuesta2 = getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            } //Catch
            return  "Exito";
        }  //Método doinbackground

        @Override
        protected void onPostExecute(String success) {
            pdia.dismiss();   //Cierra el ProgressDialog
            try{
                Log.e("RESPUESTA",respuesta2);
                //Verifica la respuesta
                if(respuesta2.equals("correcto")){
                    // Only the exact reply "correcto" ends the request and returns to Login.
                    handler.removeCallbacks(runnable);
                    Intent act = new Intent(context,Login.class);
                    startActivity(act);
                    finish();
                }else{
                    // The request goes on, so the polling stopped in onPreExecute starts again.
                    Toast.makeText(context,"Ocurrió un problema al cancelar servicio. "+respuesta2,Toast.LENGTH_LONG).show();
                    runnable.run();
                }
            }
            catch (Exception ex){
                Log.d("Servicio",ex.getMessage() + "");
            }

        } //Método OnPostExecute
    } //Asynctask
}
