/*
 * Empty Binder subclass that LocalService returns to bound clients.
 */
package video.format.converter.view;

import android.os.Binder;

public class LocalBinder extends Binder
{
}
