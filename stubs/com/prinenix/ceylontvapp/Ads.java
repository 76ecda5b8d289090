package com.prinenix.ceylontvapp;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not rebuilt here: a screen asks it to load its banner, and it
 * shows no ad.
 */
public class Ads {

    public static void load(Activity activity) {
    }
}
