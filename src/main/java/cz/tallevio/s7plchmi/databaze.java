/*
 * Keeps the app's configuration in a local SQLite database with three tables (IO points, commands,
 * PLC connections) and keeps a screen mode, background image and label in SharedPreferences. The
 * nested helper creates or rebuilds the tables, and open() must run before any table method,
 * because only open() assigns db. Writers build ContentValues and match rows by _id. Readers
 * either hand back a raw Cursor or copy a row into a String array with nulls turned into "". IO
 * rows are further turned into IO objects, with a position string from the x column parsed into
 * width, height, padding and size.
 */
package cz.tallevio.s7plchmi;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * An instance built by the constructor is not usable for table access until open() has run, since
 * every table method dereferences db, which stays null before that.
 */
public class databaze {

	// The index (key) column name for use in where clauses.
	private static final String COLUMN_ID="_id";
	/**
	 * Static so the nested static helper can log under the same tag as the outer methods.
	 */
	static String tag="S7Driver";
	// TABLE IO
	private static final String COLUMN_GROUP="plcgroup";
	private static final String COLUMN_ORDER="orderio";
	private static final String COLUMN_IOLABEL="iolabel";
	private static final String COLUMN_IOTYPE="iotype";	
	private static final String COLUMN_IOTIME="iotime";
	private static final String COLUMN_IOPLCID="ioplcid";
	
	/**
	 * The IO table keeps two value columns: updateIOvalue writes only the status column and
	 * updateIOoutput writes only the output column, so each can change without touching the other.
	 */
	private static final String COLUMN_IOVALUE_STATUS="iovaluestatus";	
	private static final String COLUMN_IOVALUE_OUTPUT="iovalueoutput";
	private static final String COLUMN_IODEFAULT="iodefault";	
	private static final String COLUMN_IOICON="ioicon";
	private static final String COLUMN_IOICON1="ioicon1";
	private static final String COLUMN_IOMIN="iomin";
	private static final String COLUMN_IOMAX="iomax";
	private static final String COLUMN_ACTION="action";
	/**
	 * Used by both the IO table and the command table; in the command table it receives the
	 * iosubmodul argument.
	 */
	private static final String COLUMN_IOADDRESS="address";
	// PLC
	private static final String COLUMN_PLCLABEL="plclabel";
	private static final String COLUMN_PLCADDRESS="plcaddress";
	private static final String COLUMN_PLCPORT="plcport";
	private static final String COLUMN_PLCRACK="plcrack";
	private static final String COLUMN_PLCSLOT="plcslot";
	private static final String COLUMN_PLCTYPE="plctype";
	
    //pozice
	private static final String COLUMN_X="x";
	private static final String COLUMN_Y="y";
	//numerics
	private static final String COLUMN_NUMNUM="numnum";
	private static final String COLUMN_NUMDES="numdes";
	   
	/**
	 * DBHelper is created in the constructor, while db is filled only by open() and shared by
	 * every query, insert, update and delete below.
	 */
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	/** Name of the database file */
	private static final String DATABASE_NAME="DBS7PLCHMI";
	private static final String DATABASE_TABLE_IO="DBS7PLCHMI_io";
	private static final String DATABASE_TABLE_COMMAND="GSMControl_command";
	private static final String DATABASE_TABLE_PLC="DBS7PLCHMI_plc";
	/**
	 * Database version. This field should be changed whenever the database
	 * should be upgraded.
	 */
	private static final int DATABASE_VERSION=2;

