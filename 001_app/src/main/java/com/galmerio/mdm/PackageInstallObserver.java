package com.galmerio.mdm;

import a.b.a.b_2;

/**
 * Subclasses supply packageInstalled, which receives the package name and a result code.
 */
public abstract class PackageInstallObserver extends b_2.a_2 {
    @Override public abstract void packageInstalled(String packageName, int returnCode);
}
