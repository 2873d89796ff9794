/*
 * Builds one shared adapter for the TIPO/changing-jpki.jar resource and switches on
 * setAllWhite(true) when constructing it.
 */
package com.lanmenex.servisign.adapter.custom;

import com.lanmenex.servisign.adapter.BaseAdapter;

public class TIPOCGJPKIADPT extends BaseAdapter {
	private static TIPOCGJPKIADPT instance;
	private TIPOCGJPKIADPT() {
		super("TIPO/changing-jpki.jar");
		this.setAllWhite(true);
	}
	/**
	 * Creates the adapter on the first call, then returns the stored instance.
	 */
	public static BaseAdapter getAdapter() {
		if(instance == null) instance = new TIPOCGJPKIADPT();
		return instance;
	}
}
