/*
 * Shows the app's help, an HTML page bundled in the assets, in a WebView, with an action bar Up
 * button that closes the screen.
 */
package cz.tallevio.s7plchmi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class HELP extends AppCompatActivity {
	
	String tag = "GSMRele";

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

		ActionBar actionBar = getSupportActionBar();
		// The Up arrow shown here is handled in onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);

		setTitle("Help");

		WebView browser = (WebView) findViewById(R.id.webview1);
		
		browser.loadUrl("file:///android_asset/www/help.html");


         }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.helpinfo, menu);
        return true;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        // Closing the activity returns to whichever screen opened it.
	        finish();
	        return true;
		}
		// Any other item, such as one from the helpinfo menu, gets the default handling.
		return super.onOptionsItemSelected(item);
	}


}
