/*
 * Overrides the provider-wide updateAppWidget so that it forwards to the id-array overload with
 * getAppWidgetIds(provider), which reaches every widget bound through createWidget.
 */
package rhpa.DDay;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen's part: views pushed to a provider go to every widget placed for it. */
@Implements(AppWidgetManager.class)
public class ShadowHomeScreen extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