	/**
	 * Every column is TEXT, so numeric fields such as iotype, plcgroup, ioplcid and action come
	 * back as strings and are converted with Integer.valueOf when IO objects are built.
	 */
	private static final String DATABASE_CREATE_IO="CREATE TABLE "+DATABASE_TABLE_IO+" (_id INTEGER PRIMARY KEY autoincrement,"+
	COLUMN_GROUP+" TEXT,"+
	COLUMN_ORDER+" TEXT,"+
	COLUMN_IOLABEL+" TEXT,"+
	COLUMN_IOADDRESS+" TEXT,"+
	COLUMN_IOTYPE+" TEXT,"+	
	COLUMN_ACTION+" TEXT,"+
	COLUMN_IOVALUE_STATUS+" TEXT,"+
	COLUMN_IOVALUE_OUTPUT+" TEXT,"+
	COLUMN_IOTIME+" TEXT,"+
	COLUMN_IODEFAULT+" TEXT,"+
	COLUMN_IOMIN+" TEXT,"+
	COLUMN_IOMAX+" TEXT,"+	
	COLUMN_IOICON+" TEXT,"+
	COLUMN_IOICON1+" TEXT,"+
	COLUMN_IOPLCID+" TEXT,"+
	COLUMN_X+" TEXT,"+
	COLUMN_Y+" TEXT,"+
	COLUMN_NUMNUM+" TEXT,"+
	COLUMN_NUMDES+" TEXT"+
	");";
	/**
	 * The command table reuses IO column names, so readCommand's projection must follow this
	 * naming rather than field meaning.
	 */
	private static final String DATABASE_CREATE_COMMAND="CREATE TABLE "+DATABASE_TABLE_COMMAND+" (_id INTEGER PRIMARY KEY autoincrement,"+
	COLUMN_GROUP+" TEXT,"+
	COLUMN_IOADDRESS+" TEXT,"+
	COLUMN_IOTYPE+" TEXT,"+		
	COLUMN_IOVALUE_OUTPUT+" TEXT"+
	");";

	private static final String DATABASE_CREATE_PLC="CREATE TABLE "+DATABASE_TABLE_PLC+" (_id INTEGER PRIMARY KEY autoincrement,"+
	COLUMN_GROUP+" TEXT,"+
	COLUMN_PLCLABEL+" TEXT,"+
	COLUMN_PLCADDRESS+" TEXT,"+
	COLUMN_PLCPORT+" TEXT,"+
	COLUMN_PLCRACK+" TEXT,"+
	COLUMN_PLCSLOT+" TEXT,"+
	COLUMN_PLCTYPE+" TEXT"+
	");";

	/**
	 * Kept only for getSharedPreferences in the screen mode, image and label methods.
	 */
	private Context context;
	/**
	 * Constructor
	 * 
	 * @param c The Context within which to work, used to create the DB
	 */
	public databaze(Context c)
	{
		context=c;
		// Building the helper does not touch the file; the database is created or opened on the
		// first getWritableDatabase call in open().
		DBHelper=new DatabaseHelper(context);
	}

	/**
	 * This creates/opens the database.
	 */
	public databaze open() throws SQLException
	{
		// On first use this runs onCreate, and when the stored version is lower than
		// DATABASE_VERSION it runs onUpgrade. Returning this allows new databaze(c).open() in one
		// expression.
		db=DBHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// Closing the helper closes the shared connection, but db keeps its reference, so open()
		// must be called again before further table access.
		DBHelper.close();
	}

	// IO databaze
	public long createIO(String iolabel,String address,String iotype,String plcgroup,String iotime,String iodefault,String ioicon,String ioicon1,String ioplcid,String action)
	{
		// Only the columns listed here are set; status, output, order, min, max and x stay NULL
		// until a later update writes them.
		ContentValues initialValues=new ContentValues();
		initialValues.put(COLUMN_IOLABEL,iolabel);
		initialValues.put(COLUMN_IOADDRESS,address);
		initialValues.put(COLUMN_IOTYPE,iotype);
		initialValues.put(COLUMN_GROUP,plcgroup);
		initialValues.put(COLUMN_IOTIME,iotime);
		initialValues.put(COLUMN_IODEFAULT,iodefault);
		initialValues.put(COLUMN_IOICON,ioicon);
		initialValues.put(COLUMN_IOICON1,ioicon1);
		initialValues.put(COLUMN_IOPLCID,ioplcid);
		initialValues.put(COLUMN_ACTION,action);
				 
		db.insert(DATABASE_TABLE_IO,null,initialValues);
		Log.d(tag,"createIO "+iolabel);
		// The row id returned by insert is not passed on, so callers receive 1 whatever insert
		// did.
		return 1;
	}

