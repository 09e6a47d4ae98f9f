package app.credentials.binder;

import android.os.IBinder;

/**
 * Client-side proxy of the credentials service.
 */
public final class CredentialsServiceProxy extends RemoteProxy {

    CredentialsServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
    }
}
