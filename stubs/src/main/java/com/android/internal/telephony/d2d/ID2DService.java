/*
 * asInterface resolves only same-process binders, giving null for a remote one that an
 * AIDL-generated Stub would wrap in a proxy.
 */
package com.android.internal.telephony.d2d;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Stand-in for a binder interface of the device's system image, which is not served (see README). */
public interface ID2DService extends IInterface {
    String DESCRIPTOR = "com.android.internal.telephony.d2d.ID2DService";

    void registerForD2dInfoChanged(ID2DInfoListener listener) throws RemoteException;

    void unregisterCallback(ID2DInfoListener listener) throws RemoteException;

    void requestGetD2dInfo() throws RemoteException;

    void requestD2dFreqNegotiation() throws RemoteException;

    abstract class Stub extends Binder implements ID2DService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ID2DService asInterface(IBinder binder) {
            return binder == null ? null : (ID2DService) binder.queryLocalInterface(DESCRIPTOR);
        }
    }
}
