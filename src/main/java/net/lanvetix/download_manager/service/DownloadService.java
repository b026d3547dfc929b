/*
 * Defines the Binder interface for commands, requests, configuration, task data, log retrieval and
 * callback registration, together with its Stub (receiving side) and Proxy (calling side). A
 * caller gets a DownloadService from Stub.asInterface and calls it like a local object. Each Proxy
 * method writes the interface token and its arguments into a Parcel and sends them under one of
 * the TRANSACTION_ codes. Stub.onTransact switches on that code, reads the arguments back in the
 * same order, calls the concrete implementation and writes an exception header followed by the
 * result. Proxy.sDefaultImpl is shared by all proxies and is used only when a transaction goes
 * unhandled.
 */
package net.lanvetix.download_manager.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public interface DownloadService extends IInterface
{
    void sendConfig(Bundle config) throws RemoteException;
    int sendCommandRequest(String request, String argument) throws RemoteException;
    int sendRequest(String request, String argument) throws RemoteException;
    String fetchQueryResult() throws RemoteException;
    Bundle getTask() throws RemoteException;

    void registerCallback(DownloadCallback callback) throws RemoteException;
    void unregisterCallback(DownloadCallback callback) throws RemoteException;
    void sendCommand(String command) throws RemoteException;

    String getMessageLog(int index) throws RemoteException;
    String getCompleteMessageLog() throws RemoteException;
    List<String> getLogList() throws RemoteException;


    public static abstract class Stub extends Binder implements DownloadService
    {
        /**
         * Every Proxy call writes this token and every onTransact case enforces it, so a binder
         * built for another interface is rejected instead of misreading the parcel.
         */
        private static final String DESCRIPTOR = "net.lanvetix.download_manager.service.IDMService";

        /**
         * Both onTransact and the Proxy methods dispatch on these codes (offsets 0 to 10 from
         * FIRST_CALL_TRANSACTION). Renumbering one entry without matching the other side would
         * route calls to the wrong method.
         */
        static final int TRANSACTION_getLogList = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getCompleteMessageLog = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getMessageLog = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sendCommand = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_sendCommandRequest = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_sendRequest = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_fetchQueryResult = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_sendConfig = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getTask = (IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 10);

        public Stub()
        {
            // Registering under DESCRIPTOR makes queryLocalInterface in asInterface return this
            // object, so in-process callers bypass parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the object itself when it is local and implements
         * DownloadService, and otherwise a new Proxy that forwards every call through transact.
         */
        public static DownloadService asInterface(IBinder obj)
        {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DownloadService))) {
                return ((DownloadService) iin);
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns the public static Proxy.sDefaultImpl field, which stays null until something
         * assigns it.
         */
        public static DownloadService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Each case reads its arguments in the exact order the matching Proxy method wrote them.
         * It then calls the implementation and writes writeNoException before any result, because
         * the Proxy calls readException first and only then reads the value.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's interface-descriptor query with DESCRIPTOR, without
                // requiring a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getLogList: {
                    // enforceInterface consumes the token the Proxy wrote first. It throws a
                    // SecurityException when the token does not match, so the implementation is
                    // never reached with a foreign parcel.
                    data.enforceInterface(DESCRIPTOR);
                    List<String> result = this.getLogList();
                    reply.writeNoException();
                    // A null list is written as a length of -1. The Proxy's createStringArrayList
                    // turns that back into null, so null survives the round trip.
                    reply.writeStringList(result);
                    return true;
                }
                case TRANSACTION_getCompleteMessageLog: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.getCompleteMessageLog();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getMessageLog: {
                    data.enforceInterface(DESCRIPTOR);
                    int index = data.readInt();
                    String result = this.getMessageLog(index);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_sendCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    String command = data.readString();
                    this.sendCommand(command);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_sendCommandRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    String command = data.readString();
                    String arg = data.readString();
                    int result = this.sendCommandRequest(command, arg);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_sendRequest: {
                    data.enforceInterface(DESCRIPTOR);
                    String request = data.readString();
                    String arg = data.readString();
                    int result = this.sendRequest(request, arg);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_fetchQueryResult: {
                    data.enforceInterface(DESCRIPTOR);
                    String result = this.fetchQueryResult();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_sendConfig: {
                    data.enforceInterface(DESCRIPTOR);
                    // The Proxy writes 1 before a Bundle and 0 for null. Reading that marker first
                    // decides whether a Bundle follows, so a null config reaches sendConfig as
                    // null instead of an empty Bundle.
                    Bundle config = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.sendConfig(config);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getTask: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = this.getTask();
                    reply.writeNoException();
                    // This mirrors the marker scheme of sendConfig in the opposite direction: 1
                    // then the Bundle, or just 0 for null. PARCELABLE_WRITE_RETURN_VALUE marks the
                    // Bundle as a return value for writeToParcel.
                    if ((result != null)) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The caller's binder is wrapped by DownloadCallback.Stub.asInterface. Inside
                    // one process this yields the caller's own object; across processes it yields
                    // a new Proxy; a null binder yields null.
                    DownloadCallback callback = DownloadCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // Across processes asInterface builds a new Proxy on every call, so the object
                    // received here is not the same instance that registerCallback received for
                    // the same caller.
                    DownloadCallback callback = DownloadCallback.Stub.asInterface(data.readStrongBinder());
                    this.unregisterCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Unknown codes go to Binder.onTransact. That handles framework codes and
                    // returns false otherwise, and a false return is what makes a Proxy fall back
                    // to sDefaultImpl.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Calling side of the interface. Each method obtains two Parcels, writes the token and its
         * arguments, and calls transact with flags 0, so the caller blocks until the reply
         * arrives. It then reads any remote exception and the result, and recycles both Parcels in
         * finally.
         */
        private static class Proxy implements DownloadService
        {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public List<String> getLogList() throws RemoteException
            {
                // Parcels come from a shared pool. The finally block returns them on every exit,
                // including the default-impl return and a thrown exception, so the result is read
                // from reply before that block runs.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List<String> result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_getLogList, data, reply, 0);
                    // A false status means the remote did not handle TRANSACTION_getLogList. If a
                    // default is installed, its answer is returned without reading reply.
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getLogList();
                    }
                    // Rethrows an exception that the remote wrote into the reply header; otherwise
                    // it moves past the header so the list can be read.
                    reply.readException();
                    result = reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getCompleteMessageLog() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_getCompleteMessageLog, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getCompleteMessageLog();
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String getMessageLog(int index) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The index is sent as-is; this side does no range check, so the
                    // implementation's handling of a bad index decides the outcome.
                    data.writeInt(index);
                    boolean status = mRemote.transact(Stub.TRANSACTION_getMessageLog, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getMessageLog(index);
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void sendCommand(String command) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(command);
                    boolean status = mRemote.transact(Stub.TRANSACTION_sendCommand, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().sendCommand(command);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public int sendCommandRequest(String request, String argument) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // request and argument must be written in this order, because onTransact reads
                    // the first string as the request and the second as the argument.
                    data.writeString(request);
                    data.writeString(argument);
                    boolean status = mRemote.transact(Stub.TRANSACTION_sendCommandRequest, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().sendCommandRequest(request, argument);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public int sendRequest(String request, String argument) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(request);
                    data.writeString(argument);
                    boolean status = mRemote.transact(Stub.TRANSACTION_sendRequest, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().sendRequest(request, argument);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public String fetchQueryResult() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_fetchQueryResult, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().fetchQueryResult();
                    }
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            public void sendConfig(Bundle config) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The marker written here must precede the Bundle; onTransact reads it first
                    // and unparcels a Bundle only when it is non-zero.
                    if ((config != null)) {
                        data.writeInt(1);
                        config.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(Stub.TRANSACTION_sendConfig, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().sendConfig(config);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public Bundle getTask() throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                Bundle result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean status = mRemote.transact(Stub.TRANSACTION_getTask, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getTask();
                    }
                    reply.readException();
                    // Reads the marker onTransact wrote for getTask: a non-zero marker means a
                    // Bundle follows, and 0 means the implementation returned null.
                    if (0 != reply.readInt()) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }


            public void registerCallback(DownloadCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the other side can call back into it; a null
                    // callback is sent as a null binder and arrives as null.
                    data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = mRemote.transact(Stub.TRANSACTION_registerCallback, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().registerCallback(callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterCallback(DownloadCallback callback) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    boolean status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().unregisterCallback(callback);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Shared by every Proxy instance and read through Stub.getDefaultImpl; it is used only
             * when transact reports the code as unhandled.
             */
            public static DownloadService sDefaultImpl;
        }
    }
}
