package com.taltedor.firearmenator.drive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.DriveHelper;

/**
 * Base activity that signs into Google Drive and uploads, lists, downloads and deletes backups.
 */
public class AbstractDriveHelperActivity extends AppCompatActivity {
    /**
     * Null until sign-in succeeds. The Drive operations below check the helper, and they either do
     * nothing or throw when sign-in has not completed.
     */
    public Drive drive;

    public DriveHelper driveHelper;

    /**
     * Callback that accepts a result.
     */
    public interface ResultCallback<T> {
        void accept(T t);
    }


    /**
     * Deletes the file with the given id from Drive
     *
     * @param id Identifier of the file to delete.
     * @see #queryBackupFiles(boolean, ResultCallback)
     */
    private void deleteDriveFile(String id) {
        if (id != null) {
            try {
                drive.files().delete(id).execute();
            } catch (IOException e) {
                Log.e("GunSafe", "Error deleting file", e);
            }
        }
    }

    /**
     * Fire and forget: failures are only logged, and no caller learns whether the deletion
     * happened.
     */
    private void deleteFileInBackground(String id) {
        /*
         * Run the deletion in a separate thread as we do not need to know when it
         * is completed.
         */
        Thread backgroundDeletionThread = new Thread(() -> deleteDriveFile(id));
        backgroundDeletionThread.start();

    }

