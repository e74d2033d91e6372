package com.torbelio.chebadjel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests and Start: starts the app's services with their intents, one
 * instance a service class, runs each service that they start in turn, and records the local
 * broadcasts of the given actions.
 */
final class Host {
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * One controller a service class, kept in creation order, so that order is also the order
	 * destroy tears them down.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private int startId;

	Host(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// A filter matches only if it lists every category of the intent, so broadcasts that carry
		// the default category need this to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context()).registerReceiver(recorder, filter);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			// Created once and reused, so later intents reach the same instance, as on a device.
			controller = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass, controller);
		}
		return (T) controller.get();
	}

	<T extends Service> T start(Class<T> serviceClass, Intent intent) {
		T service = service(serviceClass);
		// Each start gets a new startId, as Android gives.
		services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
		return service;
	}

	/**
	 * Runs the main looper and the services that the app starts until done answers true.
	 */
	void runUntil(BooleanSupplier done) {
		// Gives up after 20 seconds.
		long deadline = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out");
			// Delivers pending broadcasts and work posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			Intent next;
			// Services the app starts are only queued by Robolectric, so run each here in the
			// order started.
			while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				try {
					start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
			}
			try {
				// Lets the services' worker threads move on between checks.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	Intent last(String action) {
		// Newest first, so the latest broadcast of an action is found.
		for (int i = broadcasts.size() - 1; i >= 0; i--)
			if (action.equals(broadcasts.get(i).getAction()))
				return broadcasts.get(i);
		return null;
	}

	void awaitBroadcast(String action) {
		runUntil(() -> last(action) != null);
	}

	/**
	 * Destroys the services, so that none of them hears the broadcasts of a later test.
	 */
	void destroy() {
		// Delivers what is still pending before the services go.
		shadowOf(Looper.getMainLooper()).idle();
		for (ServiceController<? extends Service> controller : services.values())
			controller.destroy();
		LocalBroadcastManager.getInstance(context()).unregisterReceiver(recorder);
	}

	/**
	 * Shows a RecyclerView with a ColumnGridLayoutManager of 3 columns in an Activity, then takes
	 * it off the screen and shows it again.
	 *
	 * @return the span count once it is laid out again
	 */
	static int spanCountOnScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recyclerView = new RecyclerView(activity);
		ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
		recyclerView.setLayoutManager(layoutManager);
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		// Taking the view off the screen and back makes it lay out again, which checks that the
		// column count is kept.
		activity.setContentView(new FrameLayout(activity));
		activity.setContentView(recyclerView);
		shadowOf(Looper.getMainLooper()).idle();
		return layoutManager.getSpanCount();
	}

	/**
	 * Binds a CustomCheckboxPreference to the view that its base makes.
	 *
	 * @return the title of that view
	 */
	static TextView boundPreferenceTitle() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
		preference.setTitle("A title too long to stand on one line of a narrow screen");
		View view = preference.getView(null, new FrameLayout(activity));
		// Taken before binding, so the caller checks the same view the binding changes.
		TextView title = view.findViewById(android.R.id.title);
		preference.onBindViewHolder(new PreferenceViewHolder(view));
		return title;
	}
}
