package com.valnofen.kt03.business.kt03.db;

import android.content.Context;

import java.io.File;

/**
 * Clears what the app keeps on the phone.
 */
public class DataCleanManager {

    /**
     * Clears the app's cache, databases, shared preferences and files.
     */
    public static void cleanApplicationData(Context context) {
        cleanInternalCache(context);
        cleanDatabases(context);
        cleanSharedPreference(context);
        cleanFiles(context);
    }

    public static void cleanInternalCache(Context context) {
        deleteFilesByDirectory(context.getCacheDir());
    }

    public static void cleanDatabases(Context context) {
        // deleteDatabase also removes the journal files of each database.
        for (String name : context.databaseList()) {
            context.deleteDatabase(name);
        }
    }

    public static void cleanSharedPreference(Context context) {
        File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (name.endsWith(".xml")) {
                // The preferences are also held in memory by the process; clearing them through
                // the same SharedPreferences keeps a later write from bringing the old values back.
                context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE)
                        .edit().clear().commit();
            }
            file.delete();
        }
    }

    public static void cleanFiles(Context context) {
        deleteFilesByDirectory(context.getFilesDir());
    }

    private static void deleteFilesByDirectory(File directory) {
        if (directory == null || !directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteFilesByDirectory(file);
            }
            file.delete();
        }
    }
}
