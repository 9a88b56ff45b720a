/*
 * Defines a Binder IPC interface through which one process delivers five cloud-game callbacks to
 * another: orientation, text messages, user data, remote input bytes and statistics text. On the
 * calling side, asInterface hands back a Proxy that writes the interface token and the arguments
 * into a Parcel and sends them under a numeric transaction code. On the receiving side,
 * Stub.onTransact checks the token, reads the arguments back in the same order and calls the
 * abstract method that the implementing class supplies. Both sides depend on the shared descriptor
 * and transaction codes. Each call blocks until the reply arrives, and readException rethrows any
 * exception that the receiver reported.
 */
package app.zennorio.aidl;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 *云游戏AIDL接口
 */
public interface CasAidlListener extends IInterface {

    /**
     *onOrientationChanged 回调
     *
     * @param orientation 屏幕方向
     * @throws RemoteException 服务异常
     */
    void onOrientationChanged(int orientation) throws RemoteException;

    /**
     *onMessageReceived 回调
     *
     * @param messageId 消息ID
     * @param message   消息内容
     * @throws RemoteException 服务异常
     */
    void onMessageReceived(int messageId, String message) throws RemoteException;

    /**
     *onDataReceived 回调
     *
     * @param userData 用户数据
     * @throws RemoteException 服务异常
     */
    void onDataReceived(byte[] userData) throws RemoteException;

    /**
     *onRemoteInputReceived 回调
     *
     * @param inputData 远程输入消息
     * @throws RemoteException 服务异常
     */
    void onRemoteInputReceived(byte[] inputData) throws RemoteException;

    /**
     *onReceiveStatData 回调
     *
     * @param statData 统计信息
     * @throws RemoteException 服务异常
     */
    void onReceiveStatData(String statData) throws RemoteException;

    /**
     *声明Stub抽象类型
     */
    abstract class Stub extends Binder implements CasAidlListener {

        /**
         * Interface token written at the start of every request and checked by enforceInterface.
         * Both processes must use the same string, or every call is rejected.
         */
        private static final java.lang.String DESCRIPTOR = "com.huawei.zennorio.ICASAidlListener";

        /**
         * Transaction codes 1 to 5 are the only link between a Proxy method and the matching case
         * in onTransact. Changing a code on one side only would run the wrong callback with
         * misread arguments.
         */
        static final int TRANSACTION_onOrientationChanged = 1;

        static final int TRANSACTION_onMessageReceived = 2;

        static final int TRANSACTION_onDataReceived = 3;

        static final int TRANSACTION_onRemoteInputReceived = 4;

        static final int TRANSACTION_onReceiveStatData = 5;

        /**
         * attachInterface registers this object under DESCRIPTOR, so a queryLocalInterface in the
         * same process finds it and skips marshalling.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         *asInterface接口，将服务端的Binder对象转换成客户端所需的AIDL接口类型的对象,并判断是进程内调用还是跨进程通信
         *
         * @param obj 服务端的Binder实例
         * @return CasAidlListener实例
         */
        public static CasAidlListener asInterface(android.os.IBinder obj) {
            // A null binder gives a null listener, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            // A non-null local interface means the binder lives in this process, and the object is
            // returned for direct calls.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof CasAidlListener))) {
                return ((CasAidlListener) iin);
            }
            // Any other binder is a remote one, so calls are wrapped in a Proxy that marshals them
            // through transact.
            return new CasAidlListener.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is itself the Binder, so the object is returned as its own transport.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            switch (code) {
                // The framework uses this code to ask for the interface name, and it is answered
                // with the descriptor and no token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(descriptor);
                    return true;
                case TRANSACTION_onOrientationChanged:
                    // Arguments must be read in the exact order the Proxy wrote them: an int, then
                    // a string for messages, and one length-prefixed byte array for user data
                    // and remote input.
                    data.enforceInterface(descriptor);
                    int orientation = data.readInt();
                    this.onOrientationChanged(orientation);
                    // Writes the success header that the Proxy's reply.readException consumes.
                    // Without it the caller could not read the reply.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onMessageReceived:
                    data.enforceInterface(descriptor);
                    int messageId = data.readInt();
                    String message = data.readString();
                    this.onMessageReceived(messageId, message);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onDataReceived:
                    data.enforceInterface(descriptor);
                    // createByteArray reads the length prefix written by writeByteArray, and it
                    // yields null when the sender passed a null array.
                    byte[] userData = data.createByteArray();
                    this.onDataReceived(userData);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onRemoteInputReceived:
                    data.enforceInterface(descriptor);
                    byte[] inputData = data.createByteArray();
                    this.onRemoteInputReceived(inputData);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onReceiveStatData:
                    data.enforceInterface(descriptor);
                    String stat = data.readString();
                    this.onReceiveStatData(stat);
                    reply.writeNoException();
                    return true;
                default:
                    // Codes outside 1 to 5 go to the Binder base class, which handles the
                    // framework's own codes and reports the rest as not handled.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Proxy stands in for the listener on the calling side of a remote binder. Each method is
         * a synchronous call that waits for the reply.
         */
        public static class Proxy implements CasAidlListener {
            public android.os.IBinder remote;

            public Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void onOrientationChanged(int orientation) throws android.os.RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block, so
                // they are returned even when transact or readException throws.
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    // The token must come before the arguments, because onTransact checks it first
                    // with enforceInterface.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(orientation);
                    // Flags 0 makes this a two-way call, so the thread blocks until the receiver's
                    // onTransact returns.
                    remote.transact(TRANSACTION_onOrientationChanged, data, reply, 0);
                    // Rethrows, in this process, an exception that the receiving side wrote into
                    // the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessageReceived(int messageId, java.lang.String message) throws android.os.RemoteException {
                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(messageId);
                    data.writeString(message);
                    remote.transact(TRANSACTION_onMessageReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }


            @Override
            public void onDataReceived(byte[] userData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the array length and then the bytes. A null array is written as
                    // length -1 and arrives as null.
                    data.writeByteArray(userData);
                    remote.transact(TRANSACTION_onDataReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRemoteInputReceived(byte[] inputData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(inputData);
                    remote.transact(TRANSACTION_onRemoteInputReceived, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onReceiveStatData(String jsonStr) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The statistics string is sent as it is. StatReportTask produces it as JSON
                    // text.
                    data.writeString(jsonStr);
                    remote.transact(TRANSACTION_onReceiveStatData, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
