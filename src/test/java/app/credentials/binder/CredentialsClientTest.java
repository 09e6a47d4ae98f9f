package app.credentials.binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.ClientSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CredentialsClientTest {
    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";

    private static final w1.SignInApiTest.Callbacks CALLBACKS = new w1.SignInApiTest.Callbacks();

    private static CredentialsClient newClient() {
        return new CredentialsClient(RuntimeEnvironment.getApplication(), Looper.getMainLooper(),
                ClientSettings.createDefault(RuntimeEnvironment.getApplication()), null, CALLBACKS, CALLBACKS);
    }

    private static String token(CredentialsClient client) {
        return client.getGetServiceRequestExtraArgs().getString("log_session_id");
    }

    @Test
    public void eachClientCarriesAFreshToken() {
        String token = token(newClient());
        assertEquals(22, token.length());
        assertNotEquals(token, token(newClient()));
        assertEquals(DESCRIPTOR, newClient().getServiceDescriptor());
    }

    @Test
    public void wrapsABinderInItsProxyOrKeepsTheLocalOne() {
        CredentialsClient client = newClient();
        Binder remote = new Binder();
        IInterface wrapped = client.createServiceInterface(remote);
        assertTrue(wrapped instanceof CredentialsServiceProxy);
        assertSame(remote, wrapped.asBinder());

        Binder local = new Binder();
        CredentialsServiceProxy proxy = new CredentialsServiceProxy(local);
        local.attachInterface(proxy, DESCRIPTOR);
        assertSame(proxy, client.createServiceInterface(local));
        assertNull(client.createServiceInterface(null));
    }

    @Test
    public void parcelReachesTheStubsDispatch() throws RemoteException {
        String[] received = new String[1];
        RemoteStub stub = new RemoteStub(DESCRIPTOR) {
            @Override
            protected boolean dispatchRequest(int transactionId, Parcel data, Parcel reply, int flags) {
                received[0] = transactionId + ":" + data.readString();
                reply.writeNoException();
                return true;
            }
        };
        RemoteProxy proxy = new RemoteProxy(stub, DESCRIPTOR) {};
        Parcel data = proxy.newRequestParcel();
        data.writeString("hello");
        proxy.transactOrThrow(3, data);
        assertEquals("3:hello", received[0]);
    }
}
