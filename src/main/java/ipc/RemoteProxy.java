package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

    /**
     * Handles the transaction and returns data in reply
     * @param flagCall the call identifier. Must match the one on server side
     * @param request the data that needs to be sent; recycled afterwards
     * @return the reply data
     */
    protected final Parcel transact(int flagCall, Parcel request) throws RemoteException {
        // The request is always recycled. The reply is recycled on failure; on success the caller
        // owns it and must recycle it.
        final Parcel reply = Parcel.obtain();
        try {
            // Flags 0 makes a synchronous call that waits for the reply.
            binder.transact(flagCall, request, reply, 0);
            // Rethrows an exception written by the remote side.
            reply.readException();
        } catch (final RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            request.recycle();
        }

        return reply;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    /**
     * Abstracts away interface token writing
     * @return the initialised request Parcel
     */
    protected final Parcel newRequestParcel() {
        final Parcel parcel = Parcel.obtain();
        // BinderStub.onTransact checks this token for user-defined codes.
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    private final IBinder binder;
    private final String descriptor;

}
