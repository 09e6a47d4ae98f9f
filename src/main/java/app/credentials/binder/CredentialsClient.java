package app.credentials.binder;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

/**
 * Client for the credentials service; each instance gets a freshly generated token in its
 * settings.
 */
public final class CredentialsClient extends g1.g_2 {

    private final W0.a_2.a_3 clientSettings;

    public CredentialsClient(
            Context context,
            Looper looper,
            g1.d_2 clientSettingsInfo,
            W0.a_2.a_3 clientSettings,
            e1.e_2.a_2 connectionCallbacks,
            e1.e_2.b_2 connectionFailedListener) {
        super(context, looper, 68, clientSettingsInfo, connectionCallbacks, connectionFailedListener);
        // A null settings argument falls back to the defaults before the new token is added.
        W0.a_2.a_3.a_4 builder = new W0.a_2.a_3.a_4(clientSettings == null ? W0.a_2.a_3.d : clientSettings);
        builder.a(TokenGenerator.generateToken());
        this.clientSettings = new W0.a_2.a_3(builder);
    }


    @Override
    protected final String D() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int o() {
        // Minimum service version this client accepts.
        return 12800000;
    }


    @Override
    protected final IInterface r(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        // Reuses an in-process proxy when queryLocalInterface returns one; otherwise wraps the
        // remote binder.
        return localInterface instanceof CredentialsServiceProxy ? (CredentialsServiceProxy) localInterface : new CredentialsServiceProxy(binder);
    }

    @Override
    protected final Bundle z() {
        return clientSettings.a();
    }
}
