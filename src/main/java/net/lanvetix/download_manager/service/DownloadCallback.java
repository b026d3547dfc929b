/*
 * Defines a one-method Binder callback that carries a single int across a Binder connection.
 * Stub.asInterface turns a binder into a DownloadCallback, giving back the local object when the
 * binder lives in this process and a new Proxy otherwise. Proxy.valueChanged writes the interface
 * token and the int into a Parcel and sends TRANSACTION_valueChanged. Stub.onTransact checks the
 * token, reads the int in the same order and calls the concrete valueChanged.
 */
package net.lanvetix.download_manager.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DownloadCallback extends IInterface
{
    public void valueChanged(int value) throws RemoteException;

    public static abstract class Stub extends Binder implements DownloadCallback
    {

        /**
         * Written as the token by the proxy and checked by enforceInterface, so both sides must
         * use the identical string or every call fails that check.
         */
        private static final String DESCRIPTOR = "net.lanvetix.download_manager.service.IDMServiceCallback";

        static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it, so
            // callers in the same process get the object itself and skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static DownloadCallback asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DownloadCallback))) {
                return ((DownloadCallback) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public static DownloadCallback getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Installs a default only once: a null argument or a second install returns false and
         * keeps the first one.
         */
        public static boolean setDefaultImpl(DownloadCallback impl) {
            if ((Proxy.sDefaultImpl == null) && (impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_valueChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    int value = data.readInt();
                    this.valueChanged(value);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements DownloadCallback
        {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void valueChanged(int value) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(value);
                    boolean status = mRemote.transact(Stub.TRANSACTION_valueChanged, data, reply, 0);
                    // transact returns false when the receiving side did not handle the code; only
                    // then, and only if a default was installed, the call is redirected to that
                    // default.
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().valueChanged(value);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public static DownloadCallback sDefaultImpl;
        }
    }
}
