/*
 * Orders OwnImageInfo objects by comparing their names with the names' own compareTo.
 */
package cz.tallevio.s7plchmi.ownimage;

import java.util.Comparator;

public class OwnImageInfoComparator implements Comparator<OwnImageInfo> {

	@Override
	public int compare(OwnImageInfo lhs, OwnImageInfo rhs) {
		return lhs.getName().compareTo(rhs.getName());
	}

}
