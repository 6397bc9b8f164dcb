/*
 * Checks a remote endpoint for a newer version code, prompts the user, and downloads and installs
 * the new APK. checkForUpdate fetches JSON with Volley, compares its version with the installed
 * versionCode, and shows a dialog whose Download button calls downloadUpdate. downloadUpdate needs
 * storage permission and a Wi-Fi or mobile network. It enqueues the file with DownloadManager,
 * polls progress on a background thread, and on the completion broadcast installs the file only if
 * its package name and signing certificates match the installed app. A "Later" choice on an
 * optional update is remembered through SharePrefUtil.
 */
package com.dravotro.android.sallyrpm.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.dravotro.android.sallyrpm.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

    /**
     * Passed to requestPermissions, so the Activity's permission-result callback can recognise the
     * storage request by this code.
     */
    public static int STORAGE_REQUEST_CODE = 10010;
    /**
     * Both "app_version" and "Sally.apk" are appended to this base, so an override set through the
     * sally.update property must end in a slash.
     */
    private final static String mainUrl = System.getProperty("sally.update", "https://update.health-portal.example/");

    /**
     * The context must be an Activity. The dialog needs a window, and downloadUpdate casts it to
     * Activity for permission requests and progress updates.
     */
    public static void checkForUpdate(final Context context){
        // A new request queue is created on every call.
        RequestQueue requestQueue = Volley.newRequestQueue(context);
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // Without a connected network the method only logs and returns, with no retry.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                Log.e("UPDATE", "Checking for update...");
                String url = mainUrl + "app_version";
                // Volley delivers this callback on the main thread, which is what allows the
                // dialog to be shown directly from it.
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
                    Log.e("RESPONSE", response);
                    // Falls back to 1 if the package lookup fails, so any published version above
                    // 1 still counts as newer.
                    int versionCode = 1;
                    try {
                        PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                        versionCode = pInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    try {
                        JSONObject jBody = new JSONObject(response);
                        // A missing or null "version" field ends the check without a dialog or a
                        // log.
                        if(!jBody.isNull("version")){
                            String version = jBody.getString("version");
                            // The version is parsed as a decimal integer. For example, "12"
                            // against installed code 11 prompts the user, while "11" logs that no
                            // update is available.
                            if (version != null && Integer.parseInt(version) > versionCode) {
                                // Optional updates are offered at most once per hour
                                boolean ask = true;
                                // An absent or zero "priority" marks the update as optional. Any
                                // other value skips the hour check and the Later button, forcing a
                                // choice of Download.
                                if (jBody.isNull("priority") || (jBody.getInt("priority") == 0)) {
                                    // The stamp has hour resolution. For example, Later tapped at
                                    // 09:05 stores hour 09, so a check at 09:50 matches and is
                                    // skipped, while one at 10:01 differs and prompts again.
                                    String current_days = new SimpleDateFormat("MM-dd-yyyy HH", Locale.getDefault()).format(new Date());
                                    String days = SharePrefUtil.getString(context, SharePrefUtil.SharePreKEY.update_check, "");
                                    if (days.equals(current_days)) ask = false;
                                }
                                if(ask){
                                    // Clearing the stamp means it survives only if the user taps
                                    // Later. Choosing Download leaves it empty, so the next check
                                    // asks again.
                                    SharePrefUtil.saveString(context, SharePrefUtil.SharePreKEY.update_check, "");
                                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE);
                                    sweetAlertDialog.setTitleText("Update available!");
                                    String content = "Please, download & install latest version";
                                    if(!jBody.isNull("info")){
                                        content = jBody.getString("info");
                                    }
                                    sweetAlertDialog.setContentText(content);
                                    // The dialog cannot be cancelled, so it closes only through a
                                    // button.
                                    sweetAlertDialog.setCancelable(false);
                                    sweetAlertDialog.setConfirmButtonBackgroundColor(context.getResources().getColor(R.color.colorAccent));
                                    sweetAlertDialog.setConfirmButton("Download", sweetAlertDialog1 -> {
                                        downloadUpdate(context);
                                        sweetAlertDialog1.dismissWithAnimation();
                                    });
                                    // Repeats the optional-update test, so only optional updates
                                    // get a Later button.
                                    if (jBody.isNull("priority") || (jBody.getInt("priority")) == 0) {
                                        sweetAlertDialog.setCancelButton("Later", sweetAlertDialog1 -> {
                                            String current_hours = new SimpleDateFormat("MM-dd-yyyy HH", Locale.getDefault()).format(new Date());
                                            // Records the current hour, which makes the check
                                            // above suppress the prompt for the rest of that clock
                                            // hour.
                                            SharePrefUtil.saveString(context, SharePrefUtil.SharePreKEY.update_check, current_hours);
                                            sweetAlertDialog1.dismissWithAnimation();
                                        });
                                    }
                                    sweetAlertDialog.show();
                                }
                            } else {
                                Log.e("UPDATE", "No update available");
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON, or a non-integer "priority", ends here without showing a
                        // dialog.
                        Log.e("ERROR", "Error parsing data " + e.toString());
                    }
                }, error -> {
                    Log.e("ERROR", "Response Error: " + error.getMessage());
                });
                // The request runs asynchronously, so this method returns before the response
                // arrives.
                requestQueue.add(stringRequest);
            } else {
                Log.e("ERROR", "checkForUpdate: NO INTERNET!!!");
            }
        } catch (RuntimeException e){e.printStackTrace();}
    }

    /**
     * If storage permission is missing, this call only requests it and returns. The user has to
     * tap Download again after granting it.
     */
    public static void downloadUpdate(final Context context) {
        if(!isStoragePermissionGranted(context)) return;
        if (!isNetworkAvailable(context)) return;
        try {
            // getExternalFilesDir can return null when storage is unavailable. requireNonNull then
            // throws, and the outer catch logs the error.
            File destinationPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            final String URL = mainUrl + "Sally.apk";
            final File myFile = new File(Objects.requireNonNull(destinationPath).toString() + "/Sally.apk");
            // Removes any earlier Sally.apk, so the existence check in the receiver refers to the
            // file from this download.
            if (myFile.exists() && myFile.delete()) Log.e("DELETE", "Duplicate file deleted");

            Log.e("DOWNLOAD", "Downloading request on url :" + URL);
            Uri uri = Uri.parse(URL);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDescription("Update Version");
            request.setTitle(context.getString(R.string.app_name));
            request.setDestinationUri(Uri.parse("file://" + myFile));

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // downloadId is used by both the polling thread and the receiver to look up this
            // download.
            long downloadId = dm.enqueue(request);

            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Downloading... Please wait!!!");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The dialog cannot be dismissed by the user. Only the completion receiver closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Polls the download manager until the download succeeds, fails or is gone, updating
            // the progress bar
            Runnable rn = () -> {
                // The loop queries by id on each pass. It ends on success or failure status, when
                // the row is gone, or on any exception.
                boolean downloading = true;
                while (downloading) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);
                    try (Cursor cursor = dm.query(q)) {
                        if (!cursor.moveToFirst()) break;
                        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                            downloading = false;
                        }

                        int total_bytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // The zero check avoids dividing by zero before the total size is
                        // reported.
                        if (total_bytes != 0) {
                            // Multiplying as a long avoids int overflow. For example, 30,000,000
                            // bytes times 100 is 3,000,000,000, which exceeds the int maximum, and
                            // dividing by 40,000,000 gives 75.
                            final int dl_progress = (int) ((long) bytes_downloaded * 100 / total_bytes);
                            ((Activity) context).runOnUiThread(() -> progressDialog.setProgress(dl_progress));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        downloading = false;
                    }
                }
            };
            new Thread(rn).start();

            // DownloadManager broadcasts completion for both success and failure. A failed
            // download leaves no file, which the existence check below reports.
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    Log.e("DOWNLOAD", "Download Complete");
                    progressDialog.dismiss();
                    // Installation proceeds only when the file exists and passes the package and
                    // signature check.
                    if (!myFile.exists()) Log.e("DOWNLOAD", "onReceive: NO FILE FOUND");
                    else if (!isSignedLikeInstalledApp(context, myFile)) {
                        Log.e("DOWNLOAD", "onReceive: package or signature does not match the installed app");
                        // A mismatched file is deleted so it cannot be installed later.
                        if (myFile.delete()) Log.e("DELETE", "Downloaded file deleted");
                    } else {
                        Intent i;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Log.e("INSTALL", "Installing...");
                            Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", myFile);
                            i = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                            i.setData(fileUri);
                            i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            // setFlags replaces all existing flags, leaving only the read grant
                            // the installer needs for the content URI.
                            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            Uri fileUri = Uri.fromFile(myFile);
                            i = new Intent(Intent.ACTION_VIEW);
                            // Below N, the plain file URI and the MIME type reported by
                            // DownloadManager are given to a view intent.
                            i.setDataAndType(fileUri, dm.getMimeTypeForDownloadedFile(downloadId));
                            i.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        context.startActivity(i);
                    }
                    // Unregistering after the first broadcast limits each downloadUpdate call to
                    // one install attempt.
                    context.unregisterReceiver(this);
                }
            }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Exception e) { e.printStackTrace(); Log.e("ERROR", "Download Error: " + e); }
    }

    /**
     * GET_SIGNATURES is deprecated, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    private static boolean isSignedLikeInstalledApp(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) return false;
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0 || installed.signatures == null) return false;
            // The certificates are compared as sets, so order does not matter, but the archive and
            // the installed app must have exactly the same signers.
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressLint("MissingPermission")
    private static boolean isNetworkAvailable(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if(activeNetwork != null){
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) return true;
            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) return true;
        }
        Log.e("INTERNET", "No internet available!!!");
        return false;
    }

    /**
     * On API 23 and above, a missing write permission shows a toast, requests write and then read
     * permission with the same code, and returns false. Below API 23, permissions are granted at
     * install time, so it returns true.
     */
    private static boolean isStoragePermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.e("STORAGE", "Storage permission is granted");
                return true;
            } else {
                Log.e("STORAGE", "Storage permission is revoked");
                Toast.makeText(context, "Please grant storage permission!", Toast.LENGTH_SHORT).show();
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
                ((Activity) context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
                return false;
            }
        } else {
            Log.v("STORAGE", "Storage permission is granted");
            return true;
        }
    }
}
