/*
 * Lets the user view and edit the connection settings of the PLC row that db.readPLC returns: IP
 * address, port, rack, slot and PLC type. onCreate copies the first cursor row into the form,
 * using fixed defaults for null columns or an empty result. It then installs an IPv4 input filter
 * and a type listener that hides rack and slot for the first type. The save menu item writes the
 * form back through db.updatePLC, but only when a row was loaded, and closes the activity with
 * RESULT_OK.
 */
package cz.tallevio.s7plchmi;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class Plcsettings extends AppCompatActivity {

	static String tag = "S7Driver";
	/**
	 * Built when the activity object is created, but opened only around each read or write and
	 * closed right after it.
	 */
	databaze db = new databaze(this);
	/**
	 * Set to 1 once readPLC returned a row; save checks it, so with no stored row the form is
	 * never written.
	 */
	int stat = 0;
	/**
	 * The id, label and group come from the loaded row and go back unchanged on save, since the
	 * form has no fields for them; a null label or group becomes a single space.
	 */
	String plcID;
	String PLClabel;
	String PLCGroup;
	TextView tplcsettingsplcrack;
	TextView tplcsettingsplslot;
	Spinner spinnerplcsettings_plctype;
	EditText plcsettingsplcip;
	EditText plcsettingsplport;
	EditText plcsettingsplcrack;
	EditText plcsettingsplslot;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plcsettings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		spinnerplcsettings_plctype = (Spinner)findViewById(R.id.spinnerplcsettings_plctype);
		plcsettingsplcip  = (EditText)findViewById(R.id.plcsettingsplcip);
		plcsettingsplcrack  = (EditText)findViewById(R.id.plcsettingsplcrack);
		plcsettingsplslot  = (EditText)findViewById(R.id.plcsettingsplslot);
		plcsettingsplport  = (EditText)findViewById(R.id.plcsettingsplport);
		tplcsettingsplcrack = (TextView)findViewById(R.id.tplcsettings_plcrack);
		tplcsettingsplslot = (TextView)findViewById(R.id.tplcsettings_plcslot);


		// Spinner Drop down elements
		List<String> categories = new ArrayList<String>();
		// The order of these entries fixes the stored type code: the selected position, 0 to 2, is
		// what gets saved, and position 0 is the one that hides rack and slot.
		categories.add(getString(R.string.plct1200));
		categories.add(getString(R.string.plct300));
		categories.add(getString(R.string.plct400));
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, categories);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinnerplcsettings_plctype.setAdapter(dataAdapter);

		db.open();
		// Columns are read by index below, so a change to the query's column order must be made
		// here too.
		Cursor cPLCNow = db.readPLC();  //id,label,group,ip,port,rack,slot,type
		if (cPLCNow.moveToFirst()){
			stat =1;
			plcID = cPLCNow.getString(0);
			if (cPLCNow.getString(1) == null) {
				PLClabel = " ";
			} else {
				PLClabel = cPLCNow.getString(1);
			}
			if (cPLCNow.getString(2) == null) {
				PLCGroup = " ";
			} else {
				PLCGroup = cPLCNow.getString(2);
			}	
			if (cPLCNow.getString(3) == null) {
				plcsettingsplcip.setText("192.168.0.0");
			}else{
				plcsettingsplcip.setText(cPLCNow.getString(3));
			}
			if (cPLCNow.getString(4) == null) {
				plcsettingsplport.setText("102");
			}else{
				plcsettingsplport.setText(cPLCNow.getString(4));
			}
			if (cPLCNow.getString(5) == null) {
				plcsettingsplcrack.setText("0");
			}else{
				plcsettingsplcrack.setText(cPLCNow.getString(5));
			}
			if (cPLCNow.getString(6) == null) {
				plcsettingsplslot.setText("0");
			}else{
				plcsettingsplslot.setText(cPLCNow.getString(6));
			}

			if (cPLCNow.getString(7) == null) {
				spinnerplcsettings_plctype.setSelection(0);
			} else {
				// The stored type is the spinner position saved earlier, used directly as the
				// selection index.
				spinnerplcsettings_plctype.setSelection(cPLCNow.getInt(7));				
			}

		}else{
			// No stored row: show the same defaults that replace null columns above.
			plcsettingsplcip.setText("192.168.0.0");
			plcsettingsplport.setText("102");
			plcsettingsplcrack.setText("0");
			plcsettingsplslot.setText("0");
			spinnerplcsettings_plctype.setSelection(0);
		}
		// The cursor and database are closed before the listeners are set up, so nothing below
		// keeps them open.
		cPLCNow.close();
		db.close();

		// The IP address field takes only text that can still become an IPv4 address.
		InputFilter[] filters = new InputFilter[1];
		// Builds the text the field would hold after the edit, with dest's range dstart to dend
		// replaced by the inserted characters, and checks that whole text rather than the inserted
		// piece alone. Returning an empty string drops the edit; returning null keeps it as typed.
		filters[0] = new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Deletions have start equal to end and are always accepted, so a shortened
				// address is never blocked.
				if (end > start) {
					String destTxt = dest.toString();
					String resultingTxt = destTxt.substring(0, dstart) +
							source.subSequence(start, end) +
							destTxt.substring(dend);
					// The nested optional groups accept one to four dot-separated groups of one to
					// three digits, with each dot allowed only after digits: 192.168. passes,
					// 192..1 and 1.2.3.4.5 do not.
					if (!resultingTxt.matches ("^\\d{1,3}(\\." +
							"(\\d{1,3}(\\." +
							"(\\d{1,3}(\\." +
							"(\\d{1,3})?)?)?)?)?)?")) { 
								return "";
							} else {
								// split drops trailing empty strings, so 192.168. yields two parts
								// and valueOf never sees an empty one; 192.168.300 is rejected
								// because 300 > 255.
								String[] splits = resultingTxt.split("\\.");
								for (int i=0; i<splits.length; i++) {
									if (Integer.valueOf(splits[i]) > 255) {
										return "";
									}
								}
							}
				}
				return null;
			}
		};
		// The filter is attached after the stored or default text is set, so those values are not
		// checked by it.
		plcsettingsplcip.setFilters(filters);

		spinnerplcsettings_plctype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {

				// Each time position 0 is reported, any rack and slot loaded from the database are
				// replaced by rack 2, slot 0, and that is what a later save writes.
				if (position == 0)  //1200
				{
					tplcsettingsplcrack.setVisibility(View.GONE);
					tplcsettingsplslot.setVisibility(View.GONE);
					plcsettingsplslot.setVisibility(View.GONE);
					plcsettingsplcrack.setVisibility(View.GONE);
					plcsettingsplslot.setText("0");
					plcsettingsplcrack.setText("2");
				}
				else
				{
					// Other types only show the fields again; values left by an earlier position 0
					// stay until the user edits them.
					tplcsettingsplcrack.setVisibility(View.VISIBLE);
					tplcsettingsplslot.setVisibility(View.VISIBLE);
					plcsettingsplslot.setVisibility(View.VISIBLE);
					plcsettingsplcrack.setVisibility(View.VISIBLE);

				}


			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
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
		// Shown on every return to the foreground, not only on first creation.
		Toast.makeText(getApplicationContext(), getString(R.string.text3),Toast.LENGTH_LONG).show();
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


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.plcsettings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			// The up arrow enabled in onCreate behaves like the back key.
			onBackPressed();
			return true;			
		case R.id.menu_save:

			Log.d(tag, "upPLC" +plcID+" "+PLClabel+" "+PLCGroup+" "+plcsettingsplcip.getText()+" "+plcsettingsplport.getText()+" "+plcsettingsplcrack.getText()+" "+plcsettingsplslot.getText()+" "+spinnerplcsettings_plctype.getSelectedItemPosition());

			db.open();
			// Without a loaded row nothing is inserted, yet the activity still reports RESULT_OK
			// below.
			if(stat ==1){
				// Every value is stored as text, the type as its spinner position string, such as
				// "0".
				db.updatePLC(plcID,PLClabel,PLCGroup,String.valueOf(plcsettingsplcip.getText()),String.valueOf(plcsettingsplport.getText()),String.valueOf(plcsettingsplcrack.getText()),String.valueOf(plcsettingsplslot.getText()),String.valueOf(spinnerplcsettings_plctype.getSelectedItemPosition()));
			}

			db.close();
			Intent res = new Intent();
			// The result intent carries no extras; the caller learns only that the screen was
			// closed by saving.
			this.setResult(RESULT_OK, res);
			finish();
			return true;
		case R.id.menu_help:
			Intent myIntent = new Intent(this, HELP.class);
			startActivity(myIntent);
			return true;	
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
