/*
 * Forwards SignView messages to the dialog on this handler's thread; messages with any code other
 * than 100 are dropped.
 */
package mm.purchasesdk.dialog;

import android.os.Handler;
import android.os.Message;

import com.ccit.mmwlan.vo.SignView;

class SignViewHandler extends Handler {
	
	final SignDialog dialog;
	
	SignViewHandler( SignDialog dialog ) {		
		this.dialog = dialog;		
	}
	
	@Override
	public void handleMessage( Message msg ){
		
		// message 100 carries the SignView to show
		if( msg.what == 100 ) {
			
			dialog.showSignView( (SignView)msg.obj );
		}
	}
}
