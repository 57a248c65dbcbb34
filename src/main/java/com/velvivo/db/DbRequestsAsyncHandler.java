/*
 * Relays AsyncQueryHandler query results to a listener that is held only through a weak reference,
 * so the handler does not keep the listener reachable.
 */
package com.velvivo.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

import java.lang.ref.WeakReference;

public class DbRequestsAsyncHandler extends AsyncQueryHandler {
	private WeakReference<AsyncQueryListener> mListener;
	
	public interface AsyncQueryListener {
		public void onQueryComplete(int token, Object cookie, Cursor cursor);
	}
	
	public DbRequestsAsyncHandler(ContentResolver cresolver) {
		super(cresolver);
	}

	public DbRequestsAsyncHandler(ContentResolver cresolver, AsyncQueryListener listener) {
		super(cresolver);
		mListener = new WeakReference<>(listener);
	}
	
	public void setQueryListener(AsyncQueryListener listener) {
		mListener = new WeakReference<>(listener);
	}
	
	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// If no listener was set, or it has been collected, the cursor is closed here so it does
		// not leak; when a listener exists, closing the cursor is left to it.
		AsyncQueryListener listener = mListener != null ? mListener.get() : null;
		if (listener!=null) {
			listener.onQueryComplete(token, cookie, cursor);
		} else {
			if (cursor!=null)	cursor.close();
		}
	}
}
