/*
 * Shows the help screen from the activity_ayuda layout; the activity adds no behaviour of its own.
 */
package com.dalridex.tonosparawhatsapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows how to use the app.
 */
public class AyudaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);
    }
}
