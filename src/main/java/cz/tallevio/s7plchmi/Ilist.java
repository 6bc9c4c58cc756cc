package cz.tallevio.s7plchmi;

/**
 * Codes that the screens compare IO rows against: action 0 is read and write, IO type 1 is a bit.
 */
public class Ilist {

	public final int text = 0;
	public final int bit = 1;

}
