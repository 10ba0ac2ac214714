/*
 * Binder stub for uninstall results; subclasses implement packageDeleted to handle them.
 */
package com.galmerio.mdm;

import android.content.pm.IPackageDeleteObserver;

public abstract class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
    @Override public abstract void packageDeleted(String packageName, int returnCode);
}
