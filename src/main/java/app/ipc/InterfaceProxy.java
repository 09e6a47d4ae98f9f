/*
 * Sends binder calls to a remote object under a fixed interface descriptor. A subclass gets a
 * parcel from newRequestParcel, already prefixed with the interface token, and writes its
 * arguments into it. It then hands the parcel to transactAndRead, which waits and rethrows any
 * exception the remote side wrote into the reply. Or it hands it to transactOneWay, which sends
 * without a reply and rethrows any failure unchecked.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A small convenience base class for binder proxies that can be used
 * without AIDL.
 */
public abstract class InterfaceProxy implements IInterface {

  private final IBinder remote;
  private final String descriptor;

  protected InterfaceProxy(IBinder remote, String descriptor) {
    this.remote = remote;
    this.descriptor = descriptor;
  }

  @Override public final IBinder asBinder() {
    return remote;
  }

  protected final Parcel newRequestParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  protected final void transactAndRead(int code, Parcel data) throws RemoteException {
    Parcel reply = Parcel.obtain();
    try {
      remote.transact(code, data, reply, 0);
      reply.readException();
    } finally {
      // Both send paths recycle the data parcel, so callers must not use it after the call.
      data.recycle();
      reply.recycle();
    }
  }

  protected final void transactOneWay(int code, Parcel data) {
    try {
      try {
        remote.transact(code, data, null, Binder.FLAG_ONEWAY);
      } finally {
        data.recycle();
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
