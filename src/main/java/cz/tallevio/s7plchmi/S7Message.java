/*
 * Builds the raw request frames a client sends to a PLC: two setup frames and a read-variable
 * request. open1 fills a connection-request template whose TSAP bytes depend on the PLC type and,
 * for 300 and 400, on rack and slot. Read(String) parses an address such as DB5.DBW10, MW4 or T3
 * into area, block, start and type, Read(int,...) turns type and element count into a byte count,
 * and readbytes encodes these into the frame. Every method builds a new array, and the class holds
 * no state beyond constants.
 */
package cz.tallevio.s7plchmi;

import android.util.Log;

public class S7Message {
	public static final String TAG = "S7Driver";
	/**
	 * Area codes written into the request's area byte; for timers and counters readbytes also puts
	 * the same code in the transport byte.
	 */
	public final int s7input = 0x81;
	public final int s7output = 0x82;
	public final int s7marker = 0x83;
	public final int s7datablock = 0x84;	
	public final int s7timer = 0x1D;
	public final int s7counter = 0x1C;
	/**
	 * Type codes that Read(int,...) maps to a size per element; a code without a case in its
	 * switch makes it return null.
	 */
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
	 * Returns the 22-byte template with TSAP bytes 11 to 18 set by type; an unknown type keeps the
	 * template as it is, and the 1200 case writes the values it already holds.
	 */
	public byte[] open1(int type, int rack, int slot)
	{
		byte[] MsgS7_ConnectToPLC_1 =   new byte[] { (byte) 0x03,								//0	  tpkt -Version
				(byte) 0x00,								//1
				(byte) 0x00,								//2
				(byte) 0x16, 								//3 tpkt -Length
				(byte) 0x11, 								//4 cotp -Length
				(byte) 0xE0, 								//5 cotp -Connection Request
				(byte) 0x00, 								//6 cotp -Destination Reference HI
				(byte) 0x00, 								//7 cotp -Destination Reference LOW
				(byte) 0x00, 								//8 cotp -Source Reference HI
				(byte) 0x2E, 								//9 cotp -Source Reference LOW
				(byte) 0x00, 								//10 cotp -Class + Options Flags
				(byte) 0xC1, 								//11 cotp -Src TSAP Identifier
				(byte) 0x02, 								//12 cotp -Src TSAP Length (2 bytes follow)
				(byte) 0x01, 								//13 cotp -Src TSAP HI
				(byte) 0x00, 								//14 cotp -Src TSAP LO
				(byte) 0xC2, 								//15 cotp -Dst TSAP Identifier
				(byte) 0x02, 								//16 cotp -Dst TSAP Length (2 bytes follow)
				(byte) 0x03, 								//17 cotp -Dst TSAP HI
				(byte) 0x00, 								//18 cotp -Dst TSAP LO (rack/slot)
				(byte) 0xC0, 								//19 cotp -TPDU Size Identifier
				(byte) 0x01, 								//20 cotp -TPDU Size Length
				(byte) 0x09, 								//21 cotp -TPDU Size

		};



		switch (type) {
		case 1200:
			MsgS7_ConnectToPLC_1 [11] = (byte) 0xC1;
			MsgS7_ConnectToPLC_1 [12] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [13] = (byte) 0x01;
			MsgS7_ConnectToPLC_1 [14] = (byte) 0x00;
			MsgS7_ConnectToPLC_1 [15] = (byte) 0xC2;
			MsgS7_ConnectToPLC_1 [16] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [17] = (byte) 0x03;
			MsgS7_ConnectToPLC_1 [18] = (byte) 0x00; 
			break;
		case 400:
			MsgS7_ConnectToPLC_1 [11] = (byte) 0xC1;
			MsgS7_ConnectToPLC_1 [12] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [13] = (byte) 0x01;
			MsgS7_ConnectToPLC_1 [14] = (byte) 0x00;
			MsgS7_ConnectToPLC_1 [15] = (byte) 0xC2;
			MsgS7_ConnectToPLC_1 [16] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [17] = (byte) 0x03;

			MsgS7_ConnectToPLC_1 [11] = (byte) 0xC1;
			MsgS7_ConnectToPLC_1 [18] = (byte) 0xC1;
			MsgS7_ConnectToPLC_1 [12] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [13] = (byte) 0x01;
			MsgS7_ConnectToPLC_1 [14] = (byte) 0x00;
			MsgS7_ConnectToPLC_1 [15] = (byte) 0xC2;
			MsgS7_ConnectToPLC_1 [16] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [17] = (byte) 0x03;
			// Example: rack 0, slot 2 gives 0x02; rack 1, slot 3 gives 0x20 + 3 = 0x23. The cast
			// keeps only the low 8 bits, so rack 8 and above wrap around.
			MsgS7_ConnectToPLC_1 [18] = (byte) (rack * 0x20 + slot); 
			break;

		case 300:
			MsgS7_ConnectToPLC_1 [11] = (byte) 0xC1;
			MsgS7_ConnectToPLC_1 [12] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [13] = (byte) 0x01;
			MsgS7_ConnectToPLC_1 [14] = (byte) 0x00;
			MsgS7_ConnectToPLC_1 [15] = (byte) 0xC2;
			MsgS7_ConnectToPLC_1 [16] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [17] = (byte) 0x03;

			MsgS7_ConnectToPLC_1 [11] = (byte) 0xC1;
			MsgS7_ConnectToPLC_1 [18] = (byte) 0xC1;
			MsgS7_ConnectToPLC_1 [12] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [13] = (byte) 0x01;
			MsgS7_ConnectToPLC_1 [14] = (byte) 0x00;
			MsgS7_ConnectToPLC_1 [15] = (byte) 0xC2;
			MsgS7_ConnectToPLC_1 [16] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [17] = (byte) 0x03;
			// Same rack and slot encoding as the 400 case.
			MsgS7_ConnectToPLC_1 [18] = (byte) (rack * 0x20 + slot); 
			break;

		// Type 200 uses 0x10 instead of 0x01 and 0x03 as the high TSAP bytes and ignores rack and
		// slot.
		case 200:
			MsgS7_ConnectToPLC_1 [11] = (byte) 0xC1;
			MsgS7_ConnectToPLC_1 [12] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [13] = (byte) 0x10;
			MsgS7_ConnectToPLC_1 [14] = (byte) 0x00;
			MsgS7_ConnectToPLC_1 [15] = (byte) 0xC2;
			MsgS7_ConnectToPLC_1 [16] = (byte) 0x02;
			MsgS7_ConnectToPLC_1 [17] = (byte) 0x10;
			MsgS7_ConnectToPLC_1 [18] = (byte) 0x00; 
			break;

		default:
			break;
		}

		return MsgS7_ConnectToPLC_1;
	}