	public boolean deleteIO(String type)
	{
		Log.d(tag,"deleteIO"+type);
		// The argument is matched against _id; the result is true when at least one row was
		// removed.
		return db.delete(DATABASE_TABLE_IO,COLUMN_ID+"=?",new String[]{String.valueOf(type)})>0;
	}

	public boolean updateIO(String id,String iolabel,String address,String iotype,String plcgroup,String iotime,String iodefault,String ioicon,String ioicon1,String ioplcid,String action)
	{
		ContentValues initialValues=new ContentValues();
		initialValues.put(COLUMN_IOLABEL,iolabel);
		initialValues.put(COLUMN_IOADDRESS,address);
		initialValues.put(COLUMN_IOTYPE,iotype);
		initialValues.put(COLUMN_GROUP,plcgroup);
		initialValues.put(COLUMN_IOTIME,iotime);
		initialValues.put(COLUMN_IODEFAULT,iodefault);
		initialValues.put(COLUMN_IOICON,ioicon);
		initialValues.put(COLUMN_IOICON1,ioicon1);
		initialValues.put(COLUMN_IOPLCID,ioplcid);
		initialValues.put(COLUMN_ACTION,action);
				
		Log.d(tag,"updateio "+iolabel);
		// Columns not put into the values (status, output, x and the rest) keep their stored
		// contents; the result is true only if a row with this _id existed.
		return db.update(DATABASE_TABLE_IO,initialValues,COLUMN_ID+"=?",new String[]{String.valueOf(id)})>0;
	}

	public boolean updateIOvalue(String id,String iovalue)
	{
		ContentValues initialValues=new ContentValues();
		initialValues.put(COLUMN_IOVALUE_STATUS,iovalue);
		Log.d(tag,"updateiovalue "+iovalue);
		return db.update(DATABASE_TABLE_IO,initialValues,COLUMN_ID+"=?",new String[]{String.valueOf(id)})>0;
	}

	public boolean updateIOoutput(String id,String iooutput)
	{
		ContentValues initialValues=new ContentValues();
		initialValues.put(COLUMN_IOVALUE_OUTPUT,iooutput);
		Log.d(tag,"updateiovalue "+iooutput);
		return db.update(DATABASE_TABLE_IO,initialValues,COLUMN_ID+"=?",new String[]{String.valueOf(id)})>0;
	}

