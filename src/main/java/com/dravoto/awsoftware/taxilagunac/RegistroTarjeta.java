/*
 * Lets the user register, replace or delete a payment card tied to the phone number kept in
 * Session. On start it loads any stored card from the web service, and a non-empty reply fills the
 * form and sets accionGuardar, which onClick reads to choose between the register and the update
 * request. The card number comes from a card.io scan or from that stored record. Conekta tokenizes
 * it together with the typed name, expiry and CVC, and the resulting token is posted with the
 * masked number. Each request runs in an AsyncTask whose onPostExecute updates the form or the
 * Session card flag.
 */
package com.dravoto.awsoftware.taxilagunac;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.conekta.Token;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.conekta.tokenizer.Tokenizer;
import io.conekta.tokenizer.TokenizerCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
 * Implementing View.OnClickListener lets onCreate pass this to each button, and onClick then
 * switches on the clicked view's id.
 */
public class RegistroTarjeta extends ActionBarActivity implements View.OnClickListener  {

    /**
     * Set to the activity in onCreate and again by every task constructor; tasks and tokenizer
     * callbacks use it for progress dialogs and toasts.
     */
    Context context;
    ImageButton btnEscanear,btnRegresar;
    EditText txtNumeroTarjeta,txtMes,txtAnio,txtCvv,txtNombre;
    /**
     * Never assigned, so it is 0. startActivityForResult and onActivityResult both read this same
     * field, so the request and the check always agree.
     */
    int MY_SCAN_REQUEST_CODE;
    /**
     * Full card number used for tokenizing and deletion, never taken from the text field. It is
     * filled from a scan in onActivityResult or from the stored record in getTarjeta, and cleared
     * after a delete; txtNumeroTarjeta holds only a redacted or masked copy.
     */
    String numeroTarjeta;
    Button btnGuardar,btnEliminar;
    Session session;
    /**
     * tokenTarjeta holds the id from the last successful tokenization and is read by setGuardar or
     * setUpdate; telefono identifies the user in every request.
     */
    String tokenTarjeta,telefono;
    /**
     * 0 means no stored card, so saving registers one; 1 means getTarjeta found a card, so saving
     * updates it. EliminarTarjeta sets it back to 0.
     */
    int accionGuardar=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_tarjeta);
        context=this;
        // getUserDetails returns null for any key that was never stored, so telefono is null when
        // Session holds no phone number.
        session=new Session(getApplicationContext());
        HashMap<String,String> user= session.getUserDetails();
        telefono=user.get(Session.KEY_TELEFONO);
        btnEscanear=(ImageButton)findViewById(R.id.btnEscanear);
        btnEscanear.setOnClickListener(this);
        btnRegresar=(ImageButton)findViewById(R.id.btnRegresar);
        btnRegresar.setOnClickListener(this);
        btnEliminar=(Button)findViewById(R.id.btnEliminar);
        btnEliminar.setOnClickListener(this);
        txtNumeroTarjeta=(EditText)findViewById(R.id.txtNumeroTarjeta);
        // Reformats the number field on every change, including text set from code by a scan or by
        // the stored record.
        txtNumeroTarjeta.addTextChangedListener(new FourDigitCardFormatWatcher());
        txtMes=(EditText)findViewById(R.id.txtMes);
        txtAnio=(EditText)findViewById(R.id.txtAnio);
        txtCvv=(EditText)findViewById(R.id.txtCvv);
        txtNombre=(EditText)findViewById(R.id.txtNombre);
        btnGuardar=(Button)findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(this);

        // Started last because its onPostExecute writes to the views bound above.
        new getTarjeta(this).execute();
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_registro_tarjeta, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Tokenizer tokenizer;
        switch (v.getId()){
            case R.id.btnRegresar:
                onBackPressed();
                break;
            case R.id.btnEscanear:

                Intent scanIntent = new Intent(this, CardIOActivity.class);

                // The scan must return an expiry, because onActivityResult only reveals the month,
                // year and CVV fields and the save button when the expiry is valid. The scanner
                // does not ask for CVV or postal code; the CVV is typed into txtCvv.
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, false);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_POSTAL_CODE, false);

                // MY_SCAN_REQUEST_CODE is arbitrary and is only used within this activity.
                startActivityForResult(scanIntent, MY_SCAN_REQUEST_CODE);
                break;
            // Deletion starts at once, with no confirmation, and uses numeroTarjeta as the card
            // key.
            case R.id.btnEliminar:
                new EliminarTarjeta(this).execute();
                break;
            case R.id.btnGuardar:
                // Both branches build the same card JSON and tokenize it. They differ only in the
                // task the success callback starts: setGuardar for a new card, setUpdate for an
                // existing one.
                if(accionGuardar==0){
                    // The Conekta public key comes from a string resource. The tokenizer sends the
                    // card data to Conekta and answers through the callback below.
                    tokenizer = new Tokenizer(getResources().getString(R.string.key_public_conekta_release), this);

                    JSONObject card  = null;
                    try {
                        JSONObject cardData = new JSONObject();
                        cardData.put("name", String.valueOf(txtNombre.getText()).trim());
                        // The number comes from numeroTarjeta, not from txtNumeroTarjeta, whose
                        // text is only a redacted or masked copy.
                        cardData.put("number", String.valueOf(numeroTarjeta).trim());
                        cardData.put("exp_month", String.valueOf(txtMes.getText()).trim());
                        cardData.put("exp_year", String.valueOf(txtAnio.getText()).trim());
                        cardData.put("cvc", String.valueOf(txtCvv.getText()).trim());
                        card = new JSONObject();
                        card.put("card", cardData);
                        // The callback must store token.id before starting the task, because
                        // setGuardar reads tokenTarjeta in doInBackground.
                        tokenizer.tokenizeCard(card, new TokenizerCallback() {
                            @Override
                            public void success(Token token) {
                                tokenTarjeta=token.id;
                                new setGuardar(RegistroTarjeta.this).execute();
                            }

                            @Override
                            public void failure(Exception exeption) {
                                String message;
                                // A Conekta API error carries a message meant for the buyer; any
                                // other failure falls back to the exception's own message.
                                if (exeption instanceof com.conekta.Error) {
                                    // El error viene de Conekta API
                                    message = ((com.conekta.Error) exeption).message_to_purchaser;
                                } else {
                                    // El error sucede antes de llegar a Conekta
                                    message = exeption.getMessage();
                                }
                                Toast.makeText(context, message,Toast.LENGTH_LONG).show();
                            }

                        });
                    } catch (JSONException e) {
                        // A JSONException while building the card leaves the form untouched and
                        // shows nothing; no request is sent.
                        e.printStackTrace();
                    }
                }else{

                    // Update path: the card JSON is identical, but success starts setUpdate, which
                    // posts to the update endpoint and does not touch the Session card flag.
                    tokenizer = new Tokenizer(getResources().getString(R.string.key_public_conekta_release), this);

                    JSONObject card  = null;
                    try {
                        JSONObject cardData = new JSONObject();
                        cardData.put("name", String.valueOf(txtNombre.getText()).trim());
                        cardData.put("number", String.valueOf(numeroTarjeta).trim());
                        cardData.put("exp_month", String.valueOf(txtMes.getText()).trim());
                        cardData.put("exp_year", String.valueOf(txtAnio.getText()).trim());
                        cardData.put("cvc", String.valueOf(txtCvv.getText()).trim());
                        card = new JSONObject();
                        card.put("card", cardData);
                        tokenizer.tokenizeCard(card, new TokenizerCallback() {
                            @Override
                            public void success(Token token) {
                                tokenTarjeta = token.id;
                                new setUpdate(RegistroTarjeta.this).execute();
                            }

                            @Override
                            public void failure(Exception exeption) {
                                String message;
                                if (exeption instanceof com.conekta.Error) {
                                    // El error viene de Conekta API
                                    message = ((com.conekta.Error) exeption).message_to_purchaser;
                                } else {
                                    // El error sucede antes de llegar a Conekta
                                    message = exeption.getMessage();
                                }
                                Toast.makeText(RegistroTarjeta.this.context, message, Toast.LENGTH_LONG).show();
                            }

                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                break;
        }
    }

    /**
     * Groups typed digits in blocks of four separated by spaces. It acts only when the length is a
     * multiple of 5, the position where a separator belongs. Editing s inside afterTextChanged
     * runs the watcher again, and each pass stops once the length is no longer a multiple of 5.
     */
    public static class FourDigitCardFormatWatcher implements TextWatcher {

        private static final char space = ' ';

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remove spacing char
            if(s.length()>0 &&(s.length() % 5) == 0){
                final char c = s.charAt(s.length() - 1);
                if (space == c) {
                    s.delete(s.length() - 1, s.length());
                }
            }
            // Insert char where needed.
            if (s.length() > 0 && (s.length() % 5) == 0) {
                final char c = s.charAt(s.length() - 1);
                // Only if its a digit where there should be a space we insert a space
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(space));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // resultCode is not checked. A result with no intent, or without EXTRA_SCAN_RESULT, leaves
        // the form unchanged.
        if (requestCode == MY_SCAN_REQUEST_CODE) {
            String resultDisplayStr;
            if (intent != null && intent.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
                CreditCard scanResult = intent.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);

                // Never log a raw card number. Avoid displaying it, but if necessary use getFormattedCardNumber()
                resultDisplayStr = "Numero de Tarjeta: " + scanResult.getRedactedCardNumber() + "\n";
                // The field gets the redacted number and the full number goes into numeroTarjeta.
                // Setting the text also runs FourDigitCardFormatWatcher.
                txtNumeroTarjeta.setText(scanResult.getRedactedCardNumber());
                numeroTarjeta=scanResult.cardNumber;

                // The month, year and CVV fields and the save button are made visible only when
                // the scan's expiry is valid; an invalid expiry leaves them as they were.
                if (scanResult.isExpiryValid()) {
                    resultDisplayStr += "Fecha de Expiración: " + scanResult.expiryMonth + "/" + scanResult.expiryYear + "\n";
                    txtMes.setVisibility(View.VISIBLE);
                    txtMes.setText(""+scanResult.expiryMonth);
                    txtAnio.setVisibility(View.VISIBLE);
                    txtAnio.setText("" + scanResult.expiryYear);
                    txtCvv.setVisibility(View.VISIBLE);
                    btnGuardar.setVisibility(View.VISIBLE);
                }

                if (scanResult.cvv != null) {
                    // Never log or display a CVV
                    resultDisplayStr += "CVV has " + scanResult.cvv.length() + " digits.\n";
                }

                if (scanResult.postalCode != null) {
                    resultDisplayStr += "Postal Code: " + scanResult.postalCode + "\n";
                }

            }
        }
    }
    /**
     * Loads the user's stored card once, from onCreate, and sets the screen's mode from the reply.
     */
    private class getTarjeta extends AsyncTask<String, Void, String> {

        JSONParser jParser;
        JSONArray json;
        private ProgressDialog pdia;
        private Activity activity;

        public getTarjeta(Activity act) {
            activity = act;
            // Each task constructor points the outer context at the activity it is given; every
            // call shown passes this screen.
            context = act;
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

                // The phone number is appended to the query string as it is. An exception here
                // leaves json null, which onPostExecute reports as no connection.
                json = jParser.GetJSONfromUrl(getResources().getString(R.string.urlWS) + "getDatosTarjeta.php?celular="+telefono);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The result string is ignored; onPostExecute decides from json alone.
            return "Exito";
        }

        protected void onPostExecute(String result) {
            pdia.dismiss();
            try {
                // Three outcomes: no array shows the no-connection message, an empty array means
                // no stored card, and otherwise the first object fills the form.
                if (json != null) {
                    if (json.length() > 0) {

                        JSONObject obj = json.getJSONObject(0);

                        // The reply's "numero" becomes the card key for tokenizing and deletion,
                        // while "sombra" is the masked form shown in the field. Setting
                        // accionGuardar to 1 makes the next save an update.
                        numeroTarjeta=obj.getString("numero");
                        txtNombre.setText(obj.getString("nombre"));
                        txtNumeroTarjeta.setText(obj.getString("sombra"));
                        accionGuardar=1;
                        btnEliminar.setVisibility(View.VISIBLE);
                        btnGuardar.setText("Actualizar Tarjeta");
                    }else{
                        // An empty array resets the screen to new-card mode and hides the delete
                        // button.
                        accionGuardar=0;
                        btnEliminar.setVisibility(View.INVISIBLE);
                        btnGuardar.setText("Guardar Tarjeta");
                    }

                } else {
                    // The stored card could not be loaded: the user is told, not left in new-card mode.
                    Toast.makeText(context, getResources().getString(R.string.sinConexion), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                // getString throws JSONException when a key is missing. It lands here, and any
                // fields already set keep their new values.
                Log.e("Carga de datos", "Error:" + ex.getMessage());
            }
        }

    }
    /**
     * Registers a newly tokenized card. It posts phone, name, Conekta token and masked number to
     * setRegistroTarjeta.php; on the reply "correcto" it sets the Session card flag and closes the
     * screen.
     */
    private class setGuardar extends AsyncTask<String, Void, String> {

        private ProgressDialog pdia;
        private Activity activity;
        String respuesta;

        public setGuardar(Activity act) {
            activity = act;
            context = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Registrando...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS)+"setRegistroTarjeta.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("celular", telefono));
                params.add(new BasicNameValuePair("nombre", txtNombre.getText().toString()));
                // Only the token and the masked number reach the server: the card number, its
                // expiry and CVV go to the tokenizer alone.
                params.add(new BasicNameValuePair("token", tokenTarjeta));
                params.add(new BasicNameValuePair("sombratarjeta", txtNumeroTarjeta.getText().toString()));
                // Form fields are URL-encoded as UTF-8 so accented names arrive intact.
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                ByteArrayOutputStream sb = new ByteArrayOutputStream();

                // Reads the whole body one byte at a time until end of stream. Bytes are decoded
                // only afterwards, so multi-byte characters are never split.
                for (; ; ) {
                    int chr = in.read();
                    if (chr == -1)
                        break;
                    else
                        sb.write(chr);
                }
                // The reply is UTF-8 text, so accented letters arrive whole.
                String html = sb.toString("UTF-8");
                in.close();
                // respuesta is set on both paths, to the reply on success and to the no-connection
                // text on failure, so onPostExecute never sees it null.
                respuesta = html;
                return "Exito";
            } catch (Exception ex) {
                ex.printStackTrace();
                respuesta = getResources().getString(R.string.sinConexion);
            } finally {
                // Runs on success and on failure alike, releasing the client's connections.
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        protected void onPostExecute(String result) {
            pdia.dismiss();
            try {
                // Only the exact body "correcto" counts as success. Any other text, including the
                // same word with surrounding whitespace or the no-connection message, is shown
                // after "Ocurrió un problema.".
                if (respuesta.equals("correcto")) {
                    // addCard stores "1" under the Session card key before the screen closes.
                    session.addCard();
                    Toast.makeText(context, "La tarjeta ha sido registrada correctamente.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(context, "Ocurrió un problema. "+respuesta, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("ERROR REGISTRO->", e.getMessage() + "");
            }
        }

    }
    /**
     * Deletes the stored card. It posts the phone number and numeroTarjeta to eliminarTarjeta.php
     * and, on "correcto", returns the form to new-card mode without leaving the screen.
     */
    private class EliminarTarjeta extends AsyncTask<String, Void, String> {

        private ProgressDialog pdia;
        private Activity activity;
        String respuesta;

        public EliminarTarjeta(Activity act) {
            activity = act;
            context = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Eliminando...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS)+"eliminarTarjeta.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("celular", telefono));
                // numeroTarjeta holds the number from the stored record or from a scan made on
                // this screen.
                params.add(new BasicNameValuePair("tarjeta", numeroTarjeta));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                ByteArrayOutputStream sb = new ByteArrayOutputStream();

                for (; ; ) {
                    int chr = in.read();
                    if (chr == -1)
                        break;
                    else
                        sb.write(chr);
                }
                // The reply is UTF-8 text, so accented letters arrive whole.
                String html = sb.toString("UTF-8");
                in.close();
                respuesta = html;
                return "Exito";
            } catch (Exception ex) {
                ex.printStackTrace();
                respuesta = getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        protected void onPostExecute(String result) {
            pdia.dismiss();
            try {
                if (respuesta.equals("correcto")) {
                    Toast.makeText(context, "La tarjeta ha sido eliminada correctamente.", Toast.LENGTH_LONG).show();
                    // Clearing numeroTarjeta and resetting accionGuardar to 0 make a later save
                    // register a new card; the name field keeps its text.
                    numeroTarjeta="";
                    txtNumeroTarjeta.setText("");
                    txtMes.setText("");
                    txtAnio.setText("");
                    txtCvv.setText("");
                    accionGuardar=0;
                    btnGuardar.setText("Guardar Tarjeta");
                    btnEliminar.setVisibility(View.INVISIBLE);
                    // removeCard stores "0" under the Session card key.
                    session.removeCard();
                } else {
                    Toast.makeText(context, "Ocurrió un problema. "+respuesta, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("ERROR REGISTRO->", e.getMessage() + "");
            }
        }

    }
    /**
     * Replaces the stored card with a new token. It sends the same request as setGuardar but to
     * setUpdateTarjeta.php, and on success it closes the screen without changing the Session card
     * flag.
     */
    private class setUpdate extends AsyncTask<String, Void, String> {

        private ProgressDialog pdia;
        private Activity activity;
        String respuesta;

        public setUpdate(Activity act) {
            activity = act;
            context = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdia = new ProgressDialog(context);
            pdia.setMessage("Registrando...");
            pdia.show();
        }

        @Override
        protected String doInBackground(String... args) {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(getResources().getString(R.string.urlWS)+"setUpdateTarjeta.php");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("celular", telefono));
                params.add(new BasicNameValuePair("nombre", txtNombre.getText().toString()));
                // Only the token and the masked number reach the server: the card number, its
                // expiry and CVV go to the tokenizer alone.
                params.add(new BasicNameValuePair("token", tokenTarjeta));
                params.add(new BasicNameValuePair("sombratarjeta", txtNumeroTarjeta.getText().toString()));
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                HttpResponse response = httpClient.execute(httpPost);
                InputStream in = response.getEntity().getContent();
                ByteArrayOutputStream sb = new ByteArrayOutputStream();

                for (; ; ) {
                    int chr = in.read();
                    if (chr == -1)
                        break;
                    else
                        sb.write(chr);
                }
                // The reply is UTF-8 text, so accented letters arrive whole.
                String html = sb.toString("UTF-8");
                in.close();
                respuesta = html;
                return "Exito";
            } catch (Exception ex) {
                ex.printStackTrace();
                respuesta = getResources().getString(R.string.sinConexion);
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            return "Exito";
        }

        protected void onPostExecute(String result) {
            pdia.dismiss();
            try {
                // Same success test as setGuardar: only the exact body "correcto".
                if (respuesta.equals("correcto")) {
                    Toast.makeText(context, "La tarjeta ha sido modificada correctamente.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(context, "Ocurrió un problema. "+respuesta, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.e("ERROR REGISTRO->", e.getMessage() + "");
            }
        }

    }

}
