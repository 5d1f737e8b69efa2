/* Stand-in for Play services' GoogleApi: a client that holds its context, API, options and settings. */
package common;

import android.content.Context;

import api.Api;

public class GoogleApi {
    public final Context context;
    public final Api api;
    public final Options options;
    public final Settings settings;

    public GoogleApi(Context context, Api api, Options options, Settings settings) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.settings = settings;
    }
}
