/*
 * Opens the speech dialog for the item whose id arrives in the itemId extra, clears the text
 * message notification and closes at once.
 */
package com.lorvivio.android.voicereading.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.lorvivio.android.voicereading.AppHelper;
import com.lorvivio.android.voicereading.R;
import com.lorvivio.android.voicereading.provider.Item;

public class StartItemActivity extends AbstractActivity {
  
  private int         mItemId     = 0;

  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    Bundle extras = this.getIntent().getExtras();
    if (extras != null) {
      // A missing itemId reads as 0, and the dialog opens only if an item with that id is found.
      mItemId = extras.getInt("itemId");
      Item item = Item.getItemById(this, mItemId, true);
      if (item != null)
        AppHelper.showTTSDialog(this, mItemId, null, item.title);
      
    }
    // The notification is cancelled even when no extras arrived.
    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(R.id.notification_sms);
    
    finish();
  }
  
}
