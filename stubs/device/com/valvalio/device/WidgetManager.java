// Stands in for the phone's app-widget service where Robolectric's app-widget manager leaves a gap: an update sent
// for a provider's ComponentName reaches every placed widget of that provider. Tests of widgets name it in
// @Config(shadows = WidgetManager.class).
package com.valvalio.device;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class WidgetManager extends ShadowAppWidgetManager {
	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
