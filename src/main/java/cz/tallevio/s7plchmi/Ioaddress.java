/*
 * Takes the address, a value type code and a mode number from the launching intent and parses the
 * address into the shared fields. It then loads those fields into a value-type spinner, a
 * memory-area spinner, a bit spinner and two number boxes. Every listener writes one field and
 * calls genaddress, which rebuilds the text, shows or hides the data block and bit controls, and
 * puts the text in the title and in ioaddress. Parsing must come before the controls are filled,
 * because filling them fires the listeners. Up leaves without a result.
 */
package cz.tallevio.s7plchmi;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor for one S7 address string. IOinfo parses the incoming address into
 * area/vartype/datablock/offset/offsetbit, and genaddress rebuilds the string from those
 * fields whenever a control changes. The result and vartype are returned to the caller on save.
 */
public class Ioaddress extends AppCompatActivity
{
    String ioaddress;
    /**
     * Read from the "iosetadress" extra in onCreate; the test against 9 there is its only use.
     */
    int iosetaddress; //pokud jen pozice
    TextView tioaddress_dataarea, tioaddress_datatype, tioaddress_datablock, tioaddress_offset, tioaddress_bit ;
    EditText ioaddress_datablock, ioaddress_offset;
    Spinner ioaddress_dataarea, ioaddress_datatype, ioaddress_bit;

    //konstanty pro typ PLC
    public final int s7input = 0; //vstupy
    public final int s7output = 1; //vystupy
    public final int s7marker = 2; //markery
    public final int s7datablock = 3; //datablok
    public final int s7timer = 4;
    public final int s7counter = 5;



    //datove typy
    public final int vartypebit = 1;
    public final int vartypebyte = 2;
    public final int vartypeword = 3;
    public final int vartypedword = 4;
    public final int vartypeint = 5;
    public final int vartypedint = 6;
    public final int vartypereal = 7;
    public final int vartypestring = 8;
    public final int vartypetimer = 9;
    public final int vartypecounter = 10;

    /**
     * area holds the memory area (s7input..s7counter) and vartype the value type
     * (vartypebit..vartypecounter).
     */
    int area = s7marker;
    /**
     * Replaced in onCreate by the iotype extra, which is 0 when that extra is absent. IOinfo reads
     * it to choose between word and int, or between dword, dint and real.
     */
    int vartype = vartypebit;
    /**
     * These starting values are what the controls show when IOinfo throws before assigning them.
     */
    int datablock = 0;
    int offset = 0;
    int offsetbit = 0;

