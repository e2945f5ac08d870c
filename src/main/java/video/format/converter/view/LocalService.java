/*
 * Bound service whose onBind hands every client the same LocalBinder, created once per service
 * instance.
 */
package video.format.converter.view;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class LocalService extends Service
{
    private LocalBinder binder = new LocalBinder();

	public LocalService() { }

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}
}
