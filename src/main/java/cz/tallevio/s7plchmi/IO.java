/*
 * Carries one IO row between the database, the screens and the PLC driver thread. The constructor
 * and setters fill the configuration: label, address, type, icons, group, PLC, action and
 * position. The layout editor drags the position and saves it back. The canvas records the far
 * corner of each drawn item so touches can be matched to it. The driver fills the value text and
 * online status, and dialogs leave the command fields for the driver to pick up. Setters store
 * values as given, with no checks.
 */
package cz.tallevio.s7plchmi;

/**
 * One IO row of the database together with its live state: the value and status icon read from
 * the PLC, and the command that a dialog leaves for the driver to write.
 */
public class IO {

	private int id;
	private String label;
	/**
	 * Either a single address such as M0.1, or, for multi-address actions, a semicolon list such
	 * as "M0.0;M0.0;Q1.2;M0.0;;;" whose slots the editor fills one at a time.
	 */
	private String address;
	/**
	 * Data type code; the shown data uses 1 for a bit and 5 for a word such as MW4, and the
	 * address editor may return a different code when the parsed address has another size.
	 */
	private int iotype;
	private String iotime;
	private String iodefault;
	/**
	 * Semicolon-separated icon numbers that index Iconlist's names, e.g. "0;1" for a read-write
	 * bit or "5;6;9;0;0;0;0" for action 1; 48 stands for an own image.
	 */
	private String icon;
	private String icon1;
	private int group;
	private int plcid;
	/**
	 * 0 is read and write; other values make the editor show several address and icon slots.
	 */
	private int action;
	/**
	 * Value as text for display; e.g. marker bytes 10 and 11 holding 0x01 and 0x02 arrive for MW10
	 * as "258" (0x0102).
	 */
	private String yvalue;
	/**
	 * While online this picks what is shown: 0 or 1 for a bit, an icon number such as 9, or 48 for
	 * an own image; it reads -1 once the driver has stopped.
	 */
	private int onlinestatus;
	private int localactive = 0;
	// written by the screens, read by the driver thread
	private volatile int activecommand = 0;
	/**
	 * Volatile, so each write by a screen is visible to the driver thread without a lock.
	 */
	private volatile String command = "";
	/**
	 * Holders of a value to write, one per Java width: int, long and float.
	 */
	private volatile int ycomm = 0;
	private volatile long ycomml = 0;
	private volatile float ycommf = 0;
	/**
	 * Left and top of the item on the HMI canvas in pixels; HMI_settings_Canvas moves them while
	 * dragging and saves them as "x;y;1;1.0".
	 */
	private int souradnice_x;
	private int souradnice_y;
	/**
	 * Far corner of the item as last drawn: x 100 with a 64 px icon gives 164, and a text item
	 * gives x plus 1.2 times its text width, so hit tests only match items already drawn.
	 */
	private int souradnice_objekt_x;
	private int souradnice_objekt_y;

	/**
	 * Only valuestatus (as the shown value) and x, y (as the position) reach state beyond the row
	 * fields; the far corner stays 0 until the canvas draws the item.
	 */
	public IO(int id, String label, String address, int iotype, String valuestatus, String valueoutput,
			  String iotime, String iodefault, String min, String max, String icon, String icon1, int group,
			  int onlinestatus, int plcid, int action, int x, int y, int padding, float size) {
		this.id = id;
		this.label = label;
		this.address = address;
		this.iotype = iotype;
		this.yvalue = valuestatus;
		this.iotime = iotime;
		this.iodefault = iodefault;
		this.icon = icon;
		this.icon1 = icon1;
		this.group = group;
		this.onlinestatus = onlinestatus;
		this.plcid = plcid;
		this.action = action;
		this.souradnice_x = x;
		this.souradnice_y = y;
	}

	public int getid() { return id; }

	public String getlabel() { return label; }
	public void setlabel(String label) { this.label = label; }

	public String getaddress() { return address; }
	public void setaddress(String address) { this.address = address; }

	public int getiotype() { return iotype; }
	public void setiotype(int iotype) { this.iotype = iotype; }

	public String getiotime() { return iotime; }

	public String getiodefault() { return iodefault; }
	public void setiodefault(String iodefault) { this.iodefault = iodefault; }

	public String geticon() { return icon; }
	public void seticon(String icon) { this.icon = icon; }

	public String geticon1() { return icon1; }

	public int getgroup() { return group; }

	public int getplcid() { return plcid; }

	public int getaction() { return action; }
	public void setaction(int action) { this.action = action; }

	public String getyvalue() { return yvalue; }
	public void setyvalue(String yvalue) { this.yvalue = yvalue; }

	public int getonlinestatus() { return onlinestatus; }
	public void setonlinestatus(int onlinestatus) { this.onlinestatus = onlinestatus; }

	public int getlocalactive() { return localactive; }
	public void setlocalactive(int localactive) { this.localactive = localactive; }

	public int getactivecommand() { return activecommand; }
	public void setactivecommand(int activecommand) { this.activecommand = activecommand; }

	public String getcommand() { return command; }
	public void setcommand(String command) { this.command = command; }

	public int getycomm() { return ycomm; }
	public void setycomm(int ycomm) { this.ycomm = ycomm; }

	public long getycomml() { return ycomml; }
	public void setycomml(long ycomml) { this.ycomml = ycomml; }

	public float getycommf() { return ycommf; }
	public void setycommf(float ycommf) { this.ycommf = ycommf; }

	public int getsouradnice_x() { return souradnice_x; }
	public void setsouradnice_x(int souradnice_x) { this.souradnice_x = souradnice_x; }

	public int getsouradnice_y() { return souradnice_y; }
	public void setsouradnice_y(int souradnice_y) { this.souradnice_y = souradnice_y; }

	public int getsouradnice_objekt_x() { return souradnice_objekt_x; }
	public void setsouradnice_objekt_x(int souradnice_objekt_x) { this.souradnice_objekt_x = souradnice_objekt_x; }

	public int getsouradnice_objekt_y() { return souradnice_objekt_y; }
	public void setsouradnice_objekt_y(int souradnice_objekt_y) { this.souradnice_objekt_y = souradnice_objekt_y; }

}