	public Cursor readIO()
	{
		// The condition _id>0 matches every row, because autoincrement ids start at 1. The caller
		// owns the returned Cursor and must close it. The x column is not in this projection.
		return db.query(DATABASE_TABLE_IO,new String[]{
				COLUMN_ID,
				COLUMN_GROUP,
				COLUMN_ORDER,
				COLUMN_IOLABEL,
				COLUMN_IOADDRESS,
				COLUMN_IOTYPE,
				COLUMN_IOVALUE_STATUS,
				COLUMN_IOVALUE_OUTPUT,
				COLUMN_IOTIME,
				COLUMN_IODEFAULT,
				COLUMN_IOICON,
				COLUMN_IOICON1,
				COLUMN_IOPLCID,
				COLUMN_ACTION,
				COLUMN_IOMIN,
				COLUMN_IOMAX
		},COLUMN_ID+">"+0,null,null,null,null);
	}
	public IO[] readIOlist()
	{
		// The data array below is indexed by position in this projection: 0 is _id, 1 is group, 5
		// is iotype, 12 is plcid, 13 is action, 14 and 15 are min and max, and 16 is x.
		Cursor cursorio=
			db.query(DATABASE_TABLE_IO,new String[]{
					COLUMN_ID,
					COLUMN_GROUP,
					COLUMN_ORDER,
					COLUMN_IOLABEL,
					COLUMN_IOADDRESS,
					COLUMN_IOTYPE,
					COLUMN_IOVALUE_STATUS,
					COLUMN_IOVALUE_OUTPUT,
					COLUMN_IOTIME,
					COLUMN_IODEFAULT,
					COLUMN_IOICON,
					COLUMN_IOICON1,
					COLUMN_IOPLCID,
					COLUMN_ACTION,
					COLUMN_IOMIN,
					COLUMN_IOMAX,
					COLUMN_X
					
			},COLUMN_ID+">"+0,null,null,null,null);
		// Stays null when the table has no rows, so callers receive null rather than an empty
		// array.
		IO[] io=null;
		if(cursorio.moveToFirst()){
			io=new IO[cursorio.getCount()];
			int i=0;
			do{
				// NULL columns become "" so the position parsing and the IO constructor never
				// receive null strings.
				String[] data=new String[cursorio.getColumnCount()];
				for(int k=0;k<cursorio.getColumnCount();k++){
					String here=cursorio.getString(k);
					if (here==null)
						data[k]="";
					else
						data[k]=cursorio.getString(k);
				}
				//pozice
				String pos=data[16];
				// rozpoznavani pozice
				int width=0;
				int height=0;
				int padding=0;
				float size=0;
				
				// The position string is used only when a semicolon appears after its first
				// character and the split gives exactly four parts. For example, "120;80;4;1.5"
				// gives width 120, height 80, padding 4 and size 1.5. Any other shape leaves all
				// four at 0.
				if (pos.indexOf(";")>0)
				{
					String[] posstring=pos.split(";");
					if (posstring.length==4){
						try {
							width = Integer.parseInt(posstring[0]);
							height = Integer.parseInt(posstring[1]);
							padding = Integer.parseInt(posstring[2]);
							size = Float.parseFloat(posstring[3]);
						} catch (NumberFormatException e) {
							// values parsed before the failure are kept, the rest stay 0
						}
					}
				}												
				// Arguments do not follow column order: min and max (data 14 and 15) come before
				// icon and icon1 (10 and 11), and group (1) comes after them. Order (2) is not
				// passed, and 0 is passed between group and plcid. Columns 5, 1, 12 and 13 must
				// hold integer text, because Integer.valueOf throws NumberFormatException on
				// anything else, including "" from a NULL column.
				io[i]=new IO(Integer.valueOf(data[0]),
						data[3],
						data[4],
						Integer.valueOf(data[5]),
						data[6],
						data[7],
						data[8],
						data[9],
						data[14],
						data[15],
						data[10],
						data[11],
						Integer.valueOf(data[1]),
						0,
						Integer.valueOf(data[12]),
						Integer.valueOf(data[13]),
						width,height,padding,size
				);
				i++;
			}while(cursorio.moveToNext());
		}
		// The cursor is closed here; the returned array holds only values already copied out of
		// it.
		cursorio.close();
		return io;		
	}
	