    static String tag = "S7Driver";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ioaddress);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent i = getIntent();
        // getExtras must be non-null and the address must be present, because IOinfo calls
        // toUpperCase on it before its try block.
        ioaddress = i.getExtras().getString("ioaddress");
        vartype = i.getExtras().getInt("iotype");
        // The key read here is "iosetadress". If the caller uses any other key, getInt gives 0 and
        // the type spinner stays visible.
        iosetaddress = i.getExtras().getInt("iosetadress");

        tioaddress_dataarea = (TextView) findViewById(R.id.tioaddress_dataarea);
        tioaddress_datatype = (TextView) findViewById(R.id.tioaddress_datatype);
        tioaddress_datablock = (TextView) findViewById(R.id.tioaddress_datablock);
        tioaddress_offset = (TextView) findViewById(R.id.tioaddress_offset);
        tioaddress_bit = (TextView) findViewById(R.id.tioaddress_bit);

        ioaddress_datablock = (EditText) findViewById(R.id.ioaddress_datablock);
        ioaddress_offset = (EditText) findViewById(R.id.ioaddress_offset);

        ioaddress_dataarea = (Spinner) findViewById(R.id.ioaddress_dataarea);
        ioaddress_bit = (Spinner) findViewById(R.id.ioaddress_bit);
        ioaddress_datatype = (Spinner) findViewById(R.id.ioaddress_datatype);

        // Above 9 the type spinner is hidden and the value type is forced to bit. The spinner
        // selection below still fires, and sets vartype from position 0, which is bool, so the
        // two agree.
        if (iosetaddress > 9)
        {
            tioaddress_dataarea.setVisibility(View.GONE);
            ioaddress_dataarea.setVisibility(View.GONE);
            vartype = vartypebit;
        }


        // Each edit stores the data block number and rebuilds the address; an empty box counts as
        // data block 0.
        ioaddress_datablock.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() > 0)
                {
                    // A number beyond int range keeps the last data block.
                    try
                    {
                        datablock = Integer.valueOf(String.valueOf(s));
                    }
                    catch (NumberFormatException e)
                    {
                        Log.i("S7", "Chyba zadani");
                    }
                }
                else
                {
                    datablock = 0;
                }
                genaddress();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });

        // Same scheme for the byte offset: empty text gives 0, and text that Integer.valueOf
        // rejects leaves offset at its last value. genaddress runs either way, so the title
        // follows the stored fields.
        ioaddress_offset.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() > 0)
                {
                    try
                    {
                        offset = Integer.valueOf(String.valueOf(s));
                    }
                    catch (NumberFormatException e)
                    {
                        Log.i("S7", "Chyba zadani");
                    }
                }
                else
                {
                    offset = 0;
                }

                genaddress();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });


        // Value-type labels for ioaddress_dataarea. Their order must match vartypebit through
        // vartypereal, since its listener maps position p to vartype p+1.
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.stringbool));
        list.add(getString(R.string.stringbyte));
        list.add(getString(R.string.stringword));
        list.add(getString(R.string.stringdword));
        list.add(getString(R.string.stringint));
        list.add(getString(R.string.stringdint));
        list.add(getString(R.string.stringreal));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ioaddress_dataarea.setAdapter(adapter);

        // Bit numbers 0 to 7; the selected position is stored directly as offsetbit.
        List<String> listlist = new ArrayList<String>();
        listlist.add("0");
        listlist.add("1");
        listlist.add("2");
        listlist.add("3");
        listlist.add("4");
        listlist.add("5");
        listlist.add("6");
        listlist.add("7");

        ArrayAdapter<String> adapterbit = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listlist);
        adapterbit.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ioaddress_bit.setAdapter(adapterbit);

        // Area labels for ioaddress_datatype, in the order s7input to s7datablock, because its
        // listener stores the position as area.
        List<String> listtype = new ArrayList<String>();
        listtype.add(getString(R.string.typeinput));
        listtype.add(getString(R.string.typeoutput));
        listtype.add(getString(R.string.typemarker));
        listtype.add(getString(R.string.typedb));

        ArrayAdapter<String> adaptertype = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listtype);
        adaptertype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ioaddress_datatype.setAdapter(adaptertype);


        ioaddress_dataarea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Example: the fourth entry, position 3, gives vartype 4, dword.
                vartype = position + 1;
                Log.i(tag, "position+1" + vartype);
                genaddress();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        ioaddress_bit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {

                offsetbit = position;
                genaddress();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        ioaddress_datatype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Positions 0 to 3 become the area directly, so this spinner can never choose
                // timer or counter.
                area = position;
                genaddress();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
            }
        });

        // The title first shows the address as passed in; genaddress replaces it as soon as a
        // control fires.
        setTitle(ioaddress);
        // Must run before the selections and setText calls below, which read the parsed fields and
        // whose listeners rebuild ioaddress from them.
        IOinfo(ioaddress);
        // Timer (9) and counter (10) have no entry in the type and area lists, so those spinners
        // are hidden and left unselected, and the parsed timer or counter address stays.
        if (vartype > vartypereal)
        {
            tioaddress_dataarea.setVisibility(View.GONE);
            ioaddress_dataarea.setVisibility(View.GONE);
            tioaddress_datatype.setVisibility(View.GONE);
            ioaddress_datatype.setVisibility(View.GONE);
        }
        else
        {
            // Maps the type code back to its spinner position, e.g. word 3 selects position 2.
            ioaddress_dataarea.setSelection(vartype - 1);
        }
        // offsetbit is 0 unless IOinfo parsed a bit address, so the bit spinner starts at 0
        // otherwise.
        ioaddress_bit.setSelection(offsetbit);
        if (area <= s7datablock) ioaddress_datatype.setSelection(area);
        // setText fires the TextWatchers at once, so these two calls already run genaddress and
        // overwrite ioaddress with the rebuilt form. For example, " db5.dbx2.3" becomes
        // "DB5.DBX2.3".
        ioaddress_datablock.setText(String.valueOf(datablock));
        ioaddress_offset.setText(String.valueOf(offset));

    }


    /**
     * Builds the address in three steps: an area prefix, a size letter from vartype, then the
     * offset, with ".bit" added for bit types. Traced: area 3, bit type, data block 5, offset 2,
     * bit 3 gives "DB5.DBX2.3". Area 2, word, offset 10 gives "MW10". Area 0, bit, offset 0, bit 1
     * gives "I0.1".
     */
    private void genaddress()
    {


        String Genaddress = "";
        if (area == s7input)
        {
            Genaddress = "I";
        }
        if (area == s7output)
        {
            Genaddress = "Q";
        }
        if (area == s7marker)
        {
            Genaddress = "M";
        }
        // The data block prefix carries the block number and the inner DB. X is added only for
        // bits, because the size letters below supply it for other types; e.g. real at offset 4 in
        // block 1 gives "DB1.DBD4".
        if (area == s7datablock)
        {
            Genaddress = "DB" + datablock + ".DB";
            if (vartype == vartypebit)
            {
                Genaddress = Genaddress + "X";
            }
        }
        if (area == s7timer)
        {
            Genaddress = "T";
        }
        if (area == s7counter)
        {
            Genaddress = "C";
        }
        if (vartype == vartypebyte)
        {
            Genaddress = Genaddress + "B";
        }
        if (vartype == vartypeword)
        {
            Genaddress = Genaddress + "W";
        }
        if (vartype == vartypedword)
        {
            Genaddress = Genaddress + "D";
        }
        // Int shares W with word, and dint and real share D with dword. The text alone therefore
        // cannot tell them apart, and the exact type travels separately in vartype.
        if (vartype == vartypeint)
        {
            Genaddress = Genaddress + "W";
        }
        if (vartype == vartypedint)
        {
            Genaddress = Genaddress + "D";
        }
        if (vartype == vartypereal)
        {
            Genaddress = Genaddress + "D";
        }
        // A timer or counter address is its letter and number alone, so timer 5 gives "T5", the
        // form IOinfo reads.
        if (vartype == vartypetimer)
        {
            Genaddress = "T";
        }
        if (vartype == vartypecounter)
        {
            Genaddress = "C";
        }

        Genaddress = Genaddress + offset;

        if (vartype == vartypebit)
        {
            Genaddress = Genaddress + "." + offsetbit;
        }


        // Visibility is refreshed on every rebuild. Moving the area away from data block hides its
        // number box, but datablock keeps its value for a later switch back.
        if (area == s7datablock)
        {

            tioaddress_datablock.setVisibility(View.VISIBLE);
            ioaddress_datablock.setVisibility(View.VISIBLE);
        } else
        {
            tioaddress_datablock.setVisibility(View.GONE);
            ioaddress_datablock.setVisibility(View.GONE);
        }

        if (vartype == vartypebit)
        {

            tioaddress_bit.setVisibility(View.VISIBLE);
            ioaddress_bit.setVisibility(View.VISIBLE);
        } else
        {
            tioaddress_bit.setVisibility(View.GONE);
            ioaddress_bit.setVisibility(View.GONE);
        }
        setTitle(Genaddress);
        // Save returns this field, so after the first rebuild it holds the generated text rather
        // than the text passed in.
        ioaddress = Genaddress;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.plcsettings, menu);
        return true;
    }

    /**
     * Parses an address, ignoring case and spaces, into the shared fields. Prefixes are tried
     * longest first: DB, then I, Q or M followed by B, W or D, then single letters. Of those, I, Q
     * and M need byte.bit, while T and C take a number. Any parse or index error is caught and
     * logged, including text shorter than two characters, and fields not yet assigned keep their
     * values.
     */
    public void IOinfo(String Ioadressfull)

    {
        String messageFullcase;
        messageFullcase = Ioadressfull.toUpperCase().replace(" ", "");
        try
        {
            String messagepartt = messageFullcase.substring(0, 2);

            //test na datovy blok
            Log.i(tag,   "Message" + messageFullcase);
            if (messagepartt.equals("DB"))
            {
                // Splits on literal dots: "DB5.DBX2.3" gives DB5, DBX2 and 3. raw[1] holds the
                // DBX, DBB, DBW or DBD letters with the byte offset, and raw[2] holds the bit.
                String[] raw = messageFullcase.split("[.]");
                Log.i(tag,   raw.length+"Message DB " + messageFullcase  + "   " + messageFullcase.indexOf("."));

                if (raw.length < 2)
                {
                    Log.i(tag,   "Message" + messageFullcase + raw[0]);
                    throw new Exception();
                }
                // Every part is parsed before any field is assigned, so a malformed DB address
                // leaves the fields untouched.
                int DBnum = Integer.valueOf(raw[0].substring(2));
                // raw[1] needs at least three letters and a number after them; for "DBW" alone,
                // substring(3) is empty and valueOf throws.
                String typeoffset = raw[1].substring(0, 3);
                int  offsetq = Integer.valueOf(raw[1].substring(3));
                Log.i(tag,   offsetq + "Message DBD type " + typeoffset );

                if (typeoffset.equals("DBB"))
                {
                    area = s7datablock;
                    vartype = vartypebyte;
                    datablock = DBnum;
                    offset = offsetq ;
                }
                else if (typeoffset.equals("DBW"))
                {
                    area = s7datablock;
                    // W keeps a caller-given word or int type and otherwise defaults to word. With
                    // "DB1.DBW0", incoming iotype 5 stays int, while iotype 2 becomes word 3.
                    if (vartype != vartypeword && vartype != vartypeint)
                    {
                        vartype = vartypeword;
                    }
                    datablock = DBnum;
                    offset = offsetq ;
                }
                else if (typeoffset.equals("DBD"))
                {
                    Log.i(tag,   "Message DBD ");
                    area = s7datablock;
                    // D keeps dword, dint or real and otherwise defaults to dword.
                    if (vartype != vartypedword && vartype != vartypedint && vartype != vartypereal)
                    {
                        vartype = vartypedword;
                    }
                    datablock = DBnum;
                    offset = offsetq ;
                }
                else if (typeoffset.equals("DBX"))
                {
                    String DBXmessag = raw[2];
                    int bitindex = Integer.valueOf(DBXmessag);
                    // A bit above 7 throws before any assignment, so the fields keep their earlier
                    // values.
                    if (bitindex <= 7)
                    {
                        area = s7datablock;
                        vartype = vartypebit;
                        datablock = DBnum;
                        offset = offsetq ;
                        offsetbit = bitindex;
                    }
                    else
                    {
                        throw new Exception();
                    }
                }
                else
                {
                    throw new Exception();
                }

                return;
            }


            //test na vstup I, Q, M
            if (messagepartt.equals("IB"))
            {
                area = s7input;
                vartype = vartypebyte;
                offset = Integer.valueOf(messageFullcase.substring(2));
            } else if (messagepartt.equals("IW")) {

                area = s7input;
                if (vartype != vartypeword && vartype != vartypeint)
                {
                    vartype = vartypeword;
                }
                offset = Integer.valueOf(messageFullcase.substring(2));
                return;
            } else if (messagepartt.equals("ID")) {

                area = s7input;
                if (vartype != vartypedword && vartype != vartypedint && vartype != vartypereal)
                {
                    vartype = vartypedword;
                }
                offset = Integer.valueOf( messageFullcase.substring(2));
                return;
            } else if (messagepartt.equals("QB")) {

                area = s7output;
                vartype = vartypebyte;
                offset = Integer.valueOf( messageFullcase.substring(2));
                return;
            } else if (messagepartt.equals("QW")) {

                area = s7output;
                if (vartype != vartypeword && vartype != vartypeint)
                {
                    vartype = vartypeword;
                }
                offset = Integer.valueOf( messageFullcase.substring(2));
                return;
            } else if (messagepartt.equals("QD")) {

                area = s7output;
                if (vartype != vartypedword && vartype != vartypedint && vartype != vartypereal)
                {
                    vartype = vartypedword;
                }
                offset = Integer.valueOf( messageFullcase.substring(2));
                return;
                //testnamarkery
            } else if (messagepartt.equals("MB")) {

                area = s7marker;
                vartype = vartypebyte;
                offset = Integer.valueOf(messageFullcase.substring(2));
                return;
            } else if (messagepartt.equals("MW")) {

                area = s7marker;
                if (vartype != vartypeword && vartype != vartypeint)
                {
                    vartype = vartypeword;
                }
                offset = Integer.valueOf( messageFullcase.substring(2));
                return;
            } else if (messagepartt.equals("MD")) {
                area = s7marker;
                if (vartype != vartypedword && vartype != vartypedint && vartype != vartypereal)
                {
                    vartype = vartypedword;
                }
                offset = Integer.valueOf( messageFullcase.substring(2));
                return;
            } else
            {
                //test na vstup I, Q, M bity
                String messageone = messageFullcase.substring(0, 1);

                // Reached only when the first two characters match no size prefix; e.g. "M0.5"
                // gives marker, offset 0, bit 5.
                if (messageone.equals("I"))
                {
                    area = s7input;
                    messagepartt = messageFullcase.substring(1);
                    // A bit address needs a dot, so "I3" throws here.
                    if (messagepartt.indexOf(".") == -1)
                    {
                        throw new Exception();
                    }
                    // Text before the dot is the byte offset and text after it is the bit, so
                    // "I12.7" gives offset 12, bit 7.
                    int byteindex = Integer.valueOf(messagepartt.substring(0, messagepartt.indexOf(".")));
                    int bitindex = Integer.valueOf(messagepartt.substring(messagepartt.indexOf(".") + 1));
                    if (bitindex <= 7)
                    {
                        vartype = vartypebit;
                        offset = byteindex;
                        offsetbit = bitindex;
                    }
                    else
                    {
                        throw new Exception();
                    }
                    return;
                }
                else if (messageone.equals("Q"))
                {
                    area = s7output;
                    messagepartt = messageFullcase.substring(1);
                    if (messagepartt.indexOf(".") == -1)
                    {
                        throw new Exception();
                    }

                    int byteindex = Integer.valueOf(messagepartt.substring(0, messagepartt.indexOf(".")));
                    int bitindex = Integer.valueOf(messagepartt.substring(messagepartt.indexOf(".") + 1));
                    if (bitindex <= 7)
                    {
                        vartype = vartypebit;
                        offset = byteindex;
                        offsetbit = bitindex;

                    }
                    else
                    {
                        throw new Exception();
                    }
                    return;


                } else if (messageone.equals("M")) {
                    area = s7marker;

                    messagepartt = messageFullcase.substring(1);
                    if (messagepartt.indexOf(".") == -1)
                    {
                        throw new Exception();
                    }
                    int byteindex = Integer.valueOf(messagepartt.substring(0, messagepartt.indexOf(".")));
                    int bitindex = Integer.valueOf(messagepartt.substring(messagepartt.indexOf(".") + 1));
                    if (bitindex <= 7)
                    {
                        vartype = vartypebit;
                        offset = byteindex;
                        offsetbit = bitindex;
                    }
                    else
                    {
                        throw new Exception();
                    }
                    return;

                } else if (messageone.equals("T")) {

                    // Timers and counters take everything after the letter as their number, e.g.
                    // "T5" gives offset 5 with the timer type.
                    area = s7timer;
                    vartype = vartypetimer;
                    offset = Integer.valueOf( messageFullcase.substring(1));
                    return;
                } else if (messageone.equals("C")) {

                    area = s7counter;
                    vartype = vartypecounter;
                    offset = Integer.valueOf( messageFullcase.substring(1));
                    return;
                }


                // Any other first letter is logged here and then rejected through the catch below.
                Log.i(tag, "S7Message -  " + messagepartt + "+" + messageone);
                throw new Exception();

            }

        }
        catch (Exception e)
        {
            Log.i("S7", "Chyba zadani");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // onBackPressed finishes without setResult, so the caller receives RESULT_CANCELED and
            // no address.
            onBackPressed();
            return true;
        }
        else if (id == R.id.menu_save)
        {
            Log.i(tag, "vartype" + vartype);
            // Returns the rebuilt address and its type code as the "ioaddress" and "iotype"
            // extras, which the caller reads in onActivityResult.
            Intent intent = new Intent();
            intent.putExtra("ioaddress", ioaddress);
            intent.putExtra("iotype", vartype);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        else if (id == R.id.menu_help)
        {
            Intent helpActivity =  new Intent(this, HELP.class);
            startActivity(helpActivity);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


}
