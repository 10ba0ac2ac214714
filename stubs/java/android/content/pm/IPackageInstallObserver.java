// Stand-in for the platform's hidden IPackageInstallObserver, which the Android 15 classes used
// here no longer hold: the install observer PackageInstallObserver extends, as a local binder.
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one has no onTransact, so only in-process calls arrive.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
