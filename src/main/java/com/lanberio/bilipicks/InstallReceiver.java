/*
 * Turns the package installer's status broadcast for a committed update session into an action.
 * Pending user action opens the system confirmation screen, and success needs nothing more. Any
 * other status is shown on the page through the live MainActivity.
 */
package com.lanberio.bilipicks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Parcelable;

public class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status counts as a failure, so it is reported as an error.
        final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            final Parcelable next = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (next instanceof Intent) {
                final Intent confirm = (Intent) next;
                // A broadcast receiver's context has no task of its own, so the confirmation
                // activity needs NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            return;
        }
        final String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        final MainActivity activity = MainActivity.current;
        if (activity != null) {
            activity.updateState("error", status == PackageInstaller.STATUS_FAILURE_ABORTED ? "取消了安装" : "安装没成功" + (message == null ? "" : "：" + message));
        }
    }
}
