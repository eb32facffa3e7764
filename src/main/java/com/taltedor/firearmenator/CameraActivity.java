/*
 * Shows a live camera preview and captures one photo for a record named by the ID and TABLE intent
 * extras, passing the picture to MediaManager.PictureSaveCallback. onCreate checks access and
 * permissions, opens the camera, fixes the screen orientation from the ORIENTATION extra and
 * builds the preview. onPause releases the camera, and onResume opens it again for the same
 * preview. A tap on the capture button disables it and starts CapturePhotoTask, which calls
 * takePicture in the background and re-enables the button only when that call throws.
 */
package com.taltedor.firearmenator;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.taltedor.firearmenator.data.MediaManager;
import com.taltedor.firearmenator.free.R;

import unnamed.AppLockManager;
import unnamed.PermissionChecker;

/**
 * Draws a camera controller to the screen
 */
@SuppressWarnings("deprecation")
public class CameraActivity
        extends AbstractFragmentActivity
{
    /**
     * Set in onCreate, released in onPause and opened again in onResume.
     */
    public Camera camera;
    /**
     * Created once in onCreate. onResume treats a non-null preview as a sign that onCreate got
     * through setup, and hands the preview each newly opened camera.
     */
    public MediaManager.CameraPreview preview;

    /**
     * Accessor for the camera object.
     *
     * @return The camera.
     */
    public static Camera getCamera( CameraActivity activity )
    {
        // Reads the field at call time, so the task sees whichever camera onResume last opened.
        return activity.camera;
    }

    private void startCapture( ImageButton button, String id, String tableName,
                               boolean updateOrientation,
                               View view )
    {
        // The button is disabled before the task starts, so repeated taps cannot issue a second
        // capture while one is pending. The empty array is passed because the task ignores its
        // arguments.
        button.setClickable( false );
        new CapturePhotoTask( id,
                              tableName,
                              updateOrientation ).execute( new String[ 0 ] );
    }

    @SuppressLint ( "SourceLockedOrientationActivity" )
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // This returns without finishing and skips all setup. Because preview stays null, onResume
        // then does nothing.
        if ( !AppLockManager.getInstance( ).verifyAccess( this ) )
        {
            return;
        }

        PermissionChecker.checkPermissions( this );

        this.camera = MediaManager.getInstance( )
                                  .openCamera( );
        if ( null == this.camera )
        {
            Toast.makeText( this,
                            "Unable to start camera.",
                            Toast.LENGTH_LONG )
                 .show( );
            this.finish( );
            return;
        }

        Bundle extras = this.getIntent( ).getExtras( );

        String orientation = null;
        if ( null != extras )
        {
            orientation = ( String ) extras.get( "ORIENTATION" );
        }

        // Any value other than exactly "LANDSCAPE", including a missing extra or missing extras,
        // gives portrait.
        boolean portrait = !"LANDSCAPE".equals( orientation );
        if ( !portrait )
        {
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        }
        else
        {
            this.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

            // Rotates the preview 90 degrees to match the portrait lock. onResume repeats this for
            // a reopened camera.
            this.camera.setDisplayOrientation( 90 );
        }

        this.setContentView( R.layout.camera_preview );

        String id = ( String ) getIntent( ).getExtras( )
                                           .get( "ID" );
        String tableName = ( String ) getIntent( ).getExtras( )
                                                   .get( "TABLE" );

        // Create our Preview view and set it as the content of our activity.
        this.preview = new MediaManager.CameraPreview( this,
                                                       this.camera );
        FrameLayout previewFrame = ( FrameLayout ) findViewById( R.id.camera_preview );
        previewFrame.addView( this.preview );

        final ImageButton button = ( ImageButton ) findViewById( R.id.button_capture );
        button.setOnClickListener( ( View v ) -> this.startCapture( button,
                                                                    id,
                                                                    tableName,
                                                                    portrait,
                                                                    v ) );

        // Removing the button and adding it again puts it last in the FrameLayout, so it draws
        // above the preview that was just added.
        button.setVisibility( View.VISIBLE );
        previewFrame.removeView( button );
        previewFrame.addView( button );
    }

    @Override
    public String getCategory( )
    {
        return( null );
    }

    /*
     * Remove the camera before pausing so that it doesn't get locked up by the
     * app.
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause( )
    {
        super.onPause( );

        if ( null != this.camera )
        {
            try
            {
                // Preview callbacks are cleared first so none arrive while the camera is being
                // released.
                this.camera.setPreviewCallback( null );

                if ( null != this.preview )
                {
                    // This inner try lets a failure in removing the surface callback be logged
                    // without skipping the release below.
                    try
                    {
                        this.preview.getHolder( )
                                     .removeCallback( this.preview );
                    }
                    catch ( Exception e )
                    {
                        Log.e( "GunSafe",
                               "Camera action encountered exception on pause.",
                               e );
                    }
                }

                this.camera.release( );
                // Clearing the field marks the camera as released. onResume reopens only when this
                // field is null. If release throws, the field keeps its old value.
                this.camera = null;
            }
            catch ( Exception e )
            {
                Log.e( "GunSafe",
                       "Camera action encountered exception on pause setting or releasing preview.",
                       e );
            }
        }
    }

    /*
     * Opens the camera that onPause released again for the same preview.
     */
    @Override
    public void onResume( )
    {
        super.onResume( );

        // This needs both a preview built by onCreate and a camera released by onPause.
        if ( null != this.preview && null == this.camera )
        {
            this.camera = MediaManager.getInstance( )
                                      .openCamera( );
            // Portrait is detected from the requested orientation set in onCreate. If openCamera
            // returns null, the preview below is given null.
            if ( null != this.camera && ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == this.getRequestedOrientation( ) )
            {
                this.camera.setDisplayOrientation( 90 );
            }
            // The preview gets the new camera before its surface callback is registered, so the
            // callbacks use this camera.
            this.preview.camera = this.camera;
            this.preview.getHolder( )
                        .addCallback( this.preview );
            // A surface that is still there gets no new surfaceCreated call.
            if ( null != this.preview.getHolder( ).getSurface( )
                 && this.preview.getHolder( ).getSurface( ).isValid( ) )
            {
                this.preview.surfaceCreated( this.preview.getHolder( ) );
            }
        }
    }

    /*
     * Custom class to capture images from the camera while doing background
     * processing such as file IO.
     */
    public class CapturePhotoTask
            extends AsyncTask<String, String, Boolean>
    {
        /**
         * Created and shown in onPreExecute. In this class, only the failure path of onPostExecute
         * dismisses it.
         */
        public ProgressDialog pDialog;
        public String id;
        public String tableName;
        public boolean updateOrientation;

        public CapturePhotoTask( String idIn, String tablename,
                                 boolean updateOrientationIn )
        {
            this.id = idIn;
            this.tableName = tablename;
            this.updateOrientation = updateOrientationIn;
        }

        /**
         * This is posted to the UI thread, because doInBackground cannot show a toast itself. Any
         * failure here is only logged.
         */
        private void showCancelledToast( )
        {
            try
            {
                Toast.makeText( CameraActivity.this,
                                "Photo cancelled by device. Try again.",
                                Toast.LENGTH_LONG )
                     .show( );
            }
            catch ( Exception e )
            {
                Log.e("GunSafe",
                      "Camera activity failed to make a toast.",
                      e);
            }
        }

        /*
         * Before starting background thread Show Progress Dialog
         */
        @Override
        public void onPreExecute( )
        {
            super.onPreExecute( );
            this.pDialog = new ProgressDialog( CameraActivity.this );
            this.pDialog.setTitle( "Processing Image" );
            this.pDialog.setCancelable( false );
            this.pDialog.setMessage( "Encrypting Image" );
            this.pDialog.setIndeterminate( true );
            this.pDialog.show( );
        }

        /*
         * Taking the picture in the background thread
         */
        @Override
        public Boolean doInBackground( String... empty )
        {
            try
            {
                // takePicture only starts the capture. The image arrives later in
                // PictureSaveCallback, so returning TRUE means the request was issued, not that
                // the photo was saved.
                CameraActivity.getCamera( CameraActivity.this )
                              .takePicture( null,
                                            null,
                                            new MediaManager.PictureSaveCallback( this.tableName,
                                                                                  this.id,
                                                                                  CameraActivity.this,
                                                                                  this.updateOrientation ) );
            }
            catch ( Exception e )
            {
                Log.e( "GunSafe",
                       e.getMessage( ),
                       e );

                CameraActivity.this.runOnUiThread( this::showCancelledToast );

                return( Boolean.FALSE );
            }

            return Boolean.TRUE;
        }

        /**
         * A capture that could not be started closes the dialog and lets the user try again.
         */
        @Override
        public void onPostExecute( Boolean issued )
        {
            if ( !issued )
            {
                this.pDialog.dismiss( );
                // Re-enables the button that startCapture disabled, so the user can tap again.
                findViewById( R.id.button_capture ).setClickable( true );
            }
        }

        /**
         * Updating progress dialog message
         */
        @Override
        public void onProgressUpdate( String... message )
        {
            // Only the first string is shown, and any others are ignored.
            this.pDialog.setMessage( message[ 0 ] );
        }
    }
}
