/*
 * Runs a background thread that connects to an S7 PLC over TCP, wraps the socket streams in
 * libnodave's PLCinterface and TCPConnection, and then polls a set of IO items until told to stop.
 * The constructor used fixes hmimode: mode 0 polls listio and refreshes a ListView through its
 * adapter, while mode 1 polls the canvas's iosum array and redraws it. For each item, commio reads
 * PLC addresses through prepareRead, extracts bits with bytebit and maps the results to display
 * states with setonlinestatus. If a command is pending, commio writes it through prepareWrite and
 * WriteBit. All UI changes are posted to the owning views or sent as local broadcasts, because the
 * loop runs off the main thread. prepareforexit stops the loop by setting pstop and closing the
 * socket, and run calls it itself when the handshake is refused or any exception escapes.
 */
package cz.tallevio.s7plchmi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import org.libnodave.Nodave;
import org.libnodave.PLCinterface;
import org.libnodave.TCPConnection;

public class S7Driver extends Thread {

	/**
	 * Used both as the thread name and as the log tag.
	 */
	public static final String TAG = "S7Driver";	
	
	public String ip;
	/**
	 * Created in run only after the socket opens, so it is null until then; prepareforexit checks
	 * it before disconnecting for that reason.
	 */
	public TCPConnection dc;
	/**
	 * Wraps the socket streams and is created in run just before dc. prepareforexit disconnects it
	 * after dc.
	 */
	public PLCinterface di;

	/**
	 * Set to 1 in run as soon as the socket connects, before the PLC handshake.
	 */
	int status=0;
	int connectionready=0;
	int lastcommand = 0;
	/**
	 * Supplies the area codes passed to readBytes, writeBytes and WriteBit in prepareRead and
	 * prepareWrite.
	 */
	S7Message s7message = new S7Message();
	/**
	 * Owned by the driver thread. prepareforexit closes it, possibly from another thread, which
	 * makes any read the driver thread is blocked in fail with an exception.
	 */
	private Socket socket = null;	
	private OutputStream out;
	private InputStream is;	
	
	
	/**
	 * Loop flag read by run() on the driver thread and set to 1 by prepareforexit(), volatile so
	 * that the driver thread sees the change. The loop checks it only once per full pass over the
	 * IO list.
	 */
	volatile int pstop = 0;
	/**
	 * Both constructors overwrite this default with the caller's address.
	 */
	String ipaddress = "192.168.0.0";
	/**
	 * Rack, slot and port arrive as strings and are parsed with Integer.valueOf, so a non-numeric
	 * value throws NumberFormatException in the constructor, before the thread starts.
	 */
	int rack = 2; // rozvadec
	int slot = 0; // prvni slot v rozvadeci
	int port = 102; // standardni port S7 spojeni 
	int errornumber=0;	
	/**
	 * Used only in mode 0; the canvas constructor leaves it null.
	 */
	List<IO> listio;
	Ilist ilist = new Ilist();
	
	/**
	 * Used only in mode 0. Every access is guarded by hmimode because the canvas constructor
	 * leaves it null.
	 */
	Button infobutton;
	Context context;
	
	/**
	 * Mode 0 only; notifyDataSetChanged is always posted to listViewIO so that it runs on the UI
	 * thread.
	 */
	MainAdapter adapter;
	ListView listViewIO;
	
	int hmimode = 0; // 0 = normal     1 = hmi
	
	/**
	 * Mode 1 only. Its iosum items are read by commio on this thread, and its status field is
	 * changed inside posted runnables.
	 */
	HMI_runtime_Canvas drawView;
	
	/**
	 * Builds a driver for the list screen with hmimode 0, so run, prepareforexit and the polling
	 * loop work with listio, adapter, listViewIO and infobutton.
	 */
	public S7Driver(MainAdapter adapter, List<IO> listio, ListView listViewIO, 
					String ipaddress, String rack, String slot, 
					String port, Button infobutton, Context context) {
		
		this.setName(TAG);		
		// As a daemon, the thread does not keep the process alive if the app exits while polling.
		this.setDaemon(true);	

		this.adapter=adapter;
		this.listio=listio;
		this.listViewIO=listViewIO;
		
		this.ipaddress = ipaddress;
		this.rack = Integer.valueOf(rack);
		this.slot = Integer.valueOf(slot);
		this.port = Integer.valueOf(port);	
		
		this.infobutton=infobutton;
		this.context=context;
		
		hmimode = 0;
	}
	
	
	/**
	 * Builds a driver for the canvas screen with hmimode 1. Status text then goes out as local
	 * broadcasts, and item states live in drawView.iosum.
	 */
	public S7Driver(HMI_runtime_Canvas drawView,
				String ipaddress, String rack, String slot, 
				String port, Context context) {		
		
		this.setName(TAG);		
		this.setDaemon(true);
		
		this.ipaddress = ipaddress;
		this.rack = Integer.valueOf(rack);
		this.slot = Integer.valueOf(slot);
		this.port = Integer.valueOf(port);
		
		this.context=context;
		this.drawView=drawView;
		
		hmimode = 1;
		
	    // The constructor may be called on any thread, so the redraw is posted to run on the
	    // view's own thread.
	    drawView.post(new Runnable() {
	        public void run() {	        	
	        	drawView.invalidate();	
	        	Log.i(TAG, "send data....");	  
	        	
	        }
	    });		
		
	}
	
