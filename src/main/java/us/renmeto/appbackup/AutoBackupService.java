/*
 * A started service that gives each start to AppBackup.runBackupTask and returns at once.
 */
package us.renmeto.appbackup;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the scheduled backup alarm. Each start copies every installed APK into the backup
 * folder; the copy task stops the service when it is done.
 */
public class AutoBackupService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppBackup.runBackupTask(this);
		// If the process is killed, the system does not restart the service until it is started
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients cannot bind to it; it can only be started.
		return null;
	}
}
