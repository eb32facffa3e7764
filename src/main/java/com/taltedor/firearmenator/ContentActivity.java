/*
 * Runs only when started for a result by an activity whose package is com.taltedor.firearmenator,
 * and finishes at once for any other caller. It deletes any earlier export file in app-specific
 * external storage, runs BackupUtils.ExportTask to write the database there, and waits for the
 * task's result. On success, the file is exposed through a FileProvider URI with read access
 * granted to that package, and returned in a send intent. A false result, an interruption or a
 * task failure returns RESULT_CANCELED.
 */
package com.taltedor.firearmenator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.concurrent.ExecutionException;

import unnamed.BackupUtils;

/**
 * Exports the database to a file and hands it back to the calling activity
 * as a shared content URI.
 */
public class ContentActivity
        extends Activity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Log.i( "GunSafe",
               "Backing up." );
        // getCallingActivity is non-null only for startActivityForResult, so a plain start fails
        // this check as well.
        ComponentName callingComponent = this.getCallingActivity( );
        if ( callingComponent == null || !callingComponent.getPackageName( )
                              .equals( "com.taltedor.firearmenator" ) )
        {
            Log.w( "GunSafe",
                   "Nice try" );
            this.finish( );
            return;
        }

        File externalStorageDir = this.getExternalFilesDir( null );
        final String fileName = "gunsafeinternal.gsdb";
        File newFile = new File( externalStorageDir,
                                 fileName );

        // A failed delete is only logged, and the export still targets the same path.
        if ( ( newFile.exists( ) ) &&
                !newFile.delete( ) )
        {
            Log.i( "GunSafe",
                   "Could not delete newFile." );
        }

        Uri tempFileUri = Uri.fromFile( newFile );

        // The export writes through a plain file URI. The FileProvider URI built below is the one
        // handed back to the caller.
        AsyncTask<String, String, Boolean> exportTask = new BackupUtils.ExportTask( this,
                                                                                                     tempFileUri,
                                                                                                     false );
        exportTask.execute();
        try
        {
            // get blocks this onCreate until the export finishes, then the Boolean result is
            // unboxed.
            if ( !exportTask.get() )
            {
                // The export reported failure without an exception.
                this.setResult( RESULT_CANCELED );
                this.finish( );
                return;
            }

            Context currentContext = this;
            String authority = "com.taltedor.firearmenator.free.tempimageprovider";

            Uri tempImageFileUri = FileProvider.getUriForFile(
              currentContext,
              authority, newFile);
            String mimeType = currentContext.getContentResolver().getType(tempImageFileUri);

            // The receiving app needs read access to the file.
            this.grantUriPermission("com.taltedor.firearmenator",
                    tempImageFileUri,
                      Intent.FLAG_GRANT_READ_URI_PERMISSION );

            // The incoming intent is reused as the result, with its action, data and type replaced
            // and the stream extra added.
            Intent returnIntent = this.getIntent( );
            returnIntent.setAction(Intent.ACTION_SEND);
            returnIntent.setDataAndType(tempImageFileUri, mimeType);
            returnIntent.putExtra(Intent.EXTRA_STREAM, tempImageFileUri);

            this.setResult( RESULT_OK, returnIntent );
        }
        catch ( InterruptedException | ExecutionException e )
        {
            this.setResult( RESULT_CANCELED );
            Log.w( "GunSafe",
                   "Error on loading content.",
                   e );
        }

        // Reached after both the success path and the exception path.
        this.finish( );
    }
}