	/**
	 * Sends a status line to the HMI screen as a local broadcast with the action
	 * "cz.tallevio.s7plchmi.HMI_RUNTIME". The text goes in extra "message" and a channel id in
	 * extra "number"; this class always uses "0".
	 */
	private void send_message_to_HMI(String number, String message) {
        Intent intent = new Intent();
        intent.putExtra("number", number);
        intent.putExtra("message", message);
        intent.setAction("cz.tallevio.s7plchmi.HMI_RUNTIME");
        // The local broadcast manager delivers the intent only to receivers registered inside this
        // app process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }	
	
	/**
	 * Resets the UI to the disconnected state, closes the PLC session and stops the loop. It is
	 * called from outside to disconnect and from run on refusal or error, so every UI change is
	 * posted rather than applied directly.
	 */
	public void prepareforexit() {
		Log.i(TAG,"prepareforexit.....");
		
		if (hmimode==0) {
		    // In mode 0 the button goes back to its connect label; a later post from run can still
		    // replace this text because posts run in the order they were queued.
		    this.infobutton.post(new Runnable() {
		        public void run() {
		        	infobutton.setText(context.getString(R.string.pripojit));
		        }
		    }); 
		}
		
		if (hmimode==0) {
		    this.listViewIO.post(new Runnable() {
		        public void run() {
		        	listViewIO.setVisibility(View.INVISIBLE);
		        }
		    }); 
		}
	    
	    if (hmimode==1) {
	    	send_message_to_HMI("0",context.getString(R.string.odpojeno));
	    }		

		
		
		try {	

			// Both null checks are needed because this can run before run has created dc and di,
			// for example when new Socket throws.
			if (dc!=null) {
				dc.disconnectPLC();
			}
			
			if (di!=null) {
				di.disconnectAdapter();
			}
			
			if (hmimode==0) {
				// Every list item is set to status -1 here on the calling thread; the adapter
				// refresh that shows it is posted just after.
				for (int i=0;i<listio.size();i++) {
					listio.get(i).setonlinestatus(-1);
				}
			}	
			
			if (hmimode==0) {
			    this.listViewIO.post(new Runnable() {
			        public void run() {
			        	adapter.notifyDataSetChanged();			        	
			        }
			    });		
			}
			
			if (hmimode==1) {
				
			    // In mode 1 the items are reset inside the post, so iosum and status change on the
			    // same thread that draws them.
			    drawView.post(new Runnable() {
			        public void run() {
			        	for (int i=0;i<drawView.iosum.length;i++) {
			        		drawView.iosum[i].setonlinestatus(-1);
			        	}
			        	drawView.status = 0;
			        	drawView.invalidate();		
			        }
			    });	
			    
			}
			
		} catch (Exception e) {
			e.printStackTrace();			
		}	
		
		// The flag is set after the disconnects. Closing the socket afterwards makes a read stuck
		// on a silent PLC fail, so the driver thread is not left waiting.
		pstop=1;
		try {
			if (socket != null) 
				socket.close();
				  
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	

	/**
	 * Connects and polls until pstop becomes nonzero. First it shows "connecting", then opens the
	 * socket and builds di and dc. Next it performs the handshake, switches the UI online and
	 * loops. Any exception at any step ends in the catch block, which tears down through
	 * prepareforexit.
	 */
	public void run() {
		try {
			if (hmimode==0) {
			    this.infobutton.post(new Runnable() {
			        public void run() {
			        	infobutton.setText(context.getString(R.string.pripojuji)+" "+ipaddress+"...");
			        	
			        }
			    });
		    }
			
			if (hmimode==1) {
		    	send_message_to_HMI("0",context.getString(R.string.pripojuji)+" "+ipaddress+"...");
			}
		    
		    
			Log.i(TAG, ipaddress+" S7 driver - socket oziva1...."+port+"  "+rack +"  "+slot);
		
			// Blocks until the TCP connection is made. An unknown host or refused port throws here
			// and goes straight to the catch block, with dc and di still null.
			socket = new Socket(ipaddress,port);
			out = socket.getOutputStream();
			is = socket.getInputStream();			
			status=1;
			
			Log.i(TAG, ipaddress+" S7 driver - socket oziva2...."+port+"  "+rack +"  "+slot);

			// The interface is built over the raw socket streams, and the connection is given the
			// rack and slot parsed in the constructor.
			di = new PLCinterface(out, is, "IF1", 0, 4);
			dc = new TCPConnection(di, rack, slot);

			// connectPLC() returns 0 on success. Any other value skips the polling loop and reports
			// the failure.
			if (dc.connectPLC() == 0) {	
				
				// In mode 0 the IO list stays hidden until the handshake succeeds.
				if (hmimode==0) {
				    this.listViewIO.post(new Runnable() {
				        public void run() {
				        	listViewIO.setVisibility(View.VISIBLE);
				        }
				    });
				}
				
				if (hmimode==0) {
				    this.infobutton.post(new Runnable() {
				        public void run() {
				        	infobutton.setText(context.getString(R.string.odpojit));
				        }
				    });
				}
				
				// Mode 1 reports the connection as text and also sets the canvas status to 1 so it
				// draws online.
				if (hmimode==1) {
			    	send_message_to_HMI("0",context.getString(R.string.pripojeno));
			    	
				    drawView.post(new Runnable() {
				        public void run() {				        	
				        	
				        	drawView.status = 1; // jsem online 
				        	drawView.invalidate();
				        }
				    });					
				}				

				
				Log.i(TAG,"Smycka....");
				// Each pass calls commio on every item in order, posts one UI refresh per item and
				// then sleeps 100 ms. With 20 items a pass takes 20 sets of PLC round trips plus
				// the sleep, and it queues 20 refresh posts.
				while (pstop==0) {

					// projedu hlavni tabulku komunikaci
					if (hmimode==0) {
						for (int h=0;h<listio.size();h++) {
							// commio is not wrapped per item. An exception from any single item,
							// such as an unparsable icon string, ends the whole loop through the
							// outer catch and disconnects.
							commio(listio.get(h));
							this.listViewIO.post(new Runnable() {
								public void run() {
									adapter.notifyDataSetChanged();			        	
								}
							});
							
						}		
					}
					
					// projedu komunikace na hmi
					if (hmimode==1) {						
						// iosum is read here on the driver thread while posted runnables also
						// touch its items on the UI thread.
						for (int h=0;h<drawView.iosum.length;h++) {
							commio(drawView.iosum[h]);
							drawView.post(new Runnable() {
								public void run() {					        	
									drawView.invalidate();
								}
							});							
						}		
					
					}					
					
					// An interrupt during the sleep throws InterruptedException, which the outer
					// catch handles as a connection failure.
					Thread.sleep(100);					
				}

				// Reached only after pstop has been set, normally by prepareforexit.
				Log.i(TAG,"S7 driver - koncim....");
				
			} else {
				// The session was refused: close the socket and reset the UI as the catch block does.
				prepareforexit();
				// prepareforexit has already queued the connect label. This post is queued after
				// it, so the failure text ends up on the button.
				if (hmimode==0) {
				    this.infobutton.post(new Runnable() {
				        public void run() {
				        	infobutton.setText("Problem to Connect - Try Again");
				        }
					});
				}
				if (hmimode==1) {
					send_message_to_HMI("0","Problem to Connect - Try Again");
				}
			}
			
			// Runs both after a normal loop exit and after a refused handshake, marking every list
			// item offline again.
			if (hmimode==0) {
				for (int i=0;i<listio.size();i++) {
					listio.get(i).setonlinestatus(-1);
				}	
				
				if (hmimode==1) {
				    drawView.post(new Runnable() {
				        public void run() {				        	
				        	for (int i=0;i<drawView.iosum.length;i++) {
				        		drawView.iosum[i].setonlinestatus(-1);
				        	}
				        	drawView.status = 0;
				        	drawView.invalidate();								        	
				        }
				    });	
				}				
			}				

		} 
		
		catch (Exception e) { // vyjimka - PROBLEM SE SOKETEM
			// Catches failures from the socket, the handshake, the polling and the sleep alike;
			// all of them lead to the same teardown and failure message.
			Log.i(TAG, "S7 driver - exception.....");
			e.printStackTrace();
			prepareforexit();
			
			
			if (hmimode==0) {
			    this.infobutton.post(new Runnable() {
			        public void run() {
			        	// The Toast has to be created on the UI thread, so it is built inside the
			        	// posted runnable. The runnable can use e because the catch parameter is
			        	// effectively final.
			        	Toast.makeText(context, "Error "+e.getMessage(), Toast.LENGTH_LONG).show();
			        	
			        	infobutton.setText("Problem to Connect - Try Again");

			        }
				});
			}
			
			if (hmimode==1) {
		    	send_message_to_HMI("0","Problem to Connect - Try Again");
			    // Mode 1 resets the items, clears the canvas status and shows the Toast in one
			    // post, so the canvas never draws a half-reset state.
			    drawView.post(new Runnable() {
			        public void run() {
			        								        	
			        	for (int h=0;h<drawView.iosum.length;h++) {
			        		drawView.iosum[h].setonlinestatus(-1);
			        	}
			        	drawView.status = 0;
			        	drawView.invalidate();	
			        	
			        	Toast.makeText(context,"Error "+e.getMessage(), Toast.LENGTH_LONG).show();		        	
			        }
			    });				
			}			
		}

	}

		
	// IO access
	
	public void commio(IO ioin) {

			// ACTION 0 - bitovy typ
			
			if  (ioin.getaction()==0&&ioin.getiotype()==1) {
				
				// Action 0 with iotype 1 is a single bit. Only the first ';' field of the address
				// is used. The icon string "z0;z1" supplies the state for bit clear and bit set.
				// For example, with icon "3;4" a set bit gives status 4, while a clear bit or a
				// failed read (resultbit -1) gives 3.
				String address = ioin.getaddress();
				if (ioin.getaddress().indexOf(";")>0) {
					address = ioin.getaddress().split(";")[0];
				}
				
				// A successful prepareRead leaves the byte in dc, and bytebit picks the bit from
				// the last character of the address. A failed read yields -1, which the status
				// step treats like a clear bit.
				int resultbit = (prepareRead(address)==1)?bytebit(dc.getBYTE(), address):-1;
				
				String zobrazparams2 = ioin.geticon();
				int z0=-1, z1=-1;
				
				// If the icon has no ';', z0 and z1 stay -1 and the item gets status -1. A
				// non-numeric part throws NumberFormatException out of commio and ends the
				// session.
				if (zobrazparams2.indexOf(";")>0) {	
					String spltr2[] = zobrazparams2.split(";");
					z0=Integer.valueOf(spltr2[0]);
					z1=Integer.valueOf(spltr2[1]);
				}
				
				if (resultbit==1) { // stav bitove komunikace
					ioin.setonlinestatus(z1); // pouzivam z1
				} else {
					ioin.setonlinestatus(z0); // pouzivam z0
				}	
				
				// The pending flag is cleared before writing, so the command is sent once even if
				// the write fails. Command "x;1" writes 1 and any other second field writes 0.
				// Without a ';' nothing is written, but the read-back below still runs.
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					if (ioin.getcommand().indexOf(";")>0) {
						String spltr2b[] = ioin.getcommand().split(";");
						boolean inbit = spltr2b[1].equals("1");		
						prepareWrite(address,null,inbit);
					}
					
					// Reading the bit again right after the write lets the display show the PLC's
					// new state in this pass instead of the next one.
					resultbit = (prepareRead(address)==1)?bytebit(dc.getBYTE(), address):-1;
					
					zobrazparams2 = ioin.geticon();
					z0=-1;
					z1=-1;
					
					if (zobrazparams2.indexOf(";")>0) {	
						String spltr2[] = zobrazparams2.split(";");
						z0=Integer.valueOf(spltr2[0]);
						z1=Integer.valueOf(spltr2[1]);
					}
					
					if (resultbit==1) {
						ioin.setonlinestatus(z1);
					} else {
						ioin.setonlinestatus(z0);
					}
				}
			}
			
			
			// ACTION 0 - bytove, wordove, doublewordove a realne typy
			
			if  (ioin.getaction()==0&&ioin.getiotype()!=1) {
				
				// Action 0 with any other iotype covers whole values. Each branch stores the read
				// result as text with setyvalue, sets the status from the first icon number and
				// writes a pending command to the same address.
				String address = ioin.getaddress();
				if (ioin.getaddress().indexOf(";")>0) {
					address = ioin.getaddress().split(";")[0];
				}
				
				if (ioin.getiotype()==2) { // BYTE
					
					if (prepareRead(address)==1) { // vysledek vracim jako String
						// The cast keeps the low 8 bits as a signed byte, so if getBYTE returns
						// 200 the stored text is "-56".
						byte readvalue = (byte) dc.getBYTE();	
						String value = String.valueOf(readvalue);
						// setyvalue runs only when the read succeeds; after a failed read the
						// previous text stays.
						ioin.setyvalue(value);
					}

				   	// The icon may be a single number or a ';' list, and only its first number is
				   	// used. The status is set whether or not the read succeeded.
				   	String zobrazparams3 = ioin.geticon();
					int z0;
					
					if (zobrazparams3.indexOf(";")>0) {
						String spltr2[] = zobrazparams3.split(";");
						z0=Integer.valueOf(spltr2[0]);
					} else {
						z0=Integer.valueOf(zobrazparams3);
					}	
					
					ioin.setonlinestatus(z0);
					
					if (ioin.getactivecommand()==1) { 							
						ioin.setactivecommand(0);
						// Nodave.bswap_8 turns the command value into the byte array that
						// writeBytes expects. There is no read-back here, so the new value appears
						// on the next pass.
						prepareWrite(address,Nodave.bswap_8(ioin.getycomm()),false);																
					}					
				}
				
				
				// Both types read two bytes, using getINT for type 5 and getWORD for type 3, so
				// the same PLC bytes can be shown differently depending on the type.
				if (ioin.getiotype()==3||ioin.getiotype()==5) { // 5 = INT, 3 = WORD
					
					if (prepareRead(address)==1) { // vysledek vracim jako String
						String value = String.valueOf((ioin.getiotype()==5)?dc.getINT():dc.getWORD());
						ioin.setyvalue(value);
					}

				   	String zobrazparams3 = ioin.geticon();
					int z0;
					
					if (zobrazparams3.indexOf(";")>0) {
						String spltr2[] = zobrazparams3.split(";");
						z0=Integer.valueOf(spltr2[0]);
					} else {
						z0=Integer.valueOf(zobrazparams3);
					}	
					
					ioin.setonlinestatus(z0);
					
					if (ioin.getactivecommand()==1) { 							
						ioin.setactivecommand(0);
						// The 16-bit command goes out through bswap_16 to whatever size the
						// address names, for example two bytes for a DBW address.
						prepareWrite(address,Nodave.bswap_16(ioin.getycomm()),false);																
					}					
				}
				
				
				// Types 4 and 6 are handled identically: both are read with getDINT and written
				// from the long command value through bswap_32.
				if (ioin.getiotype()==4||ioin.getiotype()==6) { // DINT
					
					if (prepareRead(address)==1) { // vysledek vracim jako String
						String value = String.valueOf(dc.getDINT());
						ioin.setyvalue(value);
					}
				   	
					String zobrazparams3 = ioin.geticon();
					int z0;
					
					if (zobrazparams3.indexOf(";")>0) {
						String spltr2[] = zobrazparams3.split(";");
						z0=Integer.valueOf(spltr2[0]);
					} else {
						z0=Integer.valueOf(zobrazparams3);
					}	
					
					ioin.setonlinestatus(z0);
					
					if (ioin.getactivecommand()==1) { 							
						ioin.setactivecommand(0);
						prepareWrite(address,Nodave.bswap_32(ioin.getycomml()),false);																
					}					
				}
				
				
				// Type 7 reads four bytes as a float, and the text is Java's String.valueOf of
				// that float.
				if (ioin.getiotype()==7) { // FLOAT
					
					if (prepareRead(address)==1) { // vysledek vracim jako String
						String value = String.valueOf(dc.getFloat());
						ioin.setyvalue(value);
					}
   					
					String zobrazparams3 = ioin.geticon();
					int z0;
					
					if (zobrazparams3.indexOf(";")>0) {
						String spltr2[] = zobrazparams3.split(";");
						z0=Integer.valueOf(spltr2[0]);
					} else {
						z0=Integer.valueOf(zobrazparams3);
					}	
					
					ioin.setonlinestatus(z0);
					
					if (ioin.getactivecommand()==1) { 							
						ioin.setactivecommand(0);
						// Nodave.toPLCfloat converts the float command into the four PLC bytes
						// written to the address.
						prepareWrite(address,Nodave.toPLCfloat(ioin.getycommf()),false);																
					}					
				}				
					
			}
			
			
            // ACTION 1 - dve ctene a dve zapisovane bitove adresy
			
            if  (ioin.getaction()==1&&ioin.getaddress().indexOf(";")>0) {
            	
        		// Action 1's address holds four ';' fields: an on-state bit, an off-state bit,
        		// then two bits to write. Fewer fields throw ArrayIndexOutOfBoundsException, which
        		// ends the session through run's catch block.
        		String spltr[] = ioin.getaddress().split(";");
        		
        		String bitgreenon = spltr[0];
        		String bitgreenoff = spltr[1];
        		String bitwriteon = spltr[2];
        		String bitwriteoff = spltr[3];
        		
        		// Each read is followed at once by its bytebit call, because the get readers
        		// return data from the most recent read issued on dc.
        		int bity=(prepareRead(bitgreenon)==1)?bytebit(dc.getBYTE(), bitgreenon):-1;
        		int nully=(prepareRead(bitgreenoff)==1)?bytebit(dc.getBYTE(), bitgreenoff):-1;             		
        		
        		String zobrazparams3 = ioin.geticon();
        		
            	// The on bit chooses z1 or z0, and then a set off bit overrides with z2. With icon
            	// "1;2;3", on 1 and off 0 gives 2, and on 1 and off 1 gives 3. An icon without ';'
            	// leaves the status unchanged.
            	if (zobrazparams3.indexOf(";")>0) { // je to zobrazene z0;z1;z2
            		String spltr2[] = zobrazparams3.split(";");
            		int z0=Integer.valueOf(spltr2[0]);
            		int z1=Integer.valueOf(spltr2[1]);
            		int z2=Integer.valueOf(spltr2[2]);
            		
            		if (bity==1) {
            			ioin.setonlinestatus(z1);            			
            		} else {
            			ioin.setonlinestatus(z0);
            		}
            		            		
            		if (nully==1) {
            			ioin.setonlinestatus(z2);            			
            		}            		
            	}	 
				
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					String scomm = ioin.getcommand();	
					
	                // Command "a;b" drives the two write bits. Both are cleared first and then set
	                // to the requested values, so "1;0" writes on=0, off=0, on=1, off=0. A bit
	                // that is already 1 is therefore still driven through 0. Each call is a
	                // separate read-modify-write of one PLC byte.
	                if (scomm.indexOf(";")>0) {
	                    
	                    String spltr2b[] = scomm.split(";");
	                    
	                    boolean writeon = spltr2b[0].equals("1");
	                    boolean writeoff = spltr2b[1].equals("1");
	                
	                    // MUSI SE NEJDRIV NUTNE VYNULOVAT
	                    
	                    prepareWrite(bitwriteon,null,false);
	                    prepareWrite(bitwriteoff,null,false);
	                    prepareWrite(bitwriteon,null,writeon);
	                    prepareWrite(bitwriteoff,null,writeoff);
	                }
				}
			}
			
			
			// ACTION 2 - tri ctene a dve zapisovane bitove adresy, zapis jen pri lokalnim povoleni

            if  (ioin.getaction()==2&&ioin.getaddress().indexOf(";")>0) {
            	
        		// Action 2's address has five fields: on bit, off bit, local-enable bit, then two
        		// write bits. Reading works as in action 1, with the extra local bit.
        		String spltr[] = ioin.getaddress().split(";");
        		
        		String bitgreenon = spltr[0];
        		String bitgreenoff = spltr[1];
        		String bitlocalon = spltr[2];
        		String bitwriteon = spltr[3];
        		String bitwriteoff = spltr[4];
        		
        		int bity=(prepareRead(bitgreenon)==1)?bytebit(dc.getBYTE(), bitgreenon):-1;
        		int nully=(prepareRead(bitgreenoff)==1)?bytebit(dc.getBYTE(), bitgreenoff):-1;   
        		int xzamek=(prepareRead(bitlocalon)==1)?bytebit(dc.getBYTE(), bitlocalon):-1;   
        		
        		String zobrazparams3 = ioin.geticon();
            		
            	if (zobrazparams3.indexOf(";")>0) { // je to zobrazene z0;z1;z2;z3
            		String spltr2[] = zobrazparams3.split(";");
            		int z0=Integer.valueOf(spltr2[0]);
            		int z1=Integer.valueOf(spltr2[1]);
            		int z2=Integer.valueOf(spltr2[2]);
            		int z3=Integer.valueOf(spltr2[3]);
            		
            		// localactive mirrors the local-enable bit, and a failed read (-1) counts as
            		// 0.
            		if (xzamek==1) {
            			ioin.setlocalactive(1);	
            		} else {
            			ioin.setlocalactive(0);
            		}

            		// The on bit has priority, then the local bit, then the default, and a set off
            		// bit overrides all of them. With icon "0;1;2;3", on 0, local 1 and off 0 give
            		// 3, while on 1 and local 1 give 1.
            		if (bity==1) {
            			ioin.setonlinestatus(z1);            			
            		} else if (xzamek==1) {  
            			ioin.setonlinestatus(z3);
            		} else {
            			ioin.setonlinestatus(z0);
            		}            		            		
            		            		           		
            		if (nully==1) {
            			ioin.setonlinestatus(z2);            			
            		}            		
            	}	 
				
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					
					// The write runs only while the local-enable bit reads 1. Otherwise the
					// command is dropped, because the pending flag was already cleared above.
					if (xzamek==1) {
						String scomm = ioin.getcommand();
		                if (scomm.indexOf(";")>0) {
		                    String spltr2b[] = scomm.split(";");
		                    
		                    boolean writeon = spltr2b[0].equals("1");
		                    boolean writeoff = spltr2b[1].equals("1");
		                    
		                    // MUSI SE NEJDRIV NUTNE VYNULOVAT
		                    
		                    prepareWrite(bitwriteon,null,false);
		                    prepareWrite(bitwriteoff,null,false);
		                    prepareWrite(bitwriteon,null,writeon);
		                    prepareWrite(bitwriteoff,null,writeoff);
		                }						
					}
				}
			}
            
            
			// ACTION 3 - tri ctene a tri zapisovane bitove adresy
            
			if  (ioin.getaction()==3&&ioin.getaddress().indexOf(";")>0) {
            	
        		// Action 3's address has six fields: on, off and a third state bit to read, then
        		// three bits to write. The icon needs four numbers.
        		String spltr[] = ioin.getaddress().split(";");
        		
        		String bitgreenon = spltr[0];
        		String bitgreenoff = spltr[1];
        		String bitz3 = spltr[2];
        		String bitwriteon = spltr[3];
        		String bitwriteoff = spltr[4];
        		String bitwriteon2 = spltr[5];
        		
        		int bity=(prepareRead(bitgreenon)==1)?bytebit(dc.getBYTE(), bitgreenon):-1;
        		int nully=(prepareRead(bitgreenoff)==1)?bytebit(dc.getBYTE(), bitgreenoff):-1;         		
        		int z3bit=(prepareRead(bitz3)==1)?bytebit(dc.getBYTE(), bitz3):-1;   
        
        		String zobrazparams3 = ioin.geticon();
            		
            	if (zobrazparams3.indexOf(";")>0) { // je to zobrazene z0;z1;z2;z3
            		String spltr2[] = zobrazparams3.split(";");
            		int z0=Integer.valueOf(spltr2[0]);
            		int z1=Integer.valueOf(spltr2[1]);
            		int z2=Integer.valueOf(spltr2[2]);
            		int z3=Integer.valueOf(spltr2[3]);
            		            		
            		// Later checks override earlier ones. On 1 and off 1 passes through z1 and z2
            		// and ends at z3. If one read fails (-1) while the other bit is 0, none of the
            		// checks fire and the previous status stays.
            		if (bity==1) {
            			ioin.setonlinestatus(z1);            			
            		} 
            		
            		if (nully==1) {
            			ioin.setonlinestatus(z2);            			
            		}   
            		
            		if (bity==0&&nully==0) {
            			ioin.setonlinestatus(z0);            			
            		}   
            		
            		if (z3bit==1||(bity==1&&nully==1)) {
            			ioin.setonlinestatus(z3);            			
            		}   
            	}	 
				
				// All three write bits are cleared first and then set from the three command
				// fields, for example "0;1;0" leaves only the second write bit at 1.
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					String scomm = ioin.getcommand();
	                if (scomm.indexOf(";")>0) {
	                    String spltr2b[] = scomm.split(";");
	                    
	                    boolean writeon = spltr2b[0].equals("1");
	                    boolean writeoff = spltr2b[1].equals("1");
	                    boolean writeon2 = spltr2b[2].equals("1");
	                    
	                    // MUSI SE NEJDRIV NUTNE VYNULOVAT
	                    
	                    prepareWrite(bitwriteon,null,false);
	                    prepareWrite(bitwriteoff,null,false);
	                    prepareWrite(bitwriteon2,null,false);
	                    prepareWrite(bitwriteon,null,writeon);
	                    prepareWrite(bitwriteoff,null,writeoff);
	                    prepareWrite(bitwriteon2,null,writeon2);
	                }						
				}
			}
            
            
			// ACTION 4 - ctyri ctene a tri zapisovane bitove adresy, zapis jen pri lokalnim povoleni
            