	/**
	 * Each call returns a fresh copy of the same 25-byte frame (0x19 in the fourth byte equals
	 * that count), so a caller may change it without affecting later calls.
	 */
	public byte[] open2()
	{
		byte[] MsgS7_ConnectToPLC_2 = new byte[] { 	(byte) 3,
				(byte) 0,
				(byte) 0,
				(byte) 0x19, 
				(byte) 2, 
				(byte) 0xF0, 
				(byte) 0x80,  
				(byte) 50,
				(byte) 1,   
				(byte) 0, 
				(byte) 0,
				(byte) 0xFF, 
				(byte) 0xFF, 
				(byte) 0, 
				(byte) 8, 
				(byte) 0, 
				(byte) 0, 
				(byte) 0xf0, 
				(byte) 0,
				(byte) 0, 
				(byte) 3, 
				(byte) 0, 
				(byte) 3, 
				(byte) 1, 
				(byte) 0 

		};
		return MsgS7_ConnectToPLC_2;
	}

	/**
	 * Converts an element count into a byte count: bytes and strings take 1 byte each; words, ints
	 * and timers take 2; dwords, dints and reals take 4. For example, 3 reals give readbytes a
	 * length of 12. Only the byte case raises a count below 1 to 1; the others pass zero or
	 * negative counts on unchanged.
	 */
	public byte[] Read(int area, int dbnr, int start, int vartype, int length){

		switch (vartype) {
		case vartypebyte:
			if (length < 1) length =1;
			return readbytes(area, dbnr, start, length);
		case vartypeword:
			return readbytes(area, dbnr, start, length*2);
		case vartypedword:
			return readbytes(area, dbnr, start, length*4);
		case vartypeint:
			return readbytes(area, dbnr, start, length*2);
		case vartypedint:
			return readbytes(area, dbnr, start, length*4);
		case vartypereal:
			return readbytes(area, dbnr, start, length*4);
		case vartypestring:
			return readbytes(area, dbnr, start, length);
		case vartypetimer:
			return readbytes(area, dbnr, start, length*2);


		default:
			return null;
		}

	}

