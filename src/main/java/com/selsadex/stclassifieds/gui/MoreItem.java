/*
 * Tags a DialogOptionItem with an EMoreType, which MoreMainActivity's click handler switches on to
 * choose an action.
 */
package com.selsadex.stclassifieds.gui;

public class MoreItem extends DialogOptionItem {
	private EMoreType eType;

	public MoreItem(EMoreType type) {
		super();
		this.eType = type;
	}

	public EMoreType geteType() {
		return eType;
	}

	public void seteType(EMoreType eType) {
		this.eType = eType;
	}

}