	/**
	 * Performs the same row-to-IO conversion as readIOlist for the single row whose _id equals
	 * rowId, and returns null when no row matches.
	 */
	public IO readIOio(String rowId)
	{
		Cursor cursorio=
			db.query(DATABASE_TABLE_IO,new String[]{
					COLUMN_ID,
					COLUMN_GROUP,
					COLUMN_ORDER,
					COLUMN_IOLABEL,
					COLUMN_IOADDRESS,
					COLUMN_IOTYPE,
					COLUMN_IOVALUE_STATUS,
					COLUMN_IOVALUE_OUTPUT,
					COLUMN_IOTIME,
					COLUMN_IODEFAULT,
					COLUMN_IOICON,
					COLUMN_IOICON1,
					COLUMN_IOPLCID,
					COLUMN_ACTION,
					COLUMN_IOMIN,
					COLUMN_IOMAX,
					COLUMN_X
				},COLUMN_ID+"=?",new String[]{String.valueOf(rowId)},null,null,null);
		IO io=null;
		if(cursorio.moveToFirst()){
			String[] data=new String[cursorio.getColumnCount()];
			for(int k=0;k<cursorio.getColumnCount();k++){
				String here=cursorio.getString(k);
				if (here==null)
					data[k]="";
				else
					data[k]=cursorio.getString(k);				
			}
			//pozice
			String pos=data[16];
			// rozpoznavani pozice
			int width=0;
			int height=0;
			int padding=0;
			float size=0;				
			if (pos.indexOf(";")>0)
			{
				String[] posstring=pos.split(";");
				if (posstring.length==4){
					try {
						width = Integer.parseInt(posstring[0]);
						height = Integer.parseInt(posstring[1]);
						padding = Integer.parseInt(posstring[2]);
						size = Float.parseFloat(posstring[3]);
					} catch (NumberFormatException e) {
						// values parsed before the failure are kept, the rest stay 0
					}
				}
			}	
			
			io=new IO(Integer.valueOf(data[0]),
					data[3],
					data[4],
					Integer.valueOf(data[5]),
					data[6],
					data[7],
					data[8],
					data[9],
					data[14],
					data[15],
					data[10],
					data[11],
					Integer.valueOf(data[1]),
					0,
					Integer.valueOf(data[12]),
					Integer.valueOf(data[13]),
					width,height,padding,size);
		}
		cursorio.close();
		return io;
	}

	/**
	 * Returns a one-element array holding "" when no row matches, and otherwise sixteen strings in
	 * projection order, so callers can tell the cases apart by length.
	 */
	public String[] readIO(String rowId)
	{

		String[] data=new String[1];
		data[0]="";
		Cursor cursorio=
			db.query(DATABASE_TABLE_IO,new String[]{
					COLUMN_ID,
					COLUMN_GROUP,
					COLUMN_ORDER,
					COLUMN_IOLABEL,
					COLUMN_IOADDRESS,
					COLUMN_IOTYPE,
					COLUMN_IOVALUE_STATUS,
					COLUMN_IOVALUE_OUTPUT,
					COLUMN_IOTIME,
					COLUMN_IODEFAULT,
					COLUMN_IOICON,
					COLUMN_IOICON1,
					COLUMN_IOPLCID,
					COLUMN_ACTION,
					COLUMN_IOMIN,
					COLUMN_IOMAX
					
			},COLUMN_ID+"=?", new String[]{String.valueOf(rowId)}, null, null, null);
		if(cursorio.moveToFirst()){
			data=new String[cursorio.getColumnCount()];
			for(int k=0;k<cursorio.getColumnCount();k++){
				String here=cursorio.getString(k);
				if (here==null)
					data[k]="";
				else
					data[k]=cursorio.getString(k);
			}
		}
		cursorio.close();
		return data;
	}

	/**
	 * Counts rows by stepping the cursor through every row with _id>0; an empty table gives 0.
	 */
	public int sumIO()
	{
		Cursor cursorio=
			db.query(DATABASE_TABLE_IO,new String[]{
					COLUMN_ID,
					COLUMN_GROUP,
					COLUMN_ORDER,
					COLUMN_IOLABEL,
					COLUMN_IOADDRESS,
					COLUMN_IOTYPE,
					COLUMN_IOVALUE_STATUS,
					COLUMN_IOVALUE_OUTPUT,
					COLUMN_IOTIME,
					COLUMN_IODEFAULT,
					COLUMN_IOICON,
					COLUMN_IOICON1,
					COLUMN_IOPLCID,
					COLUMN_ACTION
					
			},COLUMN_ID+">"+0,null,null,null,null);
		int i=0;
		if(cursorio.moveToFirst()){
			do{
				i++;
			}while(cursorio.moveToNext());
		}
		cursorio.close();
		return i;
	}
	// COMMAND DATABAZE
	public long createCommand(String iovalue,String iosubmodul,String iutype,String phoneno)
	{
		ContentValues initialValues=new ContentValues();
		// The parameters map onto IO-named columns: iovalue goes to output, iosubmodul to address,
		// iutype to type and phoneno to group.
		initialValues.put(COLUMN_IOVALUE_OUTPUT,iovalue);
		initialValues.put(COLUMN_IOADDRESS,iosubmodul);
		initialValues.put(COLUMN_IOTYPE,iutype);
		initialValues.put(COLUMN_GROUP,phoneno);
		
		
		db.insert(DATABASE_TABLE_COMMAND,null,initialValues);
		Log.d(tag,"createCommand "+iovalue);
		return 1;
	}

