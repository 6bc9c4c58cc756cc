package cz.tallevio.s7plchmi.ownimage;

import android.graphics.Bitmap;

/**
 * One own image: its number (the file name) and its bitmap; sorted by number.
 */
public class OwnImageInfo implements Comparable<OwnImageInfo> {

	private Integer name;
	private Bitmap bitmap;

	public Integer getName() {
		return name;
	}

	public void setName(Integer name) {
		this.name = name;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int compareTo(OwnImageInfo other) {
		return new OwnImageInfoComparator().compare(this, other);
	}

}