	public byte[] readbytes(int area, int dbnr, int start, int lenght){
		// byte areas are addressed in bits, timers and counters by their number
		int bitaddr = start * 8;
		byte addrlo = (byte) (bitaddr & 0xFF);
		byte addrhi = (byte) (bitaddr >> 8 & 0xFF);
		byte transport;
		// Timers and counters put their own area code in the transport byte and use the plain
		// number as the address, e.g. timer 5 gives addrlo 5.
		if (area != s7timer && area != s7counter) {
			transport = 2;
		} else {
			transport = (byte) area;
			addrlo = (byte) (start & 0xFF);
			addrhi = (byte) (start >> 8 & 0xFF);
		}
		// The array has 31 entries, matching the 0x1F in the fourth byte, and 14 of them run from
		// the function code to the end, matching the parameter length 0x0E, so adding a field
		// means updating both. Length, block number and address go high byte first; e.g. length 2
		// becomes 0x00, 0x02.
		byte[] readdata = new byte[] { 	
				(byte) 3,  			//t
				(byte) 0,  			//p
				(byte) 0,			//k
				(byte) 0x1F, 
				(byte) 2, 
				(byte) 0xF0, 
				(byte) 0x80,  

				(byte) 50,
				(byte) 1,   
				(byte) 0,
				(byte) 0,
				(byte) 0,    		//S7.HeaderSequenz
				(byte) 0,    		//S7.HeaderSequenz
				(byte) 0x0,    		//S7.Param Length
				(byte) 0x0E,    		//S7.Param Length
				(byte) 0,    		//S7.Data Length
				(byte) 0,    		//S7.Data Length
				(byte) 4,    		//S7.Function 4 Read Var

				(byte) 1,    		//S7.Read Var ItemCount
				(byte) 0x12,   		//Var specification
				(byte) 0xA,    
				(byte) 0x10,   
				transport,    
				(byte) (lenght >> 8 & 0xFF),   
				(byte) (lenght & 0xFF),       
				(byte) (dbnr >> 8 & 0xFF),   
				(byte) (dbnr & 0xFF),   
				(byte) area,         
				(byte) 0,
				addrhi,   
				addrlo,   			
		};
		return readdata;
	}
	/**
	 * Parses a text address into a request frame. The input is upper-cased and stripped of spaces
	 * first, so db5.dbw 10 reads as DB5.DBW10. Any parsing failure, such as a string shorter than
	 * two characters, a non-number or an unknown prefix, is caught at the end and gives null
	 * instead of an exception.
	 */
	public byte[] Read(String val){

		val = val.toUpperCase();
		val = val.replace(" ","");
		try{
			String preob = val.substring(0,2);
			int area =0;
			int adresa =0;
			Log.i(TAG, "Message"+val);
			if (preob.equals("DB")){
				// Block addresses split on dots: DB5.DBW10 gives block 5, kind DBW and start 10,
				// which become a one-word read of 2 bytes.
				String[] hodnota=val.split("\\.");
				Log.i(TAG, hodnota.length+"Message DB "+hodnota[0]);
				if (hodnota.length<2){
					Log.i(TAG, "Message"+val+hodnota[0]);
					throw new Exception();
				}	

				int db = Integer.valueOf(hodnota[0].substring(2));
				// The kind is the first three characters after the dot; a second part shorter than
				// that throws and ends in null.
				String dbtyp = hodnota[1].substring(0, 3);
				adresa =Integer.valueOf(hodnota[1].substring(3));

				Log.i(TAG, adresa+"Message DBD type "+dbtyp);

				if (dbtyp.equals("DBB"))
				{
					return Read(s7datablock,db,adresa,vartypebyte,1);
				}
				else if (dbtyp.equals("DBW"))
				{
					return Read(s7datablock,db,adresa,vartypeword,1);
				}
				else if (dbtyp.equals("DBD"))
				{
					Log.i(TAG, "Message DBD ");
					return Read(s7datablock,db,adresa,vartypedword,1);
				}
				else if ((dbtyp.equals("DBX")))
				{
					// Bit addresses need a third part, the bit number, which must be at most 7:
					// DB1.DBX4.3 passes, while DB1.DBX4.8 and DB1.DBX4 give null.
					if (Integer.valueOf(hodnota[2])>7) throw new Exception();
					return Read(s7datablock,db,adresa,vartypebit,1);
				}
				else throw new Exception();			  
			}
			else if(preob.equals("IB")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7input,0,adresa,vartypebyte,1);
			}else if(preob.equals("IW")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7input,0,adresa,vartypeword,1);
			}else if(preob.equals("ID")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7input,0,adresa,vartypedword,1);
			}
			else if(preob.equals("QB")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7output,0,adresa,vartypebyte,1);
			}else if(preob.equals("QW")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7output,0,adresa,vartypeword,1);
			}else if(preob.equals("QD")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7output,0,adresa,vartypedword,1);
			}
			else if(preob.equals("MB")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7marker,0,adresa,vartypebyte,1);
			}else if(preob.equals("MW")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7marker,0,adresa,vartypeword,1);
			}else if(preob.equals("MD")){
				adresa = Integer.valueOf(val.substring(2));
				return Read(s7marker,0,adresa,vartypedword,1);
			}else
			{   
				// Single-letter forms: timers and counters take the number directly (T3), while
				// the other areas need byte.bit (M10.3).
				preob= val.substring(0,1);
				if(preob.equals("I")){
					area = s7input;
				}else if(preob.equals("O")){
					area = s7output;
				}else if(preob.equals("M")){
					area = s7marker;
				}else if(preob.equals("T")){
					adresa = Integer.valueOf(val.substring(1));
					return Read(s7timer,0,adresa,vartypetimer,1); 
				}
				else if(preob.equals("C")){
					adresa = Integer.valueOf(val.substring(1));
					return Read(s7counter,0,adresa,vartypecounter,1); 
				}
				else {
					Log.i(TAG, "S7Message - "+" " +  val.substring(0,2)+"+"+preob);
					throw new Exception();
				}		
				// For M10.3 the text after the letter is 10.3: byte 10 becomes the start, and bit
				// 3 is checked to be at most 7.
				preob= val.substring(1);
				if (preob.indexOf(".")==-1) throw new Exception() ;
				int b = Integer.valueOf(preob.substring(0,preob.indexOf(".")));
				if (Integer.valueOf(preob.substring(preob.indexOf(".")+1))>7) throw new Exception();
				return Read(area,0,b,vartypebit,1);
			}}
		catch(Exception e){
			Log.i("S7", "Chyba zadani");
			e.printStackTrace();
			return null;     
		}

	}
}
