package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A small convenience base class for binder stubs that can be used
 * without AIDL.
 */
public abstract class InterfaceStub extends Binder implements IInterface {

  protected InterfaceStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override public final IBinder asBinder() {
    return this;
  }

  @Override public final boolean onTransact(
      int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    boolean handled = false;
    // Codes above the user range belong to the binder framework and are handled by Binder.
    if (code > 0x00FFFFFF) {
      // Another binder framework protocol
      handled = super.onTransact(code, data, reply, flags);
    } else {
      // This is a message that this class must handle
      data.enforceInterface(getInterfaceDescriptor());
    }
    // Anything the framework did not handle goes to the subclass.
    return handled || dispatchTransaction(code, data, reply, flags);
  }

  protected abstract boolean dispatchTransaction(
      int code, Parcel data, Parcel reply, int flags);
}
