/*
 * Shows the about screen. It applies the user's text-size style, appends the app version label to
 * the about text, and wires three buttons: one sends feedback email, one shows a license dialog
 * and one opens the store listing. The action bar's home item finishes the activity.
 */
package com.taltedor.firearmenator;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.taltedor.firearmenator.free.R;

import unnamed.DiagnosticsHelper;
import unnamed.SettingsStore;

public class AboutActivity
        extends Activity
{
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The style is applied to the theme before setContentView so that the inflated layout uses
        // the chosen text size.
        this.getTheme( ).applyStyle( SettingsStore.getTextSize( this ).getStyleResId(),
                                     true );
        this.setContentView( R.layout.activity_about );

        ActionBar actionBar = this.getActionBar( );
        if ( null != actionBar )
        {
            actionBar.setDisplayHomeAsUpEnabled( true );
        }

        TextView aboutTextView = ( TextView ) findViewById( R.id.textViewAbout );
        String versionText = DiagnosticsHelper.getAppVersionLabel( this );
        // Appends rather than replaces, so the layout's own text stays and the version label
        // follows it.
        aboutTextView.append( " - Version - " + versionText );

        Button emailBtn = ( Button ) findViewById( R.id.emailButton );
        emailBtn.setOnClickListener( this::onEmailClick );

        Button licenseBtn = ( Button ) findViewById( R.id.licenseButton );
        licenseBtn.setOnClickListener( this::showLicenseDialog );

        Button rateBtn = ( Button ) findViewById( R.id.ratingButton );
        rateBtn.setOnClickListener( this::onRateClick );
    }

    private void onEmailClick( View v )
    {
        DiagnosticsHelper.sendFeedbackEmail( this );
    }

    /**
     * Shows the license information dialog.
     *
     * @param v The clicked view.
     */
    private void showLicenseDialog( View v )
    {
        // Inflated with no parent, because the dialog supplies the container when setView is
        // called.
        View altView = View.inflate( this, R.layout.license_dialog, null );
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setTitle( "License Information" )
               .setView( altView )
               .setPositiveButton( R.string.ok,
                                   ( dialog, which ) -> onLicenseDialogOk( dialog,
                                                                           which ) );
        builder.show( );
    }

    /**
     * No-op handler for the <code>OK</code> button on the license information dialog.
     *
     * @param dialog The dialog.
     * @param which  The clicked button.
     */
    public static void onLicenseDialogOk( DialogInterface dialog, int which )
    {
        // Left blank.
    }

    private void onRateClick( View v )
    {
        String packageName = this.getPackageName( );
        Uri playStoreURI = Uri.parse( "market://details?id=" +
                                              packageName );
        Intent intent = new Intent( Intent.ACTION_VIEW ).setData( playStoreURI );

        this.startActivity( intent );
    }

    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item )
    {
        //noinspection SwitchStatementWithTooFewBranches
        switch ( item.getItemId() )
        {
            // This case has no break, so after finish the method still calls super for this item,
            // as it does for every other item.
            case android.R.id.home:
            {
                this.finish( );
            }
        }
        return( super.onMenuItemSelected( featureId, item ) );
    }
}
