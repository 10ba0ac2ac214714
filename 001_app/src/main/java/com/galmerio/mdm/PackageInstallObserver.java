/*
 * Binder stub for install results; subclasses implement packageInstalled to handle them.
 */
package com.galmerio.mdm;

import android.content.pm.IPackageInstallObserver;

public abstract class PackageInstallObserver extends IPackageInstallObserver.Stub {
    @Override public abstract void packageInstalled(String packageName, int returnCode);
}
