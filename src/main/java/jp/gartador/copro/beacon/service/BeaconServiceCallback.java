/*
 * Binder plumbing for a one-method callback that reports a detected beacon across processes. Stub
 * is the receiving side: asInterface hands back the local object when the binder lives in the same
 * process and wraps a remote one in Proxy otherwise. Proxy packs the call into a Parcel and sends
 * it one-way, and Stub.onTransact unpacks it in the same order and calls onBeaconDetected.
 */
package jp.gartador.copro.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceCallback extends IInterface {
    void onBeaconDetected(String uuid, String major, String minor, int power, int i) throws RemoteException;

    public static abstract class Stub extends Binder implements BeaconServiceCallback {
        private static final String DESCRIPTOR = "jp.gartador.copro.beacon.service.iBeaconServiceCallback";
        static final int TRANSACTION_onBeaconDetected = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null, so callers must check the result before use.
         */
        public static BeaconServiceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof BeaconServiceCallback) {
                return ((BeaconServiceCallback) iin);
            }
            return new BeaconServiceCallback.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query so remote code can confirm which
                // interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onBeaconDetected: {
                    // Rejects a parcel whose interface token does not match DESCRIPTOR; the fields
                    // below must be read in exactly the order Proxy wrote them: three strings,
                    // then two ints.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    String _arg1;
                    _arg1 = data.readString();
                    String _arg2;
                    _arg2 = data.readString();
                    int _arg3;
                    _arg3 = data.readInt();
                    int _arg4;
                    _arg4 = data.readInt();
                    this.onBeaconDetected(_arg0, _arg1, _arg2, _arg3, _arg4);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements BeaconServiceCallback {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onBeaconDetected(String uuid, String major, String minor , int i, int i1) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("jp.gartador.copro.beacon.service.iBeaconServiceCallback");
                    _data.writeString(uuid);
                    _data.writeString(major);
                    _data.writeString(minor);
                    _data.writeInt(i);
                    _data.writeInt(i1);
                    // Flag 1 is the one-way flag and no reply parcel is passed, so the call
                    // returns without waiting and an exception thrown by the receiver does not
                    // reach the caller.
                    this.remote.transact(Stub.TRANSACTION_onBeaconDetected, _data, ((Parcel) null), 1);
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }
        }
    }
}
