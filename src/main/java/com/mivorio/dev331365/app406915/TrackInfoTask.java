package com.mivorio.dev331365.app406915;

import android.os.AsyncTask;

/**
 * A track's info, looked up in the background while the screen shows its "getting track info" dialog;
 * the screen holds it to cancel(true) it. A cancelled task does not call its listener back.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
