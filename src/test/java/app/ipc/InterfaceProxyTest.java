package app.ipc;

import static org.junit.Assert.assertEquals;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterfaceProxyTest {
    private static final String DESCRIPTOR = "test.IEcho";

    private static class Stub extends InterfaceStub {
        int code;
        String text;

        Stub() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) {
            this.code = code;
            this.text = data.readString();
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }

    private static class Proxy extends InterfaceProxy {
        Proxy(Stub stub) {
            super(stub, DESCRIPTOR);
        }

        void send(int code, String text, boolean oneWay) throws RemoteException {
            Parcel data = newRequestParcel();
            data.writeString(text);
            if (oneWay) {
                transactOneWay(code, data);
            } else {
                transactAndRead(code, data);
            }
        }
    }

    @Test
    public void requestReachesTheStubsDispatch() throws Exception {
        Stub stub = new Stub();
        Proxy proxy = new Proxy(stub);
        proxy.send(Binder.FIRST_CALL_TRANSACTION + 2, "hello", false);
        assertEquals(Binder.FIRST_CALL_TRANSACTION + 2, stub.code);
        assertEquals("hello", stub.text);
        assertEquals(stub, proxy.asBinder());
        assertEquals(stub, stub.queryLocalInterface(DESCRIPTOR));
    }

    @Test
    public void oneWayCallKeepsItsCode() throws Exception {
        Stub stub = new Stub();
        new Proxy(stub).send(Binder.FIRST_CALL_TRANSACTION + 5, "ping", true);
        assertEquals(Binder.FIRST_CALL_TRANSACTION + 5, stub.code);
        assertEquals("ping", stub.text);
    }

    @Test
    public void telemetryFeatureIsListed() {
        assertEquals("CLIENT_TELEMETRY", TelemetryFeatures.allFeatures[0].getName());
        assertEquals(1L, TelemetryFeatures.clientTelemetry.getVersion());
    }
}