	public boolean deleteCommand(String type)
	{
		Log.d(tag,"deletePLC"+type);
		// The argument is matched against _id in the command table; the result is true if a row
		// was removed.
		return db.delete(DATABASE_TABLE_COMMAND,COLUMN_ID+"=?",new String[]{String.valueOf(type)})>0;
	}
	public boolean updateCommand(String id,String iovalue,String iosubmodul,String iutype,String phoneno)
	{
		ContentValues initialValues=new ContentValues();
		initialValues.put(COLUMN_IOVALUE_OUTPUT,iovalue);
		initialValues.put(COLUMN_IOADDRESS,iosubmodul);
		initialValues.put(COLUMN_IOTYPE,iutype);
		initialValues.put(COLUMN_GROUP,phoneno);
		Log.d(tag,"updateCommmand "+iovalue);
		return db.update(DATABASE_TABLE_COMMAND,initialValues,COLUMN_ID+"=?",new String[]{String.valueOf(id)})>0;
	}
	public Cursor readCommand()
	{
		// The projection order (id, output, address, type, group) differs from the table's column
		// order, so readers of this Cursor must index by this list.
		return db.query(DATABASE_TABLE_COMMAND,new String[]{
				COLUMN_ID,
				COLUMN_IOVALUE_OUTPUT,
				COLUMN_IOADDRESS,
				COLUMN_IOTYPE,
				COLUMN_GROUP
		},COLUMN_ID+">"+0,null,null,null,null);
	}
	public String[] readCommand(String rowId)
	{
		// As in readIO(String), a missing row yields {""}, and a found row yields five strings in
		// projection order.
		String[] data=new String[1];
		data[0]="";
		Cursor cursorcommand=
			db.query(DATABASE_TABLE_COMMAND,new String[]{
					COLUMN_ID,
					COLUMN_IOVALUE_OUTPUT,
					COLUMN_IOADDRESS,
					COLUMN_IOTYPE,
					COLUMN_GROUP					
			},COLUMN_ID+"=?", new String[]{String.valueOf(rowId)}, null, null, null);
		if(cursorcommand.moveToFirst()){
			data=new String[cursorcommand.getColumnCount()];
			for(int k=0;k<cursorcommand.getColumnCount();k++){
				String here=cursorcommand.getString(k);
				if (here==null)
					data[k]="";
				else
					data[k]=cursorcommand.getString(k);
			}
		}
		cursorcommand.close();
		return data;
	}	
	
	public long createPLC(String plclabel,String plcgroup,String plcaddress,String plcport,String plcrack,String plcslot,String plctype)
	{
		ContentValues initialValues=new ContentValues();
		initialValues.put(COLUMN_PLCLABEL,plclabel);
		initialValues.put(COLUMN_GROUP,plcgroup);
		initialValues.put(COLUMN_PLCADDRESS,plcaddress);
		initialValues.put(COLUMN_PLCPORT,plcport);
		initialValues.put(COLUMN_PLCRACK,plcrack);
		initialValues.put(COLUMN_PLCSLOT,plcslot);
		initialValues.put(COLUMN_PLCTYPE,plctype);
		// The insert result is ignored and 1 is returned, as in createIO and createCommand.
		db.insert(DATABASE_TABLE_PLC,null,initialValues);
		Log.d(tag,"createPLC "+plclabel);
		return 1;
	}
	public boolean deletePLC(String type)
	{
		Log.d(tag,"deletePLC"+type);
		return db.delete(DATABASE_TABLE_PLC,COLUMN_ID+"=?",new String[]{String.valueOf(type)})>0;
	}
	public boolean updatePLC(String id,String plclabel,String plcgroup,String plcaddress,String plcport,String plcrack,String plcslot,String plctype)

