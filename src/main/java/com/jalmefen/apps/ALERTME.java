/*
 * Shows the text passed in the launching intent's "webalert" extra as white text on black inside a
 * scroll view, under the title "Server Response". Forgot and Login start it to report server
 * replies and connection problems.
 */
package com.jalmefen.apps;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ng.jalmefen.truematch.R;

public class ALERTME extends Activity {
     @Override
     public void onCreate(Bundle icicle) {
         super.onCreate(icicle);
         
		//CREATE A LINEARLAYOUT
         LinearLayout ll =new LinearLayout(this);
         ll.setOrientation(LinearLayout.VERTICAL);

         ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
        		 ViewGroup.LayoutParams.FILL_PARENT));
         // One pixel size from resources sets both the button and the message text. It is applied
         // as raw pixels (COMPLEX_UNIT_PX) so it is not scaled a second time.
         int textSize = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin);
         int white = getResources().getColor(R.color.white_90_percent);
         int black = getResources().getColor(R.color.black); 
         
        // Touches outside the window do not finish this activity, so the user has to leave it on
        // purpose.
        this.setFinishOnTouchOutside(false);
		
		ScrollView scroller = new ScrollView(this) ;
         TextView tv1 =new TextView(this);
         Button btx =new Button(this);
         
         btx.setText("Close");
         btx.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
         btx.setBackgroundColor(black);
         btx.setTextColor(white);
         
         Bundle extras = getIntent().getExtras();
         // Expects the intent to carry extras; every caller in Forgot and Login puts "webalert"
         // into a Bundle before starting this activity.
         String alert = extras.getString("webalert");
         setTitle("Server Response");
         
         // The trailing newline leaves one blank line under the message at the bottom of the
         // scroll area.
         tv1.setText(alert+ "\n");
         tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
         tv1.setBackgroundColor(black);
         tv1.setTextColor(white);
         scroller.setBackgroundColor(black);
         scroller.setPadding(10, 10, 10, 10);
         scroller.addView(tv1);
         
         // Only the scroll view holding the message becomes the content view.
         this.setContentView(scroller);
     }	
}
