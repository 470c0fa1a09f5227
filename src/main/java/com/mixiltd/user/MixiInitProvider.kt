/*
 * Provides a process-wide application context and registers the decline listener once per process,
 * before any activity starts. Every data operation is an empty stub.
 */
package com.mixiltd.user

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import app.callnotify.CallRejectHelper
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin

/** Created by Android at process start: keeps the application context and hooks call declines. */
class MixiInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // Keeps the application context instead of the provider; it stays null if context is
        // absent.
        appContext = context?.applicationContext
        // Registering here lets declines reach CallRejectHelper even when no activity is running.
        FlutterCallkitIncomingPlugin.registerEventCallback(CallRejectHelper.declineListener)
        return true
    }

    /**
     * Returns no rows, because the provider serves no data.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    companion object {
        /**
         * Volatile, so other threads see the value once it has been set.
         */
        @Volatile
        var appContext: Context? = null
    }
}