	{
		ContentValues initialValues=new ContentValues();
		initialValues.put(COLUMN_PLCLABEL,plclabel);
		initialValues.put(COLUMN_GROUP,plcgroup);
		initialValues.put(COLUMN_PLCADDRESS,plcaddress);
		initialValues.put(COLUMN_PLCPORT,plcport);
		initialValues.put(COLUMN_PLCRACK,plcrack);
		initialValues.put(COLUMN_PLCSLOT,plcslot);
		initialValues.put(COLUMN_PLCTYPE,plctype);
		Log.d(tag,"updatePLC "+plclabel);
		return db.update(DATABASE_TABLE_PLC,initialValues,COLUMN_ID+"=?",new String[]{String.valueOf(id)})>0;
	}
	public Cursor readPLC()
	{
		// Returns every PLC row in projection order; label comes before group here although the
		// table defines group first.
		return db.query(DATABASE_TABLE_PLC,new String[]{
				COLUMN_ID,
				COLUMN_PLCLABEL,
				COLUMN_GROUP,
				COLUMN_PLCADDRESS,
				COLUMN_PLCPORT,
				COLUMN_PLCRACK,
				COLUMN_PLCSLOT,
				COLUMN_PLCTYPE
		},COLUMN_ID+">"+0,null,null,null,null);
	}
	public String[] readPLC(String rowId)
	{
		// A missing row yields {""}; a found row yields eight strings in projection order.
		String[] data=new String[1];
		data[0]="";
		Cursor cursorplc=
			db.query(DATABASE_TABLE_PLC,new String[]{
					COLUMN_ID,
					COLUMN_PLCLABEL,
					COLUMN_GROUP,
					COLUMN_PLCADDRESS,
					COLUMN_PLCPORT,
					COLUMN_PLCRACK,
					COLUMN_PLCSLOT,
					COLUMN_PLCTYPE
					
			},COLUMN_ID+"=?", new String[]{String.valueOf(rowId)}, null, null, null);
		if(cursorplc.moveToFirst()){
			data=new String[cursorplc.getColumnCount()];
			for(int k=0;k<cursorplc.getColumnCount();k++){
				String here=cursorplc.getString(k);
				if (here==null)
					data[k]="";
				else
					data[k]=cursorplc.getString(k);
			}
		}
		cursorplc.close();
		return data;
	}
	public int sumPLC()
	{
		// Uses the same row counting as sumIO, applied to the PLC table.
		Cursor cursorplc=
			db.query(DATABASE_TABLE_PLC,new String[]{
					COLUMN_ID,
					COLUMN_PLCLABEL,
					COLUMN_GROUP,
					COLUMN_PLCADDRESS,
					COLUMN_PLCPORT,
					COLUMN_PLCRACK,
					COLUMN_PLCSLOT,
					COLUMN_PLCTYPE
					
			},COLUMN_ID+">"+0,null,null,null,null);
		int i=0;
		if(cursorplc.moveToFirst()){
			do{
				i++;
			}while(cursorplc.moveToNext());
		}
		cursorplc.close();
		return i;
	}	
	
