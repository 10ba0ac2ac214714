package com.galmerio.mdm;

import a.b.a.a_2;

/**
 * Subclasses supply packageDeleted, which receives the package name and a result code.
 */
public abstract class PackageDeleteObserver extends a_2.a_3 {
    @Override public abstract void packageDeleted(String packageName, int returnCode);
}
