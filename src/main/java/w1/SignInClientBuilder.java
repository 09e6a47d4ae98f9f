/*
 * Builds the client for the sign-in API: buildClient requires the options to be a SignInOptions,
 * then returns a SignInClientImpl made from the given context, looper, settings and both
 * callbacks, together with a bundle derived from the client settings.
 */
package w1;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

final class SignInClientBuilder extends Api.AbstractClientBuilder {

    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener)
    {
        // options must be a SignInOptions. Any other type throws ClassCastException here, before a
        // client is built.
        SignInOptions castOptions = (SignInOptions) options;
        return new SignInClientImpl(context, looper, true, settings, SignInClientImpl.createBundleFromClientSettings(settings), connectionCallbacks, failedListener);
    }
}
