/*
 * Adds shared id and user_id column names to the BaseColumns _id column.
 */
package com.velvivo.db;

import android.provider.BaseColumns;

public interface ProjectBaseColumns extends BaseColumns {

    String COLUMN_USER_RAW_ID = "user_id";
    String COLUMN_ID = "id";
}
