package w1;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import androidx.appcompat.app.y_2;

final class c_2 extends Api.AbstractClientBuilder {

    /**
     * Registered as d_2.d for SignIn.INTERNAL_API, so building that client always reaches the
     * throw below.
     */
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener)
    {
        y_2.a(options);
        int ignored = x1.a_2.M;
        // this client cannot be built; the call always fails
        throw null;
    }
}
