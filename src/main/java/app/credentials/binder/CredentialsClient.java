package app.credentials.binder;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Client for the credentials service; each instance gets a freshly generated token in its
 * settings.
 */
public final class CredentialsClient extends GmsClient {

    private final Auth.AuthCredentialsOptions clientSettings;

    public CredentialsClient(
            Context context,
            Looper looper,
            ClientSettings clientSettingsInfo,
            Auth.AuthCredentialsOptions clientSettings,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, clientSettingsInfo, connectionCallbacks, connectionFailedListener);
        // A null settings argument falls back to the defaults before the new token is added.
        Auth.AuthCredentialsOptions.Builder builder = new Auth.AuthCredentialsOptions.Builder(clientSettings == null ? Auth.AuthCredentialsOptions.zba : clientSettings);
        builder.zba(TokenGenerator.generateToken());
        this.clientSettings = new Auth.AuthCredentialsOptions(builder);
    }


    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        // Minimum service version this client accepts.
        return 12800000;
    }


    @Override
    protected final IInterface createServiceInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        // Reuses an in-process proxy when queryLocalInterface returns one; otherwise wraps the
        // remote binder.
        return localInterface instanceof CredentialsServiceProxy ? (CredentialsServiceProxy) localInterface : new CredentialsServiceProxy(binder);
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        return clientSettings.zba();
    }
}
