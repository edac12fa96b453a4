package com.dravoto.awsoftware.taxilagunac;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;

public class Session {

    // Shared Preferences
    SharedPreferences pref;

    // Editor for Shared preferences
    SharedPreferences.Editor editor;

    // Context
    Context _context;

    // Shared pref mode
    int PRIVATE_MODE = Context.MODE_PRIVATE;

    // Shared preferences file name
    private static final String PREF_NAME = "TaxiLagunaC";

    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";

    // Phone number (make variable public to access from outside)
    public static final String KEY_TELEFONO = "telefono";

    // Password (make variable public to access from outside)
    public static final String KEY_PASS = "password";

    // User name (make variable public to access from outside)
    public static final String KEY_NOMBRE = "nombre";

    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";

    // Card flag (make variable public to access from outside)
    public static final String KEY_TARJETA = "tarjeta";

    public Session(Context context) {
        this._context = context;
        this.pref = this._context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        this.editor = this.pref.edit();
    }

    /**
     * Create login session
     */
    public void createLoginSession(String telefono, String password, String nombre, String email, String tarjeta) {
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing phone number in pref
        editor.putString(KEY_TELEFONO, telefono);

        // The password is not kept, so nobody who can read the app's storage recovers it; one kept
        // by an earlier version is dropped.
        editor.remove(KEY_PASS);

        // Storing nombre in pref
        editor.putString(KEY_NOMBRE, nombre);

        // Storing email in pref
        editor.putString(KEY_EMAIL, email);

        // Storing card flag in pref
        editor.putString(KEY_TARJETA, tarjeta);

        // commit changes
        editor.commit();
    }

    // Add Card to session
    public void addCard(){
        // Storing card flag in pref
        editor.putString(KEY_TARJETA, "1");

        // commit changes
        editor.commit();
    }
    // Remove Card from session
    public void removeCard(){
        // Storing card flag in pref
        editor.putString(KEY_TARJETA, "0");

        // commit changes
        editor.commit();
    }
    /**
     * Check login method wil check user login status
     * If false it will redirect user to login page
     * Else won't do anything
     * */
    public void checkLogin(){
        // Check login status
        if(!this.isLoggedIn()){
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_context, Login.class);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Staring Login Activity
            _context.startActivity(i);
        }

    }
    /**
     * Get stored session data
     * */
    public HashMap<String, String> getUserDetails(){

        HashMap<String, String> user = new HashMap<String, String>();

        // user telefono
        user.put(KEY_TELEFONO, pref.getString(KEY_TELEFONO, null));

        // user password
        user.put(KEY_PASS, pref.getString(KEY_PASS, null));

        // user nombre
        user.put(KEY_NOMBRE, pref.getString(KEY_NOMBRE, null));

        // user email
        user.put(KEY_EMAIL, pref.getString(KEY_EMAIL, null));

        // tarjeta
        user.put(KEY_TARJETA, pref.getString(KEY_TARJETA, null));

        // return user
        return user;
    }

    /**
     * Clear session details
     * */
    public void logoutUser(){
        // Clearing all data from Shared Preferences
        editor.clear();
        editor.commit();

        // After logout redirect user to Loing Activity
        Intent i = new Intent(_context, Login.class);

        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Staring Login Activity
        _context.startActivity(i);
    }
    /**
     * Quick check for login
     * **/
    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN, false);
    }
}