    /**
     * Shows a chooser for selection of the backup.
     * @param fileList List of files in the backup.
     * @param createTimes Creation times of the backup (as friendly strings to the user).
     * @param resultCallback Function to accept the selected value or `null` if cancelled.
     * @param recent Most recent backup, used when there is no more than one file.
     */
    private void showBackupChooser(FileList fileList, CharSequence[] createTimes, final ResultCallback<String> resultCallback, File recent) {
        // A chooser appears only with two or more backups. With one backup the callback gets its
        // id. With none it gets null.
        if (fileList.getFiles().size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AbstractDriveHelperActivity.this);
            builder.setTitle("Choose which backup to import");
            builder.setItems(createTimes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int itemNum) {
                    // The item index matches fileList, because createTimes was filled in the same
                    // order.
                    resultCallback.accept(fileList.getFiles().get(itemNum).getId());
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Dismissing the dialog reports null, the same as having no backup.
                    resultCallback.accept(null);
                }
            });
            builder.create().show();
        } else {
            String mostRecentId = null;
            if (recent != null) {
                mostRecentId = recent.getId();
            } else {
                Log.i("GunSafe", "Since most recent is null, doing nothing.");
            }
            resultCallback.accept(mostRecentId);
        }
    }

    /**
     * Finds the most recent and oldest backups, then either passes the oldest one on for
     * deletion or shows the chooser.
     */
    private void processFileList(boolean isDelete, ResultCallback<String> resultCallback, FileList fileList) {

        File mostRecent = null;
        File oldestFile = null;
        // Each entry lines up by index with fileList.getFiles(), which the chooser relies on.
        CharSequence[] createTimes = new CharSequence[fileList.getFiles().size()];
        int index = 0;
        for (File f : fileList.getFiles()) {
            DateTime currentCreateTime = f.getCreatedTime();
            // Times are compared in milliseconds. Strict comparisons keep the first file on ties,
            // and a current pick with no created time is replaced by the next file.
            if (mostRecent == null  || mostRecent.getCreatedTime() == null || currentCreateTime.getValue() > mostRecent.getCreatedTime().getValue()) {
                mostRecent = f;
            }
            if (oldestFile == null || oldestFile.getCreatedTime() == null || currentCreateTime.getValue() < oldestFile.getCreatedTime().getValue()) {
                oldestFile = f;
            }
            createTimes[index++] = SimpleDateFormat.getDateTimeInstance().format(new Date(f.getCreatedTime().getValue()));
        }

        Log.i("GunSafe", "The files");
        Log.i("GunSafe", "oldestFile" + oldestFile);
        Log.i("GunSafe", "mostRecent" + mostRecent);
        Log.i("GunSafe", "Count of files" + fileList.getFiles().size());

        if (isDelete) {
            // The oldest file is passed on only when more than three backups exist, so at least
            // three remain. For example, 4 files leave 3. Otherwise the callback is never called.
            if (oldestFile != null && fileList.getFiles().size() > 3) {
                resultCallback.accept(oldestFile.getId());
            }
            return; // do not show the chooser
        }

        final File recent = mostRecent;
        // The chooser dialog must be built and shown on the UI thread.
        runOnUiThread(() -> showBackupChooser(fileList, createTimes, resultCallback, recent));
    }

    /**
     * Failure reports null, so callers handle it the same way as a cancelled choice.
     */
    public static void notifyQueryFailure(ResultCallback<String> resultCallback, Exception e) {
        Log.e("GunSafe", "Unable to query files.", e);
        resultCallback.accept(null);
    }

    /**
     * Handles when the user has cancelled sign-in.
     */
    public void onSignInCancelled() {

    }

    /**
     * Builds credentials and Drive from the given account.  It then fires
     * {@link #onDriveReady()}.
     * @param accountSuccessful Signed-in account.
     */
    private void onSignInSuccess(GoogleSignInAccount accountSuccessful) {
        Log.d("GunSafe", "Signed in as " + accountSuccessful.getEmail());

        showMessage("Signed into Google Drive as " + accountSuccessful.getEmail());
        List<String> scopes = new ArrayList<>();
        // DRIVE_FILE limits access to files this app created or opened. It must match the scope
        // requested in requestSignIn.
        scopes.add(DriveScopes.DRIVE_FILE);

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, scopes);
        credential.setSelectedAccount(accountSuccessful.getAccount());

        // The root URL comes from the system property "gunsafe.drive.rootUrl" when it is set (a
        // local Drive server), otherwise it is the library's default.
        drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName("Gun Safe")
                .setRootUrl(System.getProperty("gunsafe.drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                .build();

        driveHelper = new DriveHelper(drive);

        // Fires only after both drive and driveHelper are set.
        onDriveReady();
    }

    /**
     * Shows the error.
     * @param exception Error that occurred.
     */
    private void onSignInFailure(Exception exception) {
        Log.e("GunSafe", "Unable to sign in.", exception);
        showMessage("Unable to sign into Drive account: " + exception.getMessage());
    }

    /**
     * Handle the result of sign-in.
     * @param data Data from the intent.
     */
    public final void handleSignInResult(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener((accountSuccessful) -> onSignInSuccess(accountSuccessful))
                .addOnFailureListener((exceptionCaught) -> onSignInFailure(exceptionCaught));
    }

    /**
     * Queries for the backup files in Drive.
     * @param isDelete If true, passes the oldest file when there are more than three files,
     *                 otherwise lets the user choose a backup.
     */
    public void queryBackupFiles(boolean isDelete, final ResultCallback<String> resultCallback) {
        // Before sign-in this does nothing, and the callback is never invoked.
        if (driveHelper != null) {
            Log.d("GunSafe", "Querying for files.");
            driveHelper.listFiles()
                    .addOnSuccessListener((fileList) -> processFileList(isDelete, resultCallback, fileList))
                    .addOnFailureListener((exception) -> notifyQueryFailure(resultCallback, exception));
        }
    }

    /**
     * Downloads the file from Drive.
     * @param fileId Identifier of the file to download.
     * @param resultCallback Receives the downloaded file, or null on failure.
     */
    public void downloadFile(String fileId, ResultCallback<java.io.File> resultCallback) {
        if (driveHelper != null) {
            Log.d("GunSafe", "Reading file " + fileId);

            // Fixed cache file name, so each download overwrites the previous one.
            final java.io.File backFile = new java.io.File(getCacheDir(), "DriveGunSafe.gsdb");
            try {
                Drive.Files.Get files = drive.files().get(fileId);
                MediaHttpDownloader downloader = files.getMediaHttpDownloader();
                class DownloadProgressListener implements MediaHttpDownloaderProgressListener {


                    @Override
                    public void progressChanged(MediaHttpDownloader downloader) {
                        switch (downloader.getDownloadState()) {
                            case MEDIA_IN_PROGRESS:
                                Log.i("GunSafe", "" + downloader.getProgress());
                                break;
                            case MEDIA_COMPLETE:
                                Log.i("GunSafe", "Download is complete!");
                                // Called from the progress listener on the downloading thread,
                                // before executeMediaAndDownloadTo returns.
                                resultCallback.accept(backFile);
                        }
                    }
                }

                downloader.setProgressListener(new DownloadProgressListener());

                try (OutputStream os = new FileOutputStream(backFile)) {
                    Log.i("GunSafe", "starting download");
                    // A blocking network call. Android forbids this on the main thread, so callers
                    // must run it in the background.
                    files.executeMediaAndDownloadTo(os);
                }
                Log.i("GunSafe", "download continues");

            } catch (IOException e) {
                Log.e("GunSafe", "Could not create output stream.", e);
                showMessage("Unable to save/retrieve file: " + e.getMessage());
                resultCallback.accept(null);
            }
        }
    }

    /**
     * Action to be taken when the sign-in is requested.
     */
    public final void requestSignIn() {
        Log.d("GunSafe", "Requesting sign-in");

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestId()
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // Request code 1 is the one handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), 1);
    }

    /**
     * Shows the message.
     * @param message Message to show on the screen.
     */
    public void showMessage(String message) {
        runOnUiThread(() -> showToast(message));
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called after the sign-in is confirmed.  Use this to create Drive helpers.
     */
    public void onDriveReady() {

    }

    /**
     * Handles the sign-in intent result.
     * @param requestCode Request code of the requesting intent.
     * @param resultCode Result code indicating the result.
     * @param data Any returned data.
     */
    @Override
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 1:
            // A non-OK result or missing data is treated as a cancelled sign-in.
            if (resultCode != Activity.RESULT_OK || data == null) {
                onSignInCancelled();
            } else {
                handleSignInResult(data);
            }
            break;
        default:
            Log.i("GunSafe", "Unknown activity result.");
         }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Requests sign-in when the activity is created.
     * @param saveState Any state saved from the previous activity.
     */
    @Override
    public  void onCreate(Bundle saveState) {
        super.onCreate(saveState);

        // Sign-in is requested on every creation, including when the activity is recreated.
        requestSignIn();
    }

    /**
     * Uploads a file to Drive.
     * @param localFile Local file to be uploaded.
     * @return Id of the created file.
     */
    public String uploadFile(java.io.File localFile) {
        if (driveHelper == null) {
            // Uploading before sign-in throws instead of returning an id.
            throw new RuntimeException("Unable to Sign In to Google Drive");
        }


        Log.d("GunSafe", "Creating a file.");
        File fileMetadata = new File();

        // Every backup uses the same name. Drive allows duplicate names, so each upload adds a new
        // file instead of replacing one.
        fileMetadata.setName("GunSafe.gsdb");
        FileContent fileContent = new FileContent("*/*", localFile);

        try {
            File newFile = drive.files().create(fileMetadata, fileContent)
                    .setFields("id")
                    .execute();
            Log.w("GunSafe", "Created" + newFile.getId());

            // Prunes backups after the upload: the oldest is deleted only when more than three
            // exist, e.g. this upload making 4. It runs asynchronously, and the returned id does
            // not wait for it.
            queryBackupFiles(true, (fileIdOfOldestBackup) -> deleteFileInBackground(fileIdOfOldestBackup));

            return newFile.getId();
        } catch (IOException exception) {
            Log.e("GunSafe", "Error accessing Drive", exception);
            throw new RuntimeException("Unable to create file in Drive: " +exception.getMessage());
        }
    }
}
