package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStub extends Binder implements IInterface {

    protected BinderStub(String descriptor) {
        // Registering this as the local interface lets in-process callers get the object itself
        // rather than a proxy.
        attachInterface(this, descriptor);
    }

    /**
     * Handle the call from the proxy and get reply
     * @param flagCall the identifier of the call matched to the code defined on proxy side
     * @param request data received from proxy
     * @param reply populate with reply data
     */
    protected boolean onCustomTransact(int flagCall, Parcel request, Parcel reply, int flags) throws RemoteException {
        // Returning false marks the code as unknown to the caller.
        return false;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system codes that Binder handles first. Unhandled
        // ones still reach onCustomTransact.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // user-defined transaction codes must carry this interface's token
            data.enforceInterface(getInterfaceDescriptor());
        }

        return onCustomTransact(code, data, reply, flags);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }
}
