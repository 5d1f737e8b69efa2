/*
 * A GoogleApi subclass whose constructor forwards its arguments unchanged to the superclass.
 */
package app.telemetry;

import android.content.Context;

import api.Api;

import keys.ClientKey;

import common.GoogleApi;
import common.Options;
import common.Settings;

import factory.Factory;

public final class TelemetryClient extends GoogleApi {
    public static final Api API;

    static {
        ClientKey clientKey = new ClientKey();
        // Runs once at class load, so the final API descriptor is shared by every caller.
        API = new Api("ClientTelemetry.API", new Factory(3), clientKey);
    }

    public TelemetryClient(Context context, Api api, Options options, Settings settings) {
        super(context, api, options, settings);
    }
}
