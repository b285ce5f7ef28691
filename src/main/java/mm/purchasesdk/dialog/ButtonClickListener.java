/*
 * Dispatches SignDialog button clicks by view id: 3 starts a SignTask thread when the dialog is
 * valid, 4 cancels when allowed, and 5 resets the shared SessionState, dismisses the dialog and
 * posts result 222 as message 5.
 */
package mm.purchasesdk.dialog;

import android.os.Message;
import android.view.View;

class ButtonClickListener implements View.OnClickListener {
	
	final SignDialog dialog;
	
	ButtonClickListener( SignDialog dialog ) {
		
		this.dialog = dialog;
	}
	
	@Override
	public void onClick( View v ) {
		
		
		switch( v.getId() ) {
			
			case 3:
				if( dialog.isValid() ) {					
					dialog.startSigning();					
					new SignTask(this).start();
					dialog.onSignClicked( v );	
				}
				break;
				
			case 4:
				
				if( dialog.canCancel() )
					dialog.cancelSigning();
				break;
				
			case 5:
				
				SessionState.status = 0;
				dialog.dismiss();
				
				dialog.callback.setResult( 222 );
				dialog.callback.setData( null );	
				
				// The callback goes out through the dialog's handler, so its receiver runs on that
				// handler's thread.
				Message msg = dialog.handler.obtainMessage();
				msg.what = 5;
				msg.obj = dialog.callback;
				msg.sendToTarget();
				break;
		}
	}
}
