/*
 * Cordova host activity that, once created, loads the inherited launchUrl into its web view.
 */
package com.caldenex.mall.ctfhoko;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }

}
