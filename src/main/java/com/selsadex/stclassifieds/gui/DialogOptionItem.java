/*
 * Holds one row of an option dialog: its label text and an image resource id, which stays -1 until
 * set.
 */
package com.selsadex.stclassifieds.gui;

public class DialogOptionItem {
	private String txtLabel;
	private int imgSourceId = -1;
	public String getTxtLabel() {
		return txtLabel;
	}
	public void setTxtLabel(String txtLabel) {
		this.txtLabel = txtLabel;
	}
	public int getImgSourceId() {
		return imgSourceId;
	}
	public void setImgSourceId(int imgSourceId) {
		this.imgSourceId = imgSourceId;
	}

}
