/*
 * Supplies one shared adapter, built on the first request, that hands the base adapter a jar path
 * and turns on its all-white setting.
 */
package com.lanmenex.servisign.adapter.custom;

import com.lanmenex.servisign.adapter.BaseAdapter;

public class TIPOCGGPKIADPT extends BaseAdapter {
    private static TIPOCGGPKIADPT instance = null;

    private TIPOCGGPKIADPT() {
        super("TIPO/CGBankGPKICryptAppletMAC.jar");
        setAllWhite(true);
    }

    public static BaseAdapter getAdapter() {
        if (instance == null)
            instance = new TIPOCGGPKIADPT();

        return instance;
    }
}
