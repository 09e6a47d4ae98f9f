package w1;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Objects;

final class InternalSignInClientBuilder extends Api.AbstractClientBuilder {

    /**
     * Registered as SignIn.INTERNAL_CLIENT_BUILDER for SignIn.INTERNAL_API, so building that client
     * always reaches the throw below.
     */
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener)
    {
        Objects.requireNonNull(options);
        // this client cannot be built; the call always fails
        throw null;
    }
}
