package app.credentials.binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base for binder services; attaching the descriptor lets queryLocalInterface return this object
 * for same-process callers.
 */
public abstract class RemoteStub extends Binder implements IInterface {

    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int transactionId, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Ids above LAST_CALL_TRANSACTION (0xFFFFFF) are system transactions and go to Binder
        // first; lower ids must carry our interface token.
        if (transactionId > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(transactionId, data, reply, flags)) {
                return true;
            }
        } else {
            data.enforceInterface(this.getInterfaceDescriptor());
        }

        return this.dispatchRequest(transactionId, data, reply, flags);
    }

    /**
     * Returns false for ids the subclass does not handle.
     */
    protected abstract boolean dispatchRequest(int transactionId, Parcel data, Parcel reply, int flags);
}