            if  (ioin.getaction()==4&&ioin.getaddress().indexOf(";")>0) {
            	
        		// Action 4's address has seven fields: on, off, third state and local-enable bits,
        		// then three write bits. The icon needs five numbers, and the bits are read in a
        		// different order from their position in the address.
        		String spltr[] = ioin.getaddress().split(";");
        		
        		String bitgreenon = spltr[0];
        		String bitgreenoff = spltr[1];
        		String bitz3 = spltr[2];
        		String bitlocalon = spltr[3];
        		String bitwriteon = spltr[4];
        		String bitwriteoff = spltr[5];
        		String bitwriteon2 = spltr[6];
        		
        		int bity=(prepareRead(bitgreenon)==1)?bytebit(dc.getBYTE(), bitgreenon):-1;
        		int nully=(prepareRead(bitgreenoff)==1)?bytebit(dc.getBYTE(), bitgreenoff):-1;
        		int xzamek=(prepareRead(bitlocalon)==1)?bytebit(dc.getBYTE(), bitlocalon):-1;
        		int z3bit=(prepareRead(bitz3)==1)?bytebit(dc.getBYTE(), bitz3):-1;
        		
        		String zobrazparams3 = ioin.geticon();
        		
            	if (zobrazparams3.indexOf(";")>0) { // je to zobrazene z0;z1;z2;z3;z4
            		String spltr2[] = zobrazparams3.split(";");
            		int z0=Integer.valueOf(spltr2[0]);
            		int z1=Integer.valueOf(spltr2[1]);
            		int z2=Integer.valueOf(spltr2[2]);
            		int z3=Integer.valueOf(spltr2[3]);
            		int z4=Integer.valueOf(spltr2[4]);
            		
            		// The assignments run in sequence, so the last matching one wins. With icon
            		// "0;1;2;3;4", on 0, off 0 and local 1 give 4. Adding the third state bit
            		// gives 3, and on 1 with local 0 gives 1.
            		if (xzamek==1) {
            			ioin.setonlinestatus(z4);
            		}
            		
            		if (bity==1) {
            			ioin.setonlinestatus(z1);
            		}
            		
            		if (nully==1) {
            			ioin.setonlinestatus(z2);
            		}
            		
            		if (xzamek==1) {
            			ioin.setlocalactive(1);
            		} else {
            			ioin.setlocalactive(0);
            		}
            		
            		if (bity==0&&nully==0) {
            			if (xzamek==1) {
            				ioin.setonlinestatus(z4);
            			} else {
            				ioin.setonlinestatus(z0);
            			}
            		}
            		
            		if (z3bit==1||(bity==1&&nully==1)) {
            			ioin.setonlinestatus(z3);
            		}
            	}	            	
				
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					
					// As in action 2, the three write bits are changed only while the local-enable
					// bit reads 1.
					if (xzamek==1) {
						String scomm = ioin.getcommand();
		                if (scomm.indexOf(";")>0) {
		                    String spltr2b[] = scomm.split(";");
		                    
		                    boolean writeon = spltr2b[0].equals("1");
		                    boolean writeoff = spltr2b[1].equals("1");
		                    boolean writeon2 = spltr2b[2].equals("1");
		                    
		                    // MUSI SE NEJDRIV NUTNE VYNULOVAT
		                    
		                    prepareWrite(bitwriteon,null,false);
		                    prepareWrite(bitwriteoff,null,false);
		                    prepareWrite(bitwriteon2,null,false);
		                    prepareWrite(bitwriteon,null,writeon);
		                    prepareWrite(bitwriteoff,null,writeoff);
		                    prepareWrite(bitwriteon2,null,writeon2);
		                }
					}
				}
			}     
            
            
            // ACTION 5 - dve ctene a dve zapisovane bitove adresy
			
            if  (ioin.getaction()==5&&ioin.getaddress().indexOf(";")>0) {
            	
        		// Decoding and writing are the same as in action 1: two read bits, two write bits
        		// and an icon of three numbers.
        		String spltr[] = ioin.getaddress().split(";");
        		
        		String bitgreenon = spltr[0];
        		String bitgreenoff = spltr[1];
        		String bitwriteon = spltr[2];
        		String bitwriteoff = spltr[3];
        		
        		int bity=(prepareRead(bitgreenon)==1)?bytebit(dc.getBYTE(), bitgreenon):-1;
        		int nully=(prepareRead(bitgreenoff)==1)?bytebit(dc.getBYTE(), bitgreenoff):-1;             		
        		
        		String zobrazparams3 = ioin.geticon();
        		
            	if (zobrazparams3.indexOf(";")>0) { // je to zobrazene z0;z1;z2
            		String spltr2[] = zobrazparams3.split(";");
            		int z0=Integer.valueOf(spltr2[0]);
            		int z1=Integer.valueOf(spltr2[1]);
            		int z2=Integer.valueOf(spltr2[2]);
            		
            		if (bity==1) {
            			ioin.setonlinestatus(z1);            			
            		} else {
            			ioin.setonlinestatus(z0);
            		}
            		            		
            		if (nully==1) {
            			ioin.setonlinestatus(z2);            			
            		}            		
            	}	 
				
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					String scomm = ioin.getcommand();	
					
	                if (scomm.indexOf(";")>0) {
	                    
	                    String spltr2b[] = scomm.split(";");
	                    
	                    boolean writeon = spltr2b[0].equals("1");
	                    boolean writeoff = spltr2b[1].equals("1");
	                
	                    // MUSI SE NEJDRIV NUTNE VYNULOVAT
	                    
	                    prepareWrite(bitwriteon,null,false);
	                    prepareWrite(bitwriteoff,null,false);
	                    prepareWrite(bitwriteon,null,writeon);
	                    prepareWrite(bitwriteoff,null,writeoff);
	                }
				}
			}
            
            
			// ACTION 6 - tri ctene a dve zapisovane bitove adresy, zapis jen pri lokalnim povoleni

            if  (ioin.getaction()==6&&ioin.getaddress().indexOf(";")>0) {
            	
        		// Does the same as action 2. localactive is set after the status here instead of
        		// before, which gives the same result.
        		String spltr[] = ioin.getaddress().split(";");
        		
        		String bitgreenon = spltr[0];
        		String bitgreenoff = spltr[1];
        		String bitlocalon = spltr[2];
        		String bitwriteon = spltr[3];
        		String bitwriteoff = spltr[4];
        		
        		int bity=(prepareRead(bitgreenon)==1)?bytebit(dc.getBYTE(), bitgreenon):-1;
        		int nully=(prepareRead(bitgreenoff)==1)?bytebit(dc.getBYTE(), bitgreenoff):-1;   
        		int xzamek=(prepareRead(bitlocalon)==1)?bytebit(dc.getBYTE(), bitlocalon):-1;   
        		
        		String zobrazparams3 = ioin.geticon();
            		
            	if (zobrazparams3.indexOf(";")>0) { // je to zobrazene z0;z1;z2;z3
            		String spltr2[] = zobrazparams3.split(";");
            		int z0=Integer.valueOf(spltr2[0]);
            		int z1=Integer.valueOf(spltr2[1]);
            		int z2=Integer.valueOf(spltr2[2]);
            		int z3=Integer.valueOf(spltr2[3]);

            		if (bity==1) {
            			ioin.setonlinestatus(z1);            			
            		} else if (xzamek==1) {  
            			ioin.setonlinestatus(z3);
            		} else {
            			ioin.setonlinestatus(z0);
            		}            		            		
            		            		           		
            		if (nully==1) {
            			ioin.setonlinestatus(z2);            			
            		}            		
            		
            		if (xzamek==1) {
            			ioin.setlocalactive(1);	
            		} else {
            			ioin.setlocalactive(0);
            		}
            	}	 
				
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					
					if (xzamek==1) {
						String scomm = ioin.getcommand();
		                if (scomm.indexOf(";")>0) {
		                    String spltr2b[] = scomm.split(";");
		                    
		                    boolean writeon = spltr2b[0].equals("1");
		                    boolean writeoff = spltr2b[1].equals("1");
		                    
		                    // MUSI SE NEJDRIV NUTNE VYNULOVAT
		                    
		                    prepareWrite(bitwriteon,null,false);
		                    prepareWrite(bitwriteoff,null,false);
		                    prepareWrite(bitwriteon,null,writeon);
		                    prepareWrite(bitwriteoff,null,writeoff);
		                }						
					}
				}
			}
            
            
			// ACTION 7 - tri ctene a dve zapisovane bitove adresy
            
			if  (ioin.getaction()==7&&ioin.getaddress().indexOf(";")>0) {
            	
        		// Action 7 maps states in a different order from action 3: the on bit gives z0,
        		// the off bit z1, and neither bit gives z2. The third state bit, or both bits set,
        		// also gives z2. With icon "5;6;7", on 1 and off 0 gives 5.
        		String spltr[] = ioin.getaddress().split(";");
        		
        		String bitgreenon = spltr[0];
        		String bitgreenoff = spltr[1];
        		String bitz2 = spltr[2];
        		String bitwriteon = spltr[3];
        		String bitwriteoff = spltr[4];
        		
        		int bity=(prepareRead(bitgreenon)==1)?bytebit(dc.getBYTE(), bitgreenon):-1;
        		int nully=(prepareRead(bitgreenoff)==1)?bytebit(dc.getBYTE(), bitgreenoff):-1;         		
        		int z2bit=(prepareRead(bitz2)==1)?bytebit(dc.getBYTE(), bitz2):-1;   
        
        		String zobrazparams3 = ioin.geticon();
            		
            	if (zobrazparams3.indexOf(";")>0) { // je to zobrazene z0;z1;z2
            		String spltr2[] = zobrazparams3.split(";");
            		int z0=Integer.valueOf(spltr2[0]);
            		int z1=Integer.valueOf(spltr2[1]);
            		int z2=Integer.valueOf(spltr2[2]);
            		            		
            		if (bity==1) {
            			ioin.setonlinestatus(z0);            			
            		} 
            		
            		if (nully==1) {
            			ioin.setonlinestatus(z1);            			
            		}   
            		
            		if (bity==0&&nully==0) {
            			ioin.setonlinestatus(z2);            			
            		}   
            		
            		if (z2bit==1||(bity==1&&nully==1)) {
            			ioin.setonlinestatus(z2);            			
            		}   
            	}	 
				
				// Two write bits are cleared and then set from the command, as in action 1,
				// without any local-enable check.
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					String scomm = ioin.getcommand();
	                if (scomm.indexOf(";")>0) {
	                    String spltr2b[] = scomm.split(";");
	                    
	                    boolean writeon = spltr2b[0].equals("1");
	                    boolean writeoff = spltr2b[1].equals("1");
	                    
	                    // MUSI SE NEJDRIV NUTNE VYNULOVAT
	                    
	                    prepareWrite(bitwriteon,null,false);
	                    prepareWrite(bitwriteoff,null,false);
	                    prepareWrite(bitwriteon,null,writeon);
	                    prepareWrite(bitwriteoff,null,writeoff);
	                }						
				}
			}
            
            
			// ACTION 8 - ctyri ctene a dve zapisovane bitove adresy, zapis jen pri lokalnim povoleni
            
			if  (ioin.getaction()==8&&ioin.getaddress().indexOf(";")>0) {
            	
        		// Action 8's address has six fields: on, off, third state and local-enable bits,
        		// then two write bits. The icon needs four numbers.
        		String spltr[] = ioin.getaddress().split(";");
        		
        		String bitgreenon = spltr[0];
        		String bitgreenoff = spltr[1];
        		String bitz2 = spltr[2];
        		String bitlocalon = spltr[3];
        		String bitwriteon = spltr[4];
        		String bitwriteoff = spltr[5];
        		
        		int bity=(prepareRead(bitgreenon)==1)?bytebit(dc.getBYTE(), bitgreenon):-1;
        		int nully=(prepareRead(bitgreenoff)==1)?bytebit(dc.getBYTE(), bitgreenoff):-1;         		
        		int z2bit=(prepareRead(bitz2)==1)?bytebit(dc.getBYTE(), bitz2):-1;   
        		int xzamek=(prepareRead(bitlocalon)==1)?bytebit(dc.getBYTE(), bitlocalon):-1;   
        
        		String zobrazparams3 = ioin.geticon();
            		
            	if (zobrazparams3.indexOf(";")>0) { // je to zobrazene z0;z1;z2;z3
            		String spltr2[] = zobrazparams3.split(";");
            		int z0=Integer.valueOf(spltr2[0]);
            		int z1=Integer.valueOf(spltr2[1]);
            		int z2=Integer.valueOf(spltr2[2]);
            		int z3=Integer.valueOf(spltr2[3]);
            		            		
            		// Order decides the result. With on 1, local 1 and off 0 the status goes z0
            		// then z3 and stays z3. With on 0, off 0 and local 1, the step for "neither
            		// bit" replaces z3 with z2.
            		if (bity==1) {
            			ioin.setonlinestatus(z0);            			
            		} 
            		
            		if (xzamek==1) {
            			ioin.setonlinestatus(z3);
            			ioin.setlocalactive(1);
            		} else {
            			ioin.setlocalactive(0);
            		}
            		
            		if (nully==1) {
            			ioin.setonlinestatus(z1);            			
            		}   
            		
            		if (bity==0&&nully==0) {
            			ioin.setonlinestatus(z2);            			
            		}   
            		
            		if (z2bit==1||(bity==1&&nully==1)) {
            			ioin.setonlinestatus(z2);            			
            		}   
            	}	 
				
				if (ioin.getactivecommand()==1) { 							
					ioin.setactivecommand(0);
					
					// The write is skipped unless the local-enable bit reads 1.
					if (xzamek==1) {
						String scomm = ioin.getcommand();
		                if (scomm.indexOf(";")>0) {
		                    String spltr2b[] = scomm.split(";");
		                    
		                    boolean writeon = spltr2b[0].equals("1");
		                    boolean writeoff = spltr2b[1].equals("1");
		                    
		                    // MUSI SE NEJDRIV NUTNE VYNULOVAT
		                    
		                    prepareWrite(bitwriteon,null,false);
		                    prepareWrite(bitwriteoff,null,false);
		                    prepareWrite(bitwriteon,null,writeon);
		                    prepareWrite(bitwriteoff,null,writeoff);
		                }
					}
				}
			}
		
	}
	
	
	/**
	 * Returns 1 when the bit named by the last character of APADDR is set in datain, otherwise 0.
	 * Only that one character counts, so "I0.1" tests bit 1. A non-digit last character throws
	 * NumberFormatException to the caller.
	 */
	private int bytebit(int datain, String APADDR) { // zjisti bit // java byte(-128...127)  -> C (unsigned char 0-255)
		
		byte bit0mask = (byte)  (0 << 7  | 0 << 6 | 0 << 5 | 0 << 4 | 0 << 3 | 0 << 2 | 0 << 1 | 1 << 0);								
		
		// cislo bitu je posledni znak adresy
		int bitnumber = Integer.valueOf(APADDR.substring(APADDR.length()-1, APADDR.length()));										
				
		byte mask = (bitnumber==0)?bit0mask:0;  // 00000001
		mask = (bitnumber==1)?(byte) (0 << 7  | 0 << 6 | 0 << 5 | 0 << 4 | 0 << 3 | 0 << 2 | 1 << 1 | 0 << 0):mask;  // 00000010
		mask = (bitnumber==2)?(byte) (0 << 7  | 0 << 6 | 0 << 5 | 0 << 4 | 0 << 3 | 1 << 2 | 0 << 1 | 0 << 0):mask;  // 00000100
		mask = (bitnumber==3)?(byte) (0 << 7  | 0 << 6 | 0 << 5 | 0 << 4 | 1 << 3 | 0 << 2 | 0 << 1 | 0 << 0):mask;  // 00001000
		mask = (bitnumber==4)?(byte) (0 << 7  | 0 << 6 | 0 << 5 | 1 << 4 | 0 << 3 | 0 << 2 | 0 << 1 | 0 << 0):mask;  // 00010000
		mask = (bitnumber==5)?(byte) (0 << 7  | 0 << 6 | 1 << 5 | 0 << 4 | 0 << 3 | 0 << 2 | 0 << 1 | 0 << 0):mask;  // 00100000
		mask = (bitnumber==6)?(byte) (0 << 7  | 1 << 6 | 0 << 5 | 0 << 4 | 0 << 3 | 0 << 2 | 0 << 1 | 0 << 0):mask;  // 01000000
		mask = (bitnumber==7)?(byte) (1 << 7  | 0 << 6 | 0 << 5 | 0 << 4 | 0 << 3 | 0 << 2 | 0 << 1 | 0 << 0):mask;  // 10000000
		
		// The cast keeps the low 8 bits, so an unsigned 0..255 value and a signed -128..127 value
		// with the same bit pattern give the same result.
		byte databyte = (byte) datain;
		
		// For example, datain 5 (00000101) with bit 2 gives mask 4, and 5 & 4 = 4.
		byte returnvalue = (byte) (databyte & mask);
		
		
		// Comparing with the mask, rather than testing for nonzero, also works for bit 7. With
		// datain 128 both the masked byte and the mask are -128, so the result is 1.
		if (returnvalue==mask) {
			return 1;
		  	
		} else {
			return 0;			
		}
		
	}
	

	
	
	
	// BIT WRITE - absolutni zapis bitu
	
    public int WriteBit(int nodave_area, int db_number, int p_byteindex, int p_bitindex, boolean value) {
    	
    	// Reads the whole byte, changes one bit and writes the byte back, so the other seven bits
    	// are written with the values just read from the PLC. Each call costs two round trips.
    	int retval=0;
    	// A null buffer leaves the read data inside dc, where getS8(0) takes it from offset 0.
    	retval=dc.readBytes(nodave_area,db_number,p_byteindex,1,null); 	// 1byte
    	
    	if (retval==0) { // je to ok
    		byte[] helper=new byte[1];
    		helper[0] = (byte) dc.getS8(0); // S8 -> zjisti hodnotu ve vsech bitech
    		
    		if (value==true) {
    			// For example, byte 00000101 with bit index 1 and value true becomes 00000111 (7).
    			// With bit index 0 and false it becomes 00000100 (4).
    			int x = 1 << p_bitindex;
    			helper[0] = (byte) (helper[0] | x); // | = OR - zapise do bitu hodnotu logical or    			
    			
    		} else {
    			int x = 1 << p_bitindex;
    			helper[0] = (byte) (helper[0] & ~x); // &=AND  // ~ = NEGACE  // zapise do bitu hodnotu logical and (tedy 0)  			
    		}
    		
    		// bswap_8 wraps the modified byte into the one-element array that writeBytes takes.
    		byte[] helper2=Nodave.bswap_8(helper[0]);
    	    
    		return dc.writeBytes(nodave_area,db_number,p_byteindex,1,helper2);
    	}
    	// When the read fails, nothing is written.
    	return 0;
    }	
	
   
	/**
	 * Issues the read for an address and returns 1, with the data left in dc for
	 * getBYTE/getWORD/getINT/getDINT/getFloat. It returns 0 after logging if the address cannot be
	 * parsed, and 0 when the PLC refuses the read. The area codes are 132 for DB, 129 for
	 * inputs, 130 for outputs, 131 for flags, 29 for timers and 28 for counters. Spaces are
	 * removed and case is ignored, so "db1.dbx 0.1" works.
	 */
	public int prepareRead(String APADDR) {
		
		// Upper-casing and removing spaces happen before any prefix test, which is what makes
		// lower-case and spaced input work.
		String pointer = APADDR.toUpperCase().replace(" ","");
		int rb=0; // readBytes status, 0 when the PLC answered the read
		
		try {
			
			// "DB243.DBX5.7" splits into "DB243", "DBX5" and "7", giving block 243, selector DBX
			// and byte 5. A DBX read fetches the whole byte, and the caller picks the bit with
			// bytebit.
			if (pointer.substring(0,2).equals("DB")) {
				// DB243.DBB5 nebo DB243.DBW5 nebo DB243.DBX5.7  or  DB243.DBD5
				String splt[] = pointer.split("[.]");
				
				if (splt.length<2) {
					throw new Exception();
				}
				
				int DB_INDEX=Integer.valueOf(splt[0].substring(2));
				// A second part shorter than three characters throws
				// StringIndexOutOfBoundsException, which the catch block turns into 0.
				String DB_WSelect=splt[1].substring(0,3);	

				int ADDRB=Integer.valueOf(splt[1].substring(3));
				
				if (DB_WSelect.equals("DBB")) { // byte 1B
					rb=dc.readBytes(s7message.s7datablock, DB_INDEX, ADDRB, 1, null);
				}	
				
				
				if (DB_WSelect.equals("DBW")) { // 2B
					rb=dc.readBytes(s7message.s7datablock, DB_INDEX, ADDRB, 2, null);
				}					
				
				if (DB_WSelect.equals("DBD")) { // 4B
					rb=dc.readBytes(s7message.s7datablock, DB_INDEX, ADDRB, 4, null);
				}
				
				if (DB_WSelect.equals("DBX")) { // 1bit
					rb=dc.readBytes(s7message.s7datablock, DB_INDEX, ADDRB, 1, null);
				}
				
				if (!(DB_WSelect.equals("DBB")||DB_WSelect.equals("DBW")||DB_WSelect.equals("DBD")||DB_WSelect.equals("DBX"))) {
					throw new Exception();
				}
				
				return (rb==0)?1:0;
				
			}	
			
			// 129 = vstupy, 130 = vystupy, 131 = merkery
			
			if (pointer.substring(0,2).equals("IB")) {				
				rb=dc.readBytes(s7message.s7input, 0, Integer.valueOf(pointer.substring(2)), 1, null);
				return (rb==0)?1:0;
			}				
			
			if (pointer.substring(0,2).equals("IW")) {
				rb=dc.readBytes(s7message.s7input, 0, Integer.valueOf(pointer.substring(2)), 2, null);
				return (rb==0)?1:0;
			}

			if (pointer.substring(0,2).equals("ID")) {
				rb=dc.readBytes(s7message.s7input, 0, Integer.valueOf(pointer.substring(2)), 4, null);
				return (rb==0)?1:0;
			}
			
			
			if (pointer.substring(0,2).equals("QB")) {
				rb=dc.readBytes(s7message.s7output, 0, Integer.valueOf(pointer.substring(2)), 1, null);
				return (rb==0)?1:0;
			}
			
			if (pointer.substring(0,2).equals("QW")) {
				rb=dc.readBytes(s7message.s7output, 0, Integer.valueOf(pointer.substring(2)), 2, null);
				return (rb==0)?1:0;
			}

			if (pointer.substring(0,2).equals("QD")) {
				rb=dc.readBytes(s7message.s7output, 0, Integer.valueOf(pointer.substring(2)), 4, null);
				return (rb==0)?1:0;
			}			
			
			if (pointer.substring(0,2).equals("MB")) {
				rb=dc.readBytes(s7message.s7marker, 0, Integer.valueOf(pointer.substring(2)), 1, null);
				return (rb==0)?1:0;
			}
			
			if (pointer.substring(0,2).equals("MW")) {
				rb=dc.readBytes(s7message.s7marker, 0, Integer.valueOf(pointer.substring(2)), 2, null);
				return (rb==0)?1:0;
			}

			if (pointer.substring(0,2).equals("MD")) {
				rb=dc.readBytes(s7message.s7marker, 0, Integer.valueOf(pointer.substring(2)), 4, null);
				return (rb==0)?1:0;
			}			
			
			
			// Bit form: "M10.3" selects the flag area and reads byte 10. A missing '.' or a bit
			// above 7 is rejected, and the bit itself is picked later by the caller.
			if (pointer.substring(0,1).equals("I")||pointer.substring(0,1).equals("Q")||pointer.substring(0,1).equals("M")) {					
				
				int area=0;
							
				if (pointer.substring(0,1).equals("I")) { // input
					area = s7message.s7input;
				}
										
				if (pointer.substring(0,1).equals("Q")) { // output
					area = s7message.s7output;
				}
				
				if (pointer.substring(0,1).equals("M")) { // flag bit
					area = s7message.s7marker;
				}				
				
				String spltr = pointer.substring(1);

				if (spltr.indexOf(".")==-1) {
					throw new Exception();
				}

				if (Integer.valueOf(spltr.substring(spltr.indexOf(".")+1)) >7) {
					throw new Exception();
				}				
								
				rb=dc.readBytes(area, 0, Integer.valueOf(spltr.substring(0, spltr.indexOf("."))), 1, null);
				return (rb==0)?1:0;				
			}			
			
			// Timer and counter addresses read one element, with the number after the letter as
			// the start index.
			if (pointer.substring(0,1).equals("T")) { // TIMER
				rb=dc.readBytes(s7message.s7timer, 0, Integer.valueOf(pointer.substring(1)), 1, null);
				return (rb==0)?1:0;
			}
			
			if (pointer.substring(0,1).equals("C")) { // COUNTER
				rb=dc.readBytes(s7message.s7counter, 0, Integer.valueOf(pointer.substring(1)), 1, null);
				return (rb==0)?1:0;
			}
			
			// Any prefix not matched above ends here, as does any address shorter than two
			// characters, which makes substring throw.
			throw new Exception();
			
		} catch (Exception e) {
			Log.i("S7", "Chyba zadani");
			e.printStackTrace();
			return 0;
		}
	}
	

	
	// zapise bit @ pointer nebo cokoliv na basic pozici, pro bit je brany jen absbit !!
	
	public int prepareWrite(String APADDR, byte[] payload, boolean absbit) {
		
		
		// Parses addresses exactly as prepareRead does, but returns the status from writeBytes or
		// WriteBit unchanged instead of mapping it to 1 or 0. payload is used for byte, word,
		// dword, timer and counter addresses, and absbit only for bit addresses.
		String pointer = APADDR.toUpperCase().replace(" ","");
		
		try {		
		
			if (pointer.substring(0,2).equals("DB")) {
				// DB243.DBB5 nebo DB243.DBW5 nebo DB243.DBX5.1 or DB243.DBD5
				String splt[] = pointer.split("[.]");
				
				if (splt.length<2) {
					throw new Exception();
				}
				
				int DB_INDEX=Integer.valueOf(splt[0].substring(2));
				String DB_WSelect=splt[1].substring(0,3);					
				
				int ADDRB=Integer.valueOf(splt[1].substring(3));
				int STATUSO=0;					
				
				if (DB_WSelect.equals("DBB")) { // byte
					STATUSO = dc.writeBytes(s7message.s7datablock, DB_INDEX, ADDRB, 1, payload); 
					return STATUSO;
				}				
				
				if (DB_WSelect.equals("DBW")) {	
					STATUSO = dc.writeBytes(s7message.s7datablock, DB_INDEX, ADDRB, 2, payload); 
					return STATUSO;
				}
				
				if (DB_WSelect.equals("DBD")) {				
					STATUSO = dc.writeBytes(s7message.s7datablock, DB_INDEX, ADDRB, 4, payload); 
					return STATUSO;
				}
				
				if (DB_WSelect.equals("DBX")) { // zapise bit
					// The bit index comes from the third dot part. "DB1.DBX4" has no third part
					// and throws ArrayIndexOutOfBoundsException, which the catch block turns into
					// 0.
					STATUSO = WriteBit(s7message.s7datablock, DB_INDEX, ADDRB,Integer.valueOf(splt[2]),absbit);
					return STATUSO;
				}
				
				if (!(DB_WSelect.equals("DBB")||DB_WSelect.equals("DBW")||DB_WSelect.equals("DBD")||DB_WSelect.equals("DBX"))) {
					throw new Exception();
				}					
							
			}
					
			
			// For byte, word and dword forms, payload is written as given, so it has to be in PLC
			// byte order already, as commio builds it with the Nodave.bswap helpers.
			if (pointer.substring(0,2).equals("IB")) {
				int STATUSO = dc.writeBytes(s7message.s7input, 0, Integer.valueOf(pointer.substring(2)), 1, payload);
				return STATUSO;
			}				
			
			if (pointer.substring(0,2).equals("IW")) {
				int STATUSO = dc.writeBytes(s7message.s7input, 0, Integer.valueOf(pointer.substring(2)), 2, payload);
				return STATUSO;
			}

			if (pointer.substring(0,2).equals("ID")) {
				int STATUSO = dc.writeBytes(s7message.s7input, 0, Integer.valueOf(pointer.substring(2)), 4, payload);
				return STATUSO;
			}
			
			
			if (pointer.substring(0,2).equals("QB")) {
				int STATUSO = dc.writeBytes(s7message.s7output, 0, Integer.valueOf(pointer.substring(2)), 1, payload);
				return STATUSO;
			}
			
			if (pointer.substring(0,2).equals("QW")) {
				int STATUSO = dc.writeBytes(s7message.s7output, 0, Integer.valueOf(pointer.substring(2)), 2, payload);
				return STATUSO;
			}

			if (pointer.substring(0,2).equals("QD")) {
				int STATUSO = dc.writeBytes(s7message.s7output, 0, Integer.valueOf(pointer.substring(2)), 4, payload);
				return STATUSO;
			}			
			
			if (pointer.substring(0,2).equals("MB")) {
				int STATUSO = dc.writeBytes(s7message.s7marker, 0, Integer.valueOf(pointer.substring(2)), 1, payload);
				return STATUSO;
			}
			
			if (pointer.substring(0,2).equals("MW")) {
				int STATUSO = dc.writeBytes(s7message.s7marker, 0, Integer.valueOf(pointer.substring(2)), 2, payload);
				return STATUSO;
			}

			if (pointer.substring(0,2).equals("MD")) {
				int STATUSO = dc.writeBytes(s7message.s7marker, 0, Integer.valueOf(pointer.substring(2)), 4, payload);
				return STATUSO;
			}			
			
			
			// Bit addresses go through WriteBit, so only the named bit changes and the rest of its
			// byte is kept.
			if (pointer.substring(0,1).equals("I")||pointer.substring(0,1).equals("Q")||pointer.substring(0,1).equals("M")) {					
				
				int area=0;
							
				if (pointer.substring(0,1).equals("I")) { // input
					area = s7message.s7input;
				}
										
				if (pointer.substring(0,1).equals("Q")) { // output
					area = s7message.s7output;
				}
				
				if (pointer.substring(0,1).equals("M")) { // flag bit
					area = s7message.s7marker;
				}				
				
				String spltr = pointer.substring(1);

				if (spltr.indexOf(".")==-1) {
					throw new Exception();
				}

				// For example, "Q2.5" becomes the output area, byte 2 and bit 5; a bit above 7 is
				// rejected before any PLC access.
				int Addr = Integer.valueOf(spltr.substring(0, spltr.indexOf(".")));
				int Bit = Integer.valueOf(spltr.substring(spltr.indexOf(".")+1));

				if (Bit>7) {
					throw new Exception();
				}				
								
				int STATUSO = WriteBit(area, 0, Addr, Bit, absbit);
				return STATUSO;				
			}
			
			// Timers and counters write one element from payload at the index after the letter.
			if (pointer.substring(0,1).equals("T")) { // TIMER
				int STATUSO = dc.writeBytes(s7message.s7timer, 0, Integer.valueOf(pointer.substring(1)), 1, payload);
				return STATUSO;
			}
			
			if (pointer.substring(0,1).equals("C")) { // COUNTER
				int STATUSO = dc.writeBytes(s7message.s7counter, 0, Integer.valueOf(pointer.substring(1)), 1, payload);
				return STATUSO;
			}			
			
			throw new Exception();
			
		} catch (Exception e) {
			Log.i("S7", "Chyba zadani");
			e.printStackTrace();
			return 0;
		}		
		
	}
    
}
