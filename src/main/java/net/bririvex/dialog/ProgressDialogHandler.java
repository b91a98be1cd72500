/*
 * Shows and dismisses a progress dialog on the given looper's thread in response to SHOW and HIDE
 * message codes. A set of received codes pairs them, so a HIDE that arrives before its SHOW
 * cancels that SHOW. After clear() the references are null and any further message throws.
 */
package net.bririvex.dialog;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashSet;

public class ProgressDialogHandler extends Handler {

    public static final int PROGRESS_DIALOG_SHOW = 1;
    public static final int PROGRESS_DIALOG_HIDE = 2;

    private ProgressDialog      fProgressDialog;
    private HashSet<Integer>    fReceivedMessages = new HashSet<>();

    public ProgressDialogHandler( Looper looper, ProgressDialog inDialog )
    {
        super( looper );
        fProgressDialog = inDialog;
    }

    @Override
    public void handleMessage( Message msg )
    {
        switch( msg.what ) {
            case PROGRESS_DIALOG_SHOW:
                // Once a HIDE has been recorded, this SHOW and every later one are ignored until
                // clearMessageSet or clear resets the set.
                if( !fReceivedMessages.contains( PROGRESS_DIALOG_HIDE ) ) {
                    fReceivedMessages.add( PROGRESS_DIALOG_SHOW );
                    setMessageTitle( msg );
                    fProgressDialog.show();
                }
                break;
            case PROGRESS_DIALOG_HIDE:
                // A HIDE is recorded even when no SHOW has come yet; that early record is what
                // suppresses the late SHOW.
                fReceivedMessages.add( PROGRESS_DIALOG_HIDE );
                if( fReceivedMessages.contains( PROGRESS_DIALOG_SHOW ) ) {
                    fProgressDialog.dismiss();
                    // Clearing after a matched pair lets the next SHOW display the dialog again.
                    fReceivedMessages.clear();
                }
                break;
        }
    }

    private void setMessageTitle( Message msg ) {
        // A missing or non-String obj keeps the current title.
        if(msg.obj == null || !(msg.obj instanceof String)) {
            /*
                - title can be left
                - title must be string!
             */
            return;
        }
        fProgressDialog.setTitle( (String) msg.obj );
    }

    public void clearMessageSet()
    {
        fReceivedMessages.clear();
    }

    public void clear() {
        fProgressDialog = null;
        fReceivedMessages.clear();
        fReceivedMessages = null;
    }
}
