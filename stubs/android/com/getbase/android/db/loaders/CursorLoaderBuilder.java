// Stand-in for getbase's android-db-commons CursorLoaderBuilder (no androidx release is served):
// forUri(uri).where(selection, args).transform(function).build(context) gives an androidx Loader
// that queries the ContentResolver in the background and hands back function(cursor).
package com.getbase.android.db.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.common.base.Function;

public final class CursorLoaderBuilder {
    private final Uri uri;
    private String selection;
    private String[] selectionArgs;

    private CursorLoaderBuilder(Uri uri) {
        this.uri = uri;
    }

    public static CursorLoaderBuilder forUri(Uri uri) {
        return new CursorLoaderBuilder(uri);
    }

    /** Sets the selection and its arguments; an empty selection selects everything. */
    public CursorLoaderBuilder where(String selection, String... selectionArgs) {
        this.selection = TextUtils.isEmpty(selection) ? null : selection;
        this.selectionArgs = selectionArgs;
        return this;
    }

    public <T> TransformedLoaderBuilder<T> transform(Function<Cursor, T> function) {
        return new TransformedLoaderBuilder<>(this, function);
    }

    public static final class TransformedLoaderBuilder<T> {
        private final CursorLoaderBuilder query;
        private final Function<Cursor, T> function;

        TransformedLoaderBuilder(CursorLoaderBuilder query, Function<Cursor, T> function) {
            this.query = query;
            this.function = function;
        }

        public Loader<T> build(Context context) {
            return new TransformingLoader<>(context, query.uri, query.selection, query.selectionArgs, function);
        }
    }

    /** Queries once per load, applies the function, closes the cursor and keeps the result. */
    private static final class TransformingLoader<T> extends AsyncTaskLoader<T> {
        private final Uri uri;
        private final String selection;
        private final String[] selectionArgs;
        private final Function<Cursor, T> function;
        private T result;
        private boolean loaded;

        TransformingLoader(Context context, Uri uri, String selection, String[] selectionArgs, Function<Cursor, T> function) {
            super(context);
            this.uri = uri;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.function = function;
        }

        @Override
        public T loadInBackground() {
            // In this stub the cursor is closed as soon as the function returns and no content
            // observer is registered, so the result must not read the cursor later and data
            // changes cause no reload; the getbase library's loader keeps the cursor open while
            // its result is in use and reloads when the data changes.
            Cursor cursor = getContext().getContentResolver().query(uri, null, selection, selectionArgs, null);
            try {
                return function.apply(cursor);
            } finally {
                if (cursor != null && !cursor.isClosed()) cursor.close();
            }
        }

        @Override
        public void deliverResult(T data) {
            if (isReset()) return;
            result = data;
            loaded = true;
            if (isStarted()) super.deliverResult(data);
        }

        @Override
        protected void onStartLoading() {
            if (loaded) super.deliverResult(result);
            if (!loaded || takeContentChanged()) forceLoad();
        }

        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        protected void onReset() {
            onStopLoading();
            result = null;
            loaded = false;
        }
    }
}
