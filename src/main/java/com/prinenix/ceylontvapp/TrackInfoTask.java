package com.prinenix.ceylontvapp;

import android.os.AsyncTask;

/**
 * The common type of the track info lookups, so that a screen can keep whichever one runs and
 * cancel it when the progress dialog goes away.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
