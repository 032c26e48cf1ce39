/*
 * Static entry point that points the engine classes at one site's data and keeps that data
 * current. Configure records the server base, site name and private storage root, creates a shared
 * Volley queue and, when a local version.json exists, reloads the engine through
 * initializeDatabase between the pre- and post-switch listener calls. The stream overload instead
 * unpacks a bundled zip. CheckDataUpdate compares the server's version.json with the local one,
 * and UpdateData downloads and extracts the site zip, keeping a backup to fall back on. All state
 * is static, and both network methods need the URL overload of Configure to have run first.
 */
package velledor.lbs.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.JsonReader;
import android.util.Log;

import lbs.engine.core.Database;
import lbs.engine.core.EngineConfig;
import lbs.engine.core.FileUtils;
import lbs.engine.core.SiteData;
import lbs.engine.core.StoragePaths;
import lbs.engine.core.data.DataStore;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import velledor.lbs.sdk.data.DataRecord;
import velledor.lbs.sdk.provider.DataProvider;
import velledor.lbs.sdk.ui.NavigationOptions;

public class Client {
    /**
     * Reported by UpdateData: progress 1 before the download and 50 if the archive arrives, then
     * exactly one of onFailed or onCompleted.
     */
    public interface DataUpdateCallback {
        void onProgressUpdated(int progress);

        void onFailed(Exception e);

        void onCompleted();
    }

    /**
     * CheckDataUpdate calls exactly one of these per query.
     */
    public interface DataUpdateQueryCallback {
        void onLatestVersion();

        void onUpdateAvailable(String newVersion);

        void onQueryFailed(Exception e);
    }

    /**
     * Configure calls these around each engine reload, passing the new site name.
     */
    public interface SiteSwitchListener {
        void onPreSiteSwitch(String newSite);

        void onPostSiteSwitched(String currentSite);
    }

    /**
     * Stored with a trailing slash so resolve appends under it: a base ending in /api becomes
     * /api/ and yields /api/generated_assets/...; without the slash, resolve would replace the api
     * segment.
     */
    private static URI baseUri;
    private static String siteName;
    /**
     * The URL overload of Configure leaves this null when the configured site has no readable
     * version.json.
     */
    private static String dataVersion;
    /**
     * Created only by the URL overload of Configure and then reused.
     */
    private static RequestQueue requestQueue;

    private static Collection<SiteSwitchListener> siteSwitchListeners = new LinkedList<>();

    private static boolean enabled = false;
    /**
     * Refilled on every successful initializeDatabase and handed out directly by
     * getShareableParameters.
     */
    private static Map<String, Object> shareableParameters = new HashMap<>();

    public static void Configure(String baseUrl, String siteName, Context context) {
        Configure(baseUrl, siteName, new NavigationOptions(), context);
    }

