/*
 * Shows a layout on which touches place icon images. A press on the view obr adds a small icon at
 * the touch point each time, so icons pile up. A touch that no view consumes reaches the activity,
 * which clears the layout and places one larger icon centred on the touch. Both paths get the icon
 * name from Iconlist.pathicon(1) and resolve it to a drawable at run time.
 */
package cz.tallevio.s7plchmi;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Screen extends Activity {


	/**
	 * Filled by getLocationOnScreen in onTouchEvent with rl's screen position.
	 */
	int[] viewCoords;
	RelativeLayout rl;
	ImageView imagev;
	TextView textView;
	View touchView;

	int x,y;
	ViewGroup.MarginLayoutParams marginParams; 

	static String tag = "S7Driver";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen);

		rl = (RelativeLayout) findViewById(R.id.ScreenLayout1);
		touchView = findViewById(R.id.obr);
		imagev = (ImageView) findViewById(R.id.imagestatus);

		viewCoords = new int[2];

		marginParams = new ViewGroup.MarginLayoutParams(rl.getLayoutParams());


		touchView.setOnTouchListener(new View.OnTouchListener() {
			@Override			
			public boolean onTouch(View v, MotionEvent event) {


				Log.d(tag,"touvh");
				// One icon a gesture: the move and up events that follow the touch add none.
				if (event.getAction() != MotionEvent.ACTION_DOWN) return true;

				Iconlist iL = new Iconlist();
				String pth = iL.pathicon(1);
				// getIdentifier is given no type, so the returned path must name the resource type
				// itself; the lookup is repeated on every press.
				int id = getResources().getIdentifier(pth, null, getPackageName());
				Drawable icon = getResources().getDrawable(id);

				ImageView image = new ImageView(Screen.this); 
				image.setImageDrawable(icon);


				marginParams.setMargins(20, 20, 20, 20);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(30, 40);

				// The icon's top-left corner goes at the touch coordinates, which are measured
				// from touchView's corner.
				layoutParams.leftMargin = (int)event.getX();
				layoutParams.topMargin = (int)event.getY();

				rl.addView(image,layoutParams);


				return true;
			}   
		});



	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Removes every child of rl, so after this method rl holds only the new icon.
		rl.removeAllViewsInLayout();
		
		rl.getLocationOnScreen(viewCoords);
		
		Log.d(tag,viewCoords[0]+"touvh"+viewCoords[1]);

		Iconlist iL = new Iconlist();
		String pth = iL.pathicon(1);
		int id = getResources().getIdentifier(pth, null, getPackageName());
		Drawable icon = getResources().getDrawable(id);

		ImageView image = new ImageView(Screen.this); 
		image.setImageDrawable(icon);


		marginParams.setMargins(0, 0, 0, 0);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(60, 60);

		// The margins subtract rl's screen position and 30, half of the 60-pixel icon size: a
		// touch at x 200 with rl at screen x 0 gives a left margin of 170, so the icon spans 170
		// to 230.
		layoutParams.leftMargin = (int)event.getX()-viewCoords[0]-30;
		layoutParams.topMargin = (int)event.getY()-viewCoords[1]-30;

		rl.addView(image,layoutParams);


		// Returning false reports the event as not handled.
		return false;
	}  



	@Override
	public void onStart() {
		super.onStart();    	         	

	}

	@Override
	public void onRestart() {
		super.onRestart();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}




}
