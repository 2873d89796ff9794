/*
 * Holds fixed version strings, an install folder and five port numbers, three of them derived from
 * others.
 */
package com.lanmenex.servisign.common;

public class GlobalVar {
	public final static String SERVER_VERSION = "1,0,16,1124";
	public final static String LIB_VERSION = "2.5.12.1212";
	public final static String INSTALL_DIR = "/Library/TIPO/ServiSign/";
	
	public final static int PORT1 = 56304;
	/**
	 * Works out to 56314.
	 */
	public final static int PORT2 = PORT1 + 10;
	
	public final static int PORT3 = 56306;
	public final static int PORT4 = PORT3 + 10;
	/**
	 * PORT4 and PORT5 work out to 56316 and 56336.
	 */
	public final static int PORT5 = PORT3 + 30;
}