    /**
     * Lombok's SneakyThrows lets the checked URISyntaxException and StreamCorruptedException
     * escape without a throws clause.
     */
    @SneakyThrows
    public static void Configure(String baseUrl, String siteName, NavigationOptions navigationOptions, Context context) {
        {
            // Check internet permission
            if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                // Runtime permission checks exist from API 23; older releases are not checked
                // here.
                throw new SecurityException("Missing permission: android.permission.INTERNET");
            }

            baseUri = new URI(baseUrl + "/");
            Client.siteName = siteName;
            EngineConfig.siteName = siteName;

            // Ends with a separator, matching the path form that UpdateData builds by appending
            // the site name.
            StoragePaths.dataRoot = context.getDir(context.getResources().getString(R.string.data_path), Context.MODE_PRIVATE).getAbsolutePath() + "/";

            // Built on the application context and only once, so repeated Configure calls share
            // one queue that is not tied to the caller's context.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());

            dataVersion = readDataVersion(context);
            // Without a local version file nothing is loaded and no listener is told, but the site
            // and base URL are set so CheckDataUpdate and UpdateData can fetch data.
            if (dataVersion != null) {
                for (SiteSwitchListener listener : siteSwitchListeners) {
                    listener.onPreSiteSwitch(siteName);
                }

                // If the format check fails, the exception escapes after the pre-switch calls, so
                // listeners never get onPostSiteSwitched.
                initializeDatabase(context);

                for (SiteSwitchListener listener : siteSwitchListeners) {
                    listener.onPostSiteSwitched(siteName);
                }
            }
        }
    }

    /**
     * Installs site data from a zip stream instead of the server, with a fixed version string; it
     * sets neither baseUri nor the request queue. On an extraction error the site directory is
     * deleted, the exception is rethrown, and listeners have seen only the pre-switch call.
     */
    public static void Configure(InputStream dataZip, String siteName, Context context) throws IOException {
        Client.siteName = siteName;
        EngineConfig.siteName = siteName;

        new NavigationOptions();

        File dataDir = context.getDir(context.getResources().getString(R.string.data_path), Context.MODE_PRIVATE);
        StoragePaths.dataRoot = dataDir.getAbsolutePath() + "/";

        dataVersion = "defaultdataversion";
        if (dataVersion != null) {
            for (SiteSwitchListener listener : siteSwitchListeners) {
                listener.onPreSiteSwitch(siteName);
            }

            File localDir = new File(dataDir, siteName);
            // Clearing the directory first keeps files from older data out of the new site
            // directory.
            FileUtils.delete(localDir, true);
            localDir.mkdir();

            ZipInputStream zipInputStream = new ZipInputStream(dataZip);
            try {
                byte[] buf = new byte[4096];

                while (true) {
                    ZipEntry ze = zipInputStream.getNextEntry();
                    if (ze == null) break;

                    File targetFile = resolveZipEntry(localDir, ze.getName());
                    if (ze.isDirectory()) {
                        // mkdir creates one level only, and FileOutputStream needs an existing
                        // parent, so the archive must list each directory before its contents; a
                        // directory entry that already exists also fails.
                        if (!targetFile.mkdir()) {
                            throw new IOException("Failed to create directory: " + targetFile.getPath());
                        }
                    } else {
                        try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                            int read;
                            while ((read = zipInputStream.read(buf, 0, buf.length)) != -1) outputStream.write(buf, 0, read);
                        }
                        zipInputStream.closeEntry();
                    }
                }

                // Closing the zip stream also closes the caller's dataZip.
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                FileUtils.delete(localDir, true);
                throw e;
            }

            initializeDatabase(context);

            for (SiteSwitchListener listener : siteSwitchListeners) {
                listener.onPostSiteSwitched(siteName);
            }
        }
    }

    /**
     * A missing local version counts as an update. Versions are compared as strings, so they must
     * sort lexically; remote 10 against local 9, for example, compares below zero and reports
     * onLatestVersion. A response without data_version reports onQueryFailed.
     */
    public static void CheckDataUpdate(String site, DataUpdateQueryCallback callback, Context context) {
        final String localVersion = readLocalDataVersion(site, context);
        String url = baseUri.resolve("generated_assets/" + site + "/offline_data/version.json").toString();
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            String currentVersion = response.getString("data_version");
                            if (localVersion == null || currentVersion.compareTo(localVersion) > 0) {
                                callback.onUpdateAvailable(currentVersion);
                            } else {
                                callback.onLatestVersion();
                            }
                        } catch (JSONException e) {
                            callback.onQueryFailed(e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onQueryFailed(error);
                    }
                });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Uses the site from the last Configure.
     */
    public static void CheckDataUpdate(DataUpdateQueryCallback callback, Context context) {
        CheckDataUpdate(siteName, callback, context);
    }

    public static void UpdateData(DataUpdateCallback callback, Context context) {
        UpdateData(siteName, callback, context);
    }

    /**
     * Moves the current site directory aside as site.bak, then downloads the site zip and extracts
     * it into a fresh directory. On success the backup is removed and, if this is the configured
     * site, the engine is reloaded. On any failure the partial directory is deleted and the backup
     * renamed back.
     */
    public static void UpdateData(final String site, final DataUpdateCallback callback, final Context context) {
        final String rootPath = context.getDir(context.getResources().getString(R.string.data_path), Context.MODE_PRIVATE).getAbsolutePath() + "/";
        File localDir = new File(rootPath + site);
        final File backupDir = new File(rootPath + site + ".bak");

        // If the rename fails the old data is deleted, so a later failure has no backup to
        // restore.
        if (localDir.exists() && !localDir.renameTo(backupDir)) {
            Log.w("velledor.sdk.Client", "Backup data directory failed. Remove instead");
            FileUtils.delete(localDir, true);
        }
        localDir.mkdir();

        callback.onProgressUpdated(1);

        final File targetDir = localDir;
        String url = baseUri.resolve("generated_assets/" + site + "/offline_data/current_data.zip").toString();
        ZipDataRequest zipDataRequest = new ZipDataRequest(url, new Response.Listener<ByteArrayInputStream>() {
            @Override
            public void onResponse(ByteArrayInputStream response) {
                callback.onProgressUpdated(50);

                final int bufferSize = 4096;

                ZipInputStream zipInputStream = new ZipInputStream(response);
                try {
                    byte[] buf = new byte[bufferSize];

                    while (true) {
                        ZipEntry ze = zipInputStream.getNextEntry();
                        if (ze == null) break;

                        // Each entry is checked to stay under targetDir before anything is
                        // written.
                        File file = resolveZipEntry(targetDir, ze.getName());
                        if (ze.isDirectory()) {
                            // mkdirs also creates missing parents, but it returns false for a
                            // directory that already exists, which aborts the update.
                            if (!file.mkdirs()) {
                                throw new IOException("Failed to create directory: " + file.getPath());
                            }
                        } else {
                            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                                int read;
                                while ((read = zipInputStream.read(buf, 0, buf.length)) > 0) outputStream.write(buf, 0, read);
                            }
                            zipInputStream.closeEntry();
                        }
                    }

                    zipInputStream.close();
                    // The backup is discarded only after every entry has been written.
                    FileUtils.delete(backupDir, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    FileUtils.delete(targetDir, true);
                    // Restores the previous data; when there was no backup the rename fails and
                    // the site directory is left absent.
                    backupDir.renameTo(targetDir);
                    callback.onFailed(e);
                    return;
                }

                // Updating another site only replaces its files; no reload or version change
                // happens.
                if (site.equals(siteName)) {
                    dataVersion = readDataVersion(context);
                    try {
                        // A failed format check here reports onFailed, but the new files stay in
                        // place and the backup is already gone.
                        initializeDatabase(context);
                    } catch (StreamCorruptedException e) {
                        callback.onFailed(e);
                        return;
                    }
                }

                callback.onCompleted();
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        FileUtils.delete(targetDir, true);
                        // Network failures undo the prepared directory the same way as extraction
                        // failures.
                        backupDir.renameTo(targetDir);
                        callback.onFailed(error);
                    }
                });

        requestQueue.add(zipDataRequest);
    }

    private static void initializeDatabase(Context context) throws StreamCorruptedException {
        // The four stores load before the format is checked; an invalid format throws before
        // initShareableParameters, so shareable parameters keep their old values.
        Database.load();
        EngineConfig.reload();
        SiteData.load();
        DataStore.load();

        if (!Database.isFormatValid()) {
            throw new StreamCorruptedException("Unknown database format");
        }

        initShareableParameters();
    }

    /**
     * Compares canonical paths so ../ segments and symlinks are resolved: with base /d/site, entry
     * ../x gives /d/x and is rejected. The separator appended to the base keeps a sibling such as
     * /d/site2 from passing the prefix test.
     */
    private static File resolveZipEntry(File baseDir, String entryName) throws IOException {
        File target = new File(baseDir, entryName);
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entryName);
        }
        return target;
    }

    private static String readDataVersion(Context context) {
        return readLocalDataVersion(siteName, context);
    }

    /**
     * Reads the top-level data_version and skips other fields; returns null when the file is
     * missing, unreadable or lacks the field.
     */
    private static String readLocalDataVersion(String siteName, Context context) {
        try {
            File dataDir = context.getDir(context.getResources().getString(R.string.data_path), Context.MODE_PRIVATE);
            Log.i("velledor.sdk.Client", dataDir.getAbsolutePath() + "/" + siteName + "/version.json");

            FileInputStream fileInputStream = new FileInputStream(new File(dataDir.getAbsolutePath() + "/" + siteName + "/version.json"));

            JsonReader reader = new JsonReader(new InputStreamReader(fileInputStream));
            String version = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("data_version")) {
                    version = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            reader.close();
            return version;
        } catch (IOException e) {
            return null;
        }
    }

    public static String GetDataVersion() {
        return dataVersion;
    }

    public static String GetSiteName() {
        return siteName;
    }

    public static void Use(DataProvider<DataRecord> provider) {
        // Sets the data provider process-wide through a static engine field.
        EngineConfig.provider = provider;
    }

    public static String GetLibraryVersion() {
        return "1.0.8.14";
    }

    /**
     * The list accepts duplicates, so a listener added twice is notified twice; detaching removes
     * one occurrence.
     */
    public static void AttachSiteSwitchListener(SiteSwitchListener listener) {
        siteSwitchListeners.add(listener);
    }

    public static void DettachSiteSwitchListener(SiteSwitchListener listener) {
        siteSwitchListeners.remove(listener);
    }

    private static void initShareableParameters() {
        shareableParameters.clear();
        // The only shared value is the engine's adaptive scan period, read after
        // EngineConfig.reload.
        shareableParameters.put("adaptiveScanPeriod", EngineConfig.ScanSettings.adaptiveScanPeriod);
    }

    public static Map<String, Object> getShareableParameters() {
        // Returns the live map, not a copy, so callers see each refresh and can change it.
        return shareableParameters;
    }

    /**
     * Each key has the form ClassName:fieldName and sets that static field to the value by
     * reflection; a key such as a:b:c has three segments and is logged and skipped. Unknown
     * classes, unknown fields and access errors are logged. A value of the wrong type or an
     * instance field makes Field.set throw an unchecked exception that is not caught here.
     */
    public static void ConfigExtra(Map<String, Object> options) {
        for (Map.Entry<String, Object> option : options.entrySet()) {
            String[] segments = option.getKey().split(":");
            if (segments.length != 2) {
                Log.e("velledor.sdk.Client", "Invalid key format: " + option.getKey());
                continue;
            }

            try {
                Class<?> clazz = Class.forName(segments[0]);
                Field param = clazz.getDeclaredField(segments[1]);
                param.setAccessible(true);
                param.set(null, option.getValue());
            } catch (ClassNotFoundException e) {
                Log.e("velledor.sdk.Client", "Not applying option: " + option.toString() + ". Class not found.");
            } catch (NoSuchFieldException e) {
                Log.e("velledor.sdk.Client", "Not applying option: " + option.toString() + ". Field not found.");
            } catch (IllegalAccessException e) {
                Log.e("velledor.sdk.Client", "Not applying option: " + option.toString() + ". Illegal access.");
            }
        }
    }
}