	public void setscreenmode(String mode)
	{
		// commit() writes synchronously and blocks until the value is on disk.
		SharedPreferences mPrefs=context.getSharedPreferences("S7PLCHMImode",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putString("S7PLCHMIscreen0",mode);
		editor.commit();
	}
	
	public String getscreenmode()
	{
		SharedPreferences mPrefs=context.getSharedPreferences("S7PLCHMImode",Context.MODE_PRIVATE);
		// Returns "" when no mode has been stored yet.
		return mPrefs.getString("S7PLCHMIscreen0","");
	}
	
	public void setscreenimage(Uri pic)
	{
		// pic must be non-null, since toString is called on it before anything is stored.
		String save=pic.toString();
		SharedPreferences mPrefs=context.getSharedPreferences("S7PLCHMIscreenimage",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putString("S7PLCHMIscreenimage0",save);
		editor.commit();
	}
	
	public void deletescreenimage()
	{
		SharedPreferences mPrefs=context.getSharedPreferences("S7PLCHMIscreenimage",Context.MODE_PRIVATE);
		// After removal, getscreenimage and getscreenimages fall back to their "" default.
		mPrefs.edit().remove("S7PLCHMIscreenimage0").commit();
	}		
	
	public Uri getscreenimage()
	{
		SharedPreferences mPrefs=context.getSharedPreferences("S7PLCHMIscreenimage",Context.MODE_PRIVATE);
		String image=mPrefs.getString("S7PLCHMIscreenimage0","");
		// Because a missing key yields the default "", parsing still runs, so a Uri object comes
		// back in that case; null is returned only if Uri.parse throws.
		Uri output=null;
		try{
			output=Uri.parse(image);
		}catch(Exception e){
			
		}
		return output;
	}
	
	public String getscreenimages()
	{
		SharedPreferences mPrefs=context.getSharedPreferences("S7PLCHMIscreenimage",Context.MODE_PRIVATE);
		// Gives the stored text without parsing, so callers can test whether an image was ever
		// set.
		String image=mPrefs.getString("S7PLCHMIscreenimage0","");
		return image;
	}
	
	public void setscreenlabel(String label)
	{
		SharedPreferences mPrefs=context.getSharedPreferences("S7PLCHMIlabel",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=mPrefs.edit();
		editor.putString("S7PLCHMIlabel0",label);
		editor.commit();
	}
	
	public String getscreenlabel()
	{
		SharedPreferences mPrefs=context.getSharedPreferences("S7PLCHMIlabel",Context.MODE_PRIVATE);
		// Unlike the mode and image getters, the default when nothing is stored is "1".
		return mPrefs.getString("S7PLCHMIlabel0","1");
	}	
	
	public String getImageName() {
		// The 0 is concatenated as text, so the result is always "PLCImage0.png".
		return "PLCImage"+0+".png";
	}
	
	/**
	 * Writes only the x column, and the value must be in the "width;height;padding;size" form for
	 * readIOlist and readIOio to parse it into non-zero values.
	 */
	public boolean updateposition(String id,String pos)	{
		ContentValues initialValues=new ContentValues();
		initialValues.put(COLUMN_X,pos);
		Log.d(tag,"updateio "+pos+" "+id);
		return db.update(DATABASE_TABLE_IO,initialValues,COLUMN_ID+"=?",new String[]{String.valueOf(id)})>0;
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context)
		{
			super(context,DATABASE_NAME,null,DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			try{
			// Runs only when the database file is first created. A failing statement stops the
			// CREATE statements after it, and the error is only printed, so open() still succeeds.
			db.execSQL(DATABASE_CREATE_IO);
			db.execSQL(DATABASE_CREATE_COMMAND);
			db.execSQL(DATABASE_CREATE_PLC);
			}catch(SQLException e){
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
		{
			// No migration is done: any upward version change drops all three tables and recreates
			// them empty, so raising DATABASE_VERSION erases stored IO, command and PLC rows.
			Log.w(tag,"Upgrading database from version "+oldVersion+" to "
					+newVersion+", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_IO);
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_COMMAND);
			db.execSQL("DROP TABLE IF EXISTS "+DATABASE_TABLE_PLC);
			// Reuses onCreate so the rebuilt schema always matches the CREATE strings above.
			onCreate(db);
		}
	}
}
