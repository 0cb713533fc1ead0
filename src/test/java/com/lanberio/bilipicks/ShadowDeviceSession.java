/*
 * Test-only shadow of an install session as a device keeps it: the stock one drops the written bytes
 * and, on commit, sends its status receiver at once without a status. This one keeps the bytes and
 * the receiver, through which a test then sends the installer's status.
 */
package com.lanberio.bilipicks;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowDeviceSession extends ShadowPackageInstaller.ShadowSession {
    static ByteArrayOutputStream written;
    static IntentSender committed;

    @Override
    @Implementation
    protected OutputStream openWrite(String name, long offset, long length) {
        return written = new ByteArrayOutputStream();
    }

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
    }
}
