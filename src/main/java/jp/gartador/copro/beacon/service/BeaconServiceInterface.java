/*
 * Binder plumbing for the service's control interface, through which a client registers or
 * unregisters a BeaconServiceCallback. A client gets a Proxy through Stub.asInterface; each call
 * writes the interface token and the callback's binder into a Parcel and sends it one-way. On the
 * service side Stub.onTransact checks the token, turns the binder back into a
 * BeaconServiceCallback and dispatches to the subclass's registerCallback or unregisterCallback.
 */
package jp.gartador.copro.beacon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BeaconServiceInterface extends IInterface{

    void registerCallback(BeaconServiceCallback cb) throws RemoteException;
    void unregisterCallback(BeaconServiceCallback cb) throws RemoteException;

    public static abstract class Stub extends Binder implements BeaconServiceInterface {
        private static final String DESCRIPTOR = "jp.gartador.copro.beacon.service.iBeaconServiceInterface";
        /**
         * These codes must match between Proxy and onTransact: register is 1, unregister is 2.
         */
        static final int TRANSACTION_registerCallback = 1;
        static final int TRANSACTION_unregisterCallback = 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process callers get the Stub object itself and skip parceling; null in gives null
         * out.
         */
        public static BeaconServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = (IInterface) obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof BeaconServiceInterface) {
                return ((BeaconServiceInterface) iin);
            }
            return new Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    BeaconServiceCallback _arg0;

                    // The binder read here is the one Proxy wrote with writeStrongBinder; from
                    // another process asInterface wraps it in a callback Proxy, so calling it
                    // later reaches back into the client.
                    _arg0 = BeaconServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(_arg0);
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);

                    BeaconServiceCallback _arg1;
                    // A null cb sent by Proxy arrives as a null binder and comes back here as a
                    // null callback.
                    _arg1 = BeaconServiceCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(_arg1);
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements BeaconServiceInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(BeaconServiceCallback cb)
                    throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null cb is sent as a null binder rather than failing on the client side.
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    // FLAG_ONEWAY with no reply parcel means the call returns at once and the
                    // client cannot learn whether registration succeeded.
                    remote.transact(TRANSACTION_registerCallback, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void unregisterCallback(BeaconServiceCallback cb)
                    throws RemoteException {
                Parcel data = Parcel.obtain();

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    remote.transact(TRANSACTION_unregisterCallback, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
