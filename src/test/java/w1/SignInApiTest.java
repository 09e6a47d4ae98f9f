package w1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInApiTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ClientSettings settings = ClientSettings.createDefault(context);
    private final Callbacks callbacks = new Callbacks();

    /** Connection callbacks that the client needs and that nothing calls here. */
    public static class Callbacks implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnected(Bundle bundle) {
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
        }
    }

    @Test
    public void apiBuildsASignInClientFromTheDefaultOptions() {
        assertEquals("SignIn.API", SignIn.API.zad());
        Object client = SignIn.API.zaa().buildClient(context, Looper.getMainLooper(), settings, SignInOptions.DEFAULT, callbacks, callbacks);
        assertTrue(client instanceof SignInClientImpl);
        assertEquals(SignInOptions.DEFAULT, new SignInOptions(true, true, "id", true, "d", "n", true, 1L, 2L, null));
        assertEquals("email", SignIn.SCOPE_EMAIL.getScopeUri());
    }

    @Test(expected = NullPointerException.class)
    public void internalApiRefusesToBuild() {
        assertEquals("SignIn.INTERNAL_API", SignIn.INTERNAL_API.zad());
        SignIn.INTERNAL_API.zaa().buildClient(context, Looper.getMainLooper(), settings, SignInOptions.DEFAULT, callbacks, callbacks);
    }

    @Test(expected = ClassCastException.class)
    public void apiRefusesOtherOptions() {
        SignIn.CLIENT_BUILDER.buildClient(context, Looper.getMainLooper(), settings, "options", callbacks, callbacks);
    }
}
