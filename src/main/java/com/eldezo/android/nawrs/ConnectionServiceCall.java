/*
 * Declares a binder interface with no methods of its own, used to pass a typed handle between
 * processes. The nested Stub is the local Binder object, and asInterface turns a raw IBinder back
 * into this interface. If the binder lives in the same process, asInterface returns the object
 * itself; otherwise it wraps the binder in the private Proxy. onTransact answers only the
 * descriptor query and hands every other code to Binder.
 */
package com.eldezo.android.nawrs;

public interface ConnectionServiceCall extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.eldezo.android.nawrs.ConnectionServiceCall
{
/**
 * Both sides must use this same string, because lookup and the descriptor reply both depend on it.
 */
private static final java.lang.String DESCRIPTOR = "com.eldezo.android.nawrs.ConnectionServiceCall";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.eldezo.android.nawrs.ConnectionServiceCall interface,
 * generating a proxy if needed.
 */
public static com.eldezo.android.nawrs.ConnectionServiceCall asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
// This finds the object attached in the constructor only when the binder is local, so same-process
// callers avoid the Proxy.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.eldezo.android.nawrs.ConnectionServiceCall))) {
return ((com.eldezo.android.nawrs.ConnectionServiceCall)iin);
}
return new com.eldezo.android.nawrs.ConnectionServiceCall.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
}
// Codes other than INTERFACE_TRANSACTION get Binder's default handling.
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.eldezo.android.nawrs.ConnectionServiceCall
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
}
}
}
