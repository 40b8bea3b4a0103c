package com.dalvinex.detreclib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvinex.detreclib.detection.FBFace;

import java.lang.ref.WeakReference;

/**
 * Use to send messages from detection
 * Includes messengers & contexts
 */
public class DetRecMessenger {
	
	public Messenger messenger;
	public String bitmap_checksum;
	
	/**
	 * A weak reference, so holding this messenger does not keep a context alive. Once the context
	 * is collected, the local broadcast is skipped.
	 */
	private WeakReference<Context> mContext;
	
	public DetRecMessenger(Context context, Messenger messenger, String bitmap_checksum){
		mContext = new WeakReference<Context>(context);
		this.messenger = messenger;
		this.bitmap_checksum = bitmap_checksum;
	}
	
	/**
	 * Set faces and send broadcast 
	 */
	public void sendFaceUpdateMessage(final FBFace[] faces){

		// First, via the Messenger
		if (messenger!=null){
			
			// Add bundle of faces to pass
			Bundle bundle = new Bundle();
			bundle.putParcelableArray("faces", faces);
			bundle.putString("bitmap_checksum", bitmap_checksum);
			
			// Add the Bundle to the message to be sent to Messenger
			Message message = Message.obtain();
			// FACE_FOUND marks a face update. A listener on both the Messenger and the broadcast
			// receives the same faces twice.
			message.what = DetRecIntentService.FACE_FOUND;
			message.setData(bundle);

			// Send the Message to the Messenger!
			try {
				messenger.send(message);
			} catch (RemoteException e) {
				// A failed send is only logged, and the broadcast below still goes out.
				e.printStackTrace();
			}
		}
		
		
		// Second, via local broadcast
		if (mContext != null){

			Context context = mContext.get();
			if (context!=null){             

				// Set parameters with intent 
				Intent intent = new Intent(DetRecIntentService.INTENT_ACTION_FOUND_FACES);
				intent.putExtra(DetRecIntentService.INTENT_BITMAP_CHECKSUM, bitmap_checksum);
				intent.putExtra(DetRecIntentService.INTENT_EXTRA_FACES, faces);

				// Apply intent via local broadcast manager
				LocalBroadcastManager.getInstance(context)
				.sendBroadcast(intent);                 
			}
		}                

	}
	
}
