package com.torbelio.chebadjel;

import android.app.IntentService;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService that replies through local broadcasts and notes when it is stopped, so that
 * the request it is handling then ends as cancelled.
 */
abstract class ReplyingIntentService extends IntentService
{
	/**
	 * Volatile because onDestroy runs on the main thread while the request is handled on the
	 * worker thread.
	 */
	volatile boolean cancelled = false;
	LocalBroadcastManager localBroadcastManager;

	ReplyingIntentService(String name)
	{
		super(name);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Set before super.onDestroy so the request still running reads it and ends as cancelled.
		cancelled = true;
		super.onDestroy();
	}
}
