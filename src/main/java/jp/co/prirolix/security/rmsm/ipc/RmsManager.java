/*
 * Written in the shape that the AIDL compiler gives RmsManager.aidl (interface, Stub, Proxy).
 */
package jp.co.prirolix.security.rmsm.ipc;

/**
 * Binder interface of RemoteMediaServerManagerService (bound through the
 * "jp.co.prirolix.dlna.rmsm.api.s0002.action.SPECIFY" action).
 */
public interface RmsManager extends android.os.IInterface
{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements jp.co.prirolix.security.rmsm.ipc.RmsManager
    {
        /**
         * Interface token shared by both ends. Every Proxy call writes it as the first item of the
         * request, and each onTransact case checks it with enforceInterface. attachInterface and
         * queryLocalInterface also use it as the lookup key. If the two sides disagree on this
         * string, enforceInterface rejects every call and asInterface never finds the local
         * object.
         */
        private static final java.lang.String DESCRIPTOR = "jp.co.prirolix.security.rmsm.ipc.RmsManager";
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface hand back the stub itself, instead of a Proxy, when the caller runs in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }
        /**
         * Cast an IBinder object into an jp.co.prirolix.security.rmsm.ipc.RmsManager interface,
         * generating a proxy if needed.
         */
        public static jp.co.prirolix.security.rmsm.ipc.RmsManager asInterface(android.os.IBinder obj)
        {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before use.
            if ((obj==null)) {
                return null;
            }
            // The lookup succeeds only in the process where the Stub was constructed. There the
            // caller gets the implementation object itself, and its methods run directly, without
            // Parcel marshalling or onTransact.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test covers some other IInterface having been attached under the same
            // descriptor; in that case control falls through to a Proxy.
            if (((iin!=null)&&(iin instanceof jp.co.prirolix.security.rmsm.ipc.RmsManager))) {
                return ((jp.co.prirolix.security.rmsm.ipc.RmsManager)iin);
            }
            // Any other binder, normally one from another process, is wrapped in a Proxy that
            // turns each method call into a transact with the matching TRANSACTION_ code.
            return new jp.co.prirolix.security.rmsm.ipc.RmsManager.Stub.Proxy(obj);
        }
        @Override public android.os.IBinder asBinder()
        {
            // The stub is its own binder, so the binder handed out for this service is this very
            // object.
            return this;
        }
        /**
         * Service-side dispatch. Each case reads the arguments in exactly the order the matching
         * Proxy method wrote them, calls the implementation, then writes a no-exception header
         * followed by any result. Returning true marks the code as handled. For example, code
         * FIRST_CALL_TRANSACTION + 5 reads one string, calls getServerSettings with it, and writes
         * 0, or 1 followed by the settings.
         */
        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code)
            {
                // The standard interface query is answered with the descriptor alone and, unlike
                // the method cases, does not check an interface token.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_getMediaServers:
                {
                    // enforceInterface consumes the token that Proxy wrote first and throws
                    // SecurityException if it is not DESCRIPTOR. No argument is read from a
                    // request meant for another interface.
                    data.enforceInterface(descriptor);
                    java.util.List<jp.co.prirolix.upnp.MediaServerInfo> _result = this.getMediaServers();
                    // The no-exception header must come before the result, because Proxy calls
                    // readException before it reads anything else.
                    reply.writeNoException();
                    // writeTypedList writes the element count (or -1 for a null list), then each
                    // element behind a presence flag. Proxy rebuilds the list with
                    // createTypedArrayList, so a null list arrives as null and an empty list as an
                    // empty list.
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getMediaServer:
                {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    jp.co.prirolix.upnp.MediaServerInfo _result = this.getMediaServer(_arg0);
                    reply.writeNoException();
                    // Nullable return values travel behind a flag int: 1 followed by the object,
                    // or 0 alone for null. Proxy.getMediaServer reads this flag before deciding
                    // whether to call CREATOR.
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // return value; Proxy writes arguments with flags 0 instead.
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_registerRecord:
                {
                    data.enforceInterface(descriptor);
                    jp.co.prirolix.security.rmsm.ipc.RegistrationRecord _arg0;
                    // Parcelable arguments arrive behind the same flag int. A 0 means the caller
                    // passed null, and registerRecord then receives null, so the implementation
                    // has to accept it. Otherwise RegistrationRecord.CREATOR reads the access type
                    // first and may build a VirtualIpRegistrationRecord rather than the base
                    // class.
                    if ((0!=data.readInt())) {
                        _arg0 = jp.co.prirolix.security.rmsm.ipc.RegistrationRecord.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.registerRecord(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addMediaServer:
                {
                    data.enforceInterface(descriptor);
                    jp.co.prirolix.upnp.MediaServerInfo _arg0;
                    if ((0!=data.readInt())) {
                        // The MediaServerInfo arguments of add, remove and update all use this
                        // flag-then-object layout, read back by MediaServerInfo.CREATOR.
                        _arg0 = jp.co.prirolix.upnp.MediaServerInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.addMediaServer(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setDiscoveryEnabled:
                {
                    data.enforceInterface(descriptor);
                    boolean _arg0;
                    // Booleans cross as ints; any non-zero value counts as true, matching Proxy
                    // writing 1 or 0.
                    _arg0 = (0!=data.readInt());
                    this.setDiscoveryEnabled(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getServerSettings:
                {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    jp.co.prirolix.security.rmsm.ipc.ServerSettings _result = this.getServerSettings(_arg0);
                    reply.writeNoException();
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_removeMediaServer:
                {
                    data.enforceInterface(descriptor);
                    jp.co.prirolix.upnp.MediaServerInfo _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = jp.co.prirolix.upnp.MediaServerInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.removeMediaServer(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_isDiscoveryEnabled:
                {
                    data.enforceInterface(descriptor);
                    boolean _result = this.isDiscoveryEnabled();
                    reply.writeNoException();
                    // The result goes back as 1 for true and 0 for false, and
                    // Proxy.isDiscoveryEnabled turns it back into a boolean.
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getServerStatuses:
                {
                    data.enforceInterface(descriptor);
                    // Statuses use the same typed-list layout as getMediaServers, so a null list
                    // returned here reaches the client as null.
                    java.util.List<jp.co.prirolix.security.rmsm.ipc.ServerStatus> _result = this.getServerStatuses();
                    reply.writeNoException();
                    reply.writeTypedList(_result);
                    return true;
                }
                case TRANSACTION_getRegistration:
                {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    // A returned record is written through the writeToParcel of its runtime class.
                    // RegistrationRecord's version puts the access type first, and the client's
                    // CREATOR uses that type to pick the class.
                    jp.co.prirolix.security.rmsm.ipc.RegistrationRecord _result = this.getRegistration(_arg0);
                    reply.writeNoException();
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_updateMediaServer:
                {
                    data.enforceInterface(descriptor);
                    jp.co.prirolix.upnp.MediaServerInfo _arg0;
                    if ((0!=data.readInt())) {
                        _arg0 = jp.co.prirolix.upnp.MediaServerInfo.CREATOR.createFromParcel(data);
                    }
                    else {
                        _arg0 = null;
                    }
                    this.updateMediaServer(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeRegistration:
                {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    // A null udn is carried as a null string, and readString returns it as null,
                    // so removeRegistration can receive null.
                    _arg0 = data.readString();
                    this.removeRegistration(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_resetServer:
                {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.resetServer(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getServerStatus:
                {
                    data.enforceInterface(descriptor);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    jp.co.prirolix.security.rmsm.ipc.ServerStatus _result = this.getServerStatus(_arg0);
                    reply.writeNoException();
                    if ((_result!=null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                {
                    // Codes outside this interface go to Binder.onTransact, which handles the
                    // standard system transactions and returns false for anything else.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        /**
         * Client-side implementation, used when the service lives in another process. Every method
         * follows the same steps: obtain request and reply Parcels and write DESCRIPTOR, then the
         * arguments in the order onTransact reads them. It then transacts synchronously, lets
         * readException rethrow a failure reported by the service, reads the result, and recycles
         * both Parcels in finally. The Proxy keeps no state besides the remote binder.
         */
        private static class Proxy implements jp.co.prirolix.security.rmsm.ipc.RmsManager
        {
            private android.os.IBinder mRemote;
            Proxy(android.os.IBinder remote)
            {
                // Holds the remote binder for the Proxy's whole lifetime; calls made after the
                // service process has gone fail in transact with a RemoteException.
                mRemote = remote;
            }
            @Override public android.os.IBinder asBinder()
            {
                // Returns the remote binder, not this Proxy, so callers can compare or link to the
                // underlying service object.
                return mRemote;
            }
            public java.lang.String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }
            @Override public java.util.List<jp.co.prirolix.upnp.MediaServerInfo> getMediaServers() throws android.os.RemoteException
            {
                // Parcels come from a shared pool and must be returned with recycle; the finally
                // block does this even when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<jp.co.prirolix.upnp.MediaServerInfo> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes this a blocking call: the thread waits until the service's
                    // onTransact has filled _reply. Calling it from a thread that must stay
                    // responsive stalls that thread until the service returns.
                    mRemote.transact(Stub.TRANSACTION_getMediaServers, _data, _reply, 0);
                    // readException reads the header written by writeNoException. If the service
                    // side reported an exception instead, it is rethrown here and _result is never
                    // assigned.
                    _reply.readException();
                    // A -1 count, written for a null list on the service side, gives null here, so
                    // callers of getMediaServers must allow for a null list.
                    _result = _reply.createTypedArrayList(jp.co.prirolix.upnp.MediaServerInfo.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public jp.co.prirolix.upnp.MediaServerInfo getMediaServer(java.lang.String udn) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                jp.co.prirolix.upnp.MediaServerInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    mRemote.transact(Stub.TRANSACTION_getMediaServer, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag written by onTransact; 0 means the service returned
                    // null, and CREATOR is then not called.
                    if ((0!=_reply.readInt())) {
                        _result = jp.co.prirolix.upnp.MediaServerInfo.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void registerRecord(jp.co.prirolix.security.rmsm.ipc.RegistrationRecord info) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence flag before the record so onTransact can tell null from
                    // a value. info's writeToParcel then lays out the fields that
                    // RegistrationRecord.CREATOR reads on the service side.
                    if ((info!=null)) {
                        _data.writeInt(1);
                        // Flags 0 marks the object as an argument rather than a return value.
                        info.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_registerRecord, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void addMediaServer(jp.co.prirolix.upnp.MediaServerInfo msInfo) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((msInfo!=null)) {
                        _data.writeInt(1);
                        msInfo.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_addMediaServer, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void setDiscoveryEnabled(boolean b) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is sent as 1 or 0 and read back by the service as non-zero
                    // meaning true.
                    _data.writeInt(((b)?(1):(0)));
                    mRemote.transact(Stub.TRANSACTION_setDiscoveryEnabled, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public jp.co.prirolix.security.rmsm.ipc.ServerSettings getServerSettings(java.lang.String udn) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                jp.co.prirolix.security.rmsm.ipc.ServerSettings _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    mRemote.transact(Stub.TRANSACTION_getServerSettings, _data, _reply, 0);
                    _reply.readException();
                    if ((0!=_reply.readInt())) {
                        // ServerSettings.CREATOR must read exactly what the service's
                        // ServerSettings.writeToParcel wrote, because nothing else in the reply
                        // marks where the object ends.
                        _result = jp.co.prirolix.security.rmsm.ipc.ServerSettings.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void removeMediaServer(jp.co.prirolix.upnp.MediaServerInfo msInfo) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((msInfo!=null)) {
                        _data.writeInt(1);
                        msInfo.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_removeMediaServer, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public boolean isDiscoveryEnabled() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isDiscoveryEnabled, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int is taken as true; onTransact only ever writes 1 or 0 here.
                    _result = (0!=_reply.readInt());
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public java.util.List<jp.co.prirolix.security.rmsm.ipc.ServerStatus> getServerStatuses() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.List<jp.co.prirolix.security.rmsm.ipc.ServerStatus> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getServerStatuses, _data, _reply, 0);
                    _reply.readException();
                    // The same null-or-list rule as getMediaServers applies, with the elements
                    // built by ServerStatus.CREATOR.
                    _result = _reply.createTypedArrayList(jp.co.prirolix.security.rmsm.ipc.ServerStatus.CREATOR);
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public jp.co.prirolix.security.rmsm.ipc.RegistrationRecord getRegistration(java.lang.String udn) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                jp.co.prirolix.security.rmsm.ipc.RegistrationRecord _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    mRemote.transact(Stub.TRANSACTION_getRegistration, _data, _reply, 0);
                    _reply.readException();
                    if ((0!=_reply.readInt())) {
                        // RegistrationRecord.CREATOR chooses the class from the leading access
                        // type. The caller may receive a VirtualIpRegistrationRecord and should
                        // test with instanceof before casting.
                        _result = jp.co.prirolix.security.rmsm.ipc.RegistrationRecord.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
            @Override public void updateMediaServer(jp.co.prirolix.upnp.MediaServerInfo msInfo) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((msInfo!=null)) {
                        _data.writeInt(1);
                        // Update shares the add and remove layout: a flag int, then the
                        // MediaServerInfo fields, written with flags 0 because it is an argument.
                        msInfo.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_updateMediaServer, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void removeRegistration(java.lang.String udn) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The udn is written as a plain string and may be null. No result follows, but
                    // readException still surfaces a failure from the service.
                    _data.writeString(udn);
                    mRemote.transact(Stub.TRANSACTION_removeRegistration, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public void resetServer(java.lang.String udn) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // resetServer returns nothing, so the reply holds only the exception header.
                    _data.writeString(udn);
                    mRemote.transact(Stub.TRANSACTION_resetServer, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
            @Override public jp.co.prirolix.security.rmsm.ipc.ServerStatus getServerStatus(java.lang.String udn) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                jp.co.prirolix.security.rmsm.ipc.ServerStatus _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(udn);
                    mRemote.transact(Stub.TRANSACTION_getServerStatus, _data, _reply, 0);
                    _reply.readException();
                    if ((0!=_reply.readInt())) {
                        // ServerStatus is decoded only when the flag is non-zero; otherwise
                        // getServerStatus returns null.
                        _result = jp.co.prirolix.security.rmsm.ipc.ServerStatus.CREATOR.createFromParcel(_reply);
                    }
                    else {
                        _result = null;
                    }
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
        /**
         * Transaction codes start at FIRST_CALL_TRANSACTION and follow declaration order; for
         * example, getServerSettings is FIRST_CALL_TRANSACTION + 5. Client and service must use
         * the same numbering. Inserting or reordering a method shifts every later code, and a peer
         * that numbers them differently would have onTransact run the wrong case.
         */
        static final int TRANSACTION_getMediaServers = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getMediaServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_registerRecord = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_addMediaServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setDiscoveryEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getServerSettings = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_removeMediaServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_isDiscoveryEnabled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getServerStatuses = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
        static final int TRANSACTION_getRegistration = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
        static final int TRANSACTION_updateMediaServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
        static final int TRANSACTION_removeRegistration = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
        static final int TRANSACTION_resetServer = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
        static final int TRANSACTION_getServerStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    }
    /**
     * A remote caller may receive null as well as an empty list, because the typed-list layout
     * keeps the two apart.
     */
    public java.util.List<jp.co.prirolix.upnp.MediaServerInfo> getMediaServers() throws android.os.RemoteException;
    public jp.co.prirolix.upnp.MediaServerInfo getMediaServer(java.lang.String udn) throws android.os.RemoteException;
    /**
     * Accepts null: Proxy sends a 0 flag and onTransact passes null on to the implementation.
     */
    public void registerRecord(jp.co.prirolix.security.rmsm.ipc.RegistrationRecord info) throws android.os.RemoteException;
    public void addMediaServer(jp.co.prirolix.upnp.MediaServerInfo msInfo) throws android.os.RemoteException;
    /**
     * Paired with isDiscoveryEnabled; both move the value as a 1 or 0 int.
     */
    public void setDiscoveryEnabled(boolean b) throws android.os.RemoteException;
    public jp.co.prirolix.security.rmsm.ipc.ServerSettings getServerSettings(java.lang.String udn) throws android.os.RemoteException;
    public void removeMediaServer(jp.co.prirolix.upnp.MediaServerInfo msInfo) throws android.os.RemoteException;
    public boolean isDiscoveryEnabled() throws android.os.RemoteException;
    public java.util.List<jp.co.prirolix.security.rmsm.ipc.ServerStatus> getServerStatuses() throws android.os.RemoteException;
    /**
     * May return a subclass chosen by the record's access type, or null.
     */
    public jp.co.prirolix.security.rmsm.ipc.RegistrationRecord getRegistration(java.lang.String udn) throws android.os.RemoteException;
    public void updateMediaServer(jp.co.prirolix.upnp.MediaServerInfo msInfo) throws android.os.RemoteException;
    public void removeRegistration(java.lang.String udn) throws android.os.RemoteException;
    public void resetServer(java.lang.String udn) throws android.os.RemoteException;
    /**
     * Returns null when the implementation returns null; getServerStatuses is the list form of the
     * same data.
     */
    public jp.co.prirolix.security.rmsm.ipc.ServerStatus getServerStatus(java.lang.String udn) throws android.os.RemoteException;
}
