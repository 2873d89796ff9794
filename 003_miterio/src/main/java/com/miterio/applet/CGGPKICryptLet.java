/*
 * Applet that exposes smart-card PKI operations to a web page. On init it copies a PKCS#11 module
 * and a JNI library from the classpath into the temp directory, loads the JNI library, and builds
 * the native wrapper and dialog helpers; nearly every public method then forwards to that wrapper.
 * Methods that need a PIN show the password dialog when none is passed, store the dialog's error
 * code in the wrapper, and call native code only when that code is 0. Text becomes bytes through a
 * caller-given charset or the page code page set by SetCodePage, and file names from the page are
 * confined to the temp directory.
 */
package com.miterio.applet;

import com.miterio.crypto.CGGPKICryptJNI;
import com.miterio.jvc.ValidateCodeTest;
import com.miterio.ui.CGDynamicPasswordUI;
import com.miterio.ui.CGReaderListUI;
import com.miterio.usb.DetectCardAndToken;

import java.applet.Applet;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 *
 * CGGPKICryptLet.java
 * <P><B>Purpose:</B></p>
 * 提供 CGGPKICrypt 功能
 */
@SuppressWarnings("restriction")
public class CGGPKICryptLet extends Applet{
	private static final long serialVersionUID = -7126494454874595725L;
	/**
	 * 版本號碼。
	 */
	public static final String APPLET_VERSION = "1, 1, 16, 1027";
	/**
	 * Charset name for the encrypt and decrypt methods that take no charset argument; only
	 * SetCodePage changes it.
	 */
	private String CodePage = "MS950";

	private CGDynamicPasswordUI passDlg;
	private CGReaderListUI cgreaderui;
	private ValidateCodeTest validatecodetest;
	private DetectCardAndToken detect;

	private String Language = "english";

	private final static String FileName = "libCGGPKICryptJNI";
	private File temporaryDll;
	private CGGPKICryptJNI jni;

	/**
	 * Path of the copied PKCS#11 module; it stays null when no module resource is found, and init
	 * still passes that value to the wrapper.
	 */
	private String pkcs11_path;

	/**
	 * Copies each listed module from the classpath root into java.io.tmpdir under its own name,
	 * overwriting any file of that name, so pkcs11_path ends as the last module copied. An
	 * IOException is printed and the loop goes on to the next name.
	 */
	private void installDLL() {
		String libs[] = {"libHicos_p11v1"};
		String path = System.getProperty("java.io.tmpdir");
		String ext = "dylib";
		System.out.println("######################################");
		System.out.println("PKCS#11 create in : "+path);
		System.out.println("######################################");
		
		for(int i = 0; i < libs.length; i++)
		{
			try {
				final URL url = this.getClass().getResource("/"+libs[i]+"."+ext);
				if (url != null)
				{
					final InputStream is = url.openStream();
					final File file = new File(path+ "/"+libs[i]+"."+ext); 
					
					final FileOutputStream os = new FileOutputStream(file);
					final byte[] buf = new byte[8192];
					// Copies in chunks of up to 8192 bytes until read returns -1 at end of stream.
					int len = is.read(buf);
					while (len != -1) {
						os.write(buf, 0, len);
						len = is.read(buf);
					}
					os.close();
					is.close();
					pkcs11_path = file.getPath();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			} 
		}		
	}

	/**
	 * Extracts the JNI library to a temp file and loads it into the JVM; this must happen before
	 * any native method of the wrapper is called.
	 */
	private void installJNI() {
		try {
			final InputStream is = this.getClass().getResource("/"+FileName+".jnilib").openStream();
			final String path = System.getProperty("java.io.tmpdir");
			final File file = new File(path);
			final String[] files = file.list();
			// 清除先前遺留的 JNI 暫存檔
			for(int i = 0;i < files.length;i++){
				// Old copies are matched by prefix because createTempFile adds a generated part to
				// each name, so earlier copies never share this run's file name.
				if(files[i].startsWith(FileName)){
					new File(path+"/"+files[i]).delete();
				}
			}
			temporaryDll = File.createTempFile(FileName, ".jnilib");
			
			final FileOutputStream os = new FileOutputStream(temporaryDll);
			final byte[] buf = new byte[8192];
			int len = is.read(buf);
			while (len != -1) {
				os.write(buf, 0, len);
				len = is.read(buf);
			}
			os.close();
			is.close();
			 
			// deleteOnExit removes this run's copy when the JVM exits normally; the prefix sweep
			// above handles copies left behind otherwise.
			temporaryDll.deleteOnExit();
			System.load(temporaryDll.getPath());
		} catch (final AccessControlException e) {
			e.printStackTrace();
		} catch (final IOException e) {
			e.printStackTrace();
		} 		
	}

	// 網址驗證，5907 表示網址驗證失敗
	public int VerifyURL(String url, int flags) {
		boolean match = false;
		// 有網頁時以網頁實際的網址驗證，而非呼叫端傳入的網址
		try {
			url = getDocumentBase().toString();
		} catch (Exception e) {
		}
		
		// Each ';'-separated entry without '*' must match literally; an entry with '*' is cut at
		// the first '*' and becomes quoted prefix, one or more ASCII letters or digits, quoted
		// suffix, so the wildcard covers exactly one label with no dots or hyphens.
		String[] verified_urls = "*.customer.example;10.88.61.63;203.0.113.54;203.0.113.70;203.0.113.71;203.0.113.72;172.30.5.76".split(";");
		for(String verified_url:verified_urls){
			String v_urls[] = verified_url.split("\\*",2);
			// 含 * 的項目以英數字串代入萬用字元
			String pattern = v_urls.length > 1 ? Pattern.quote(v_urls[0]) + "[0-9a-zA-Z]+" + Pattern.quote(v_urls[1]) : Pattern.quote(v_urls[0]);
			if (url.matches("([a-z]+://)?" + pattern + "(:[0-9]+)?([/?#].*)?"))
			{
				System.out.println("Matches!!");
				// The loop has no break, so every entry is tested and EnableJNI runs once per
				// matching entry.
				jni.EnableJNI(CGGPKICryptJNI.CG_FLAG_VERIFY_DISABLED);
				match = true;
			}
			else{
				System.out.println("Not match ...");
			}
		}
		
		return (match == true ? 0 : CGGPKICryptJNI.CG_RTN_BAD_INITCODE);
	}

	@Override
	public
	void destroy(){
		super.destroy();
	}

	/**
	 * init()
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 初始化 Applet。
	 * <p />
	 * 註：請呼叫本 Applet 進行其他所有操作前，務必先呼叫 init。
	 */
	@Override
	public void init()
	{		
		super.init();
		// Order matters: installDLL sets pkcs11_path before SetPKCS11Path reads it, and installJNI
		// loads the library before the wrapper object is created and used.
		installDLL();
		installJNI();

		jni = new CGGPKICryptJNI();
		jni.SetPKCS11Path(pkcs11_path);
		passDlg = new CGDynamicPasswordUI(true,false);
		cgreaderui = new CGReaderListUI();
		validatecodetest = new ValidateCodeTest();
		detect = new DetectCardAndToken();
	}

	/**
	 * start()
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 啟動 Applet。<p />
	 */
	@Override
	public 
	void start(){
		super.start();
	}

	/**
	 * stop()
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 停止 Applet 的執行。<p />
	 */
	@Override
	public 
	void stop(){
		super.stop();
	}

	/**
	 * get_lastError()
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 取得呼叫 Applet 方法時所產生的錯誤識別碼。<p />
	 */
	public int get_lastError(){return jni.get_lastError();}

	/**
	 * GetVersion(int flag)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 查詢 Applet 版本。
	 */
	public String GetVersion(int flag){return APPLET_VERSION;}

	/**
	 * SetCodePage(int codepage)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 設定網頁編碼。<p />
	 */
	public void SetCodePage(int codepage){
		// Only 65001 selects UTF-8; every other value resets the code page to MS950.
		switch(codepage){
		case 65001:
			CodePage = "UTF-8";
			break;
		default:
			CodePage = "MS950";
			break;
		}
	}

	/**
	 * Passes the same language string to all four helper objects created in init, so init must run
	 * first; it always returns 0.
	 */
	public int SetLanguage(String lang){
		//設定顯示語言
		validatecodetest.setLanguage(lang);
		detect.setLanguage(lang);
		passDlg.setLanguage(lang);
		cgreaderui.setLanguage(lang);
		Language = lang;
		return 0;
	}

	//String 2 byte
	private byte[] String2Bytes(String s,String code){
		byte[] b;
		// An unknown charset name falls back to the platform default charset instead of failing; a
		// null name is not caught here.
		try{
			b = s.getBytes(code);
		}catch(UnsupportedEncodingException uee){
			b = s.getBytes();
		}
		return b;
	}

	/**
	 * GPKI_Base64Encode(String src, String Charset)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 將符合所設定之 Code Page 的字串，進行 Base64 編碼轉換之動作。<p />
	 */
	public String GPKI_Base64Encode(String src,String Charset){
		// Charset goes through String2Bytes, so an unknown name silently encodes with the platform
		// default.
		return jni.GPKI_Base64Encode(String2Bytes(src,Charset));
	}

	/**
	 * GPKI_Base64Decode(String src,String Charset)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 將 Base64 格式的字串，進行解碼動作以方便閱讀。<p />
	 */
	public String GPKI_Base64Decode(String src,String Charset){
		byte[] data = jni.GPKI_Base64Decode(src);
		String result = null;
		try{
			result = new String(data,Charset);
		}catch(UnsupportedEncodingException uee){}
		return result;
	}

	// 暫存資料夾（installDLL 放置模組之處）內的檔案路徑，不在其內時為 null
	private String tempFile(String name){
		// normalize removes "." and ".." before startsWith, which compares whole path components.
		// With tmpdir /tmp, "a/../b.dat" gives /tmp/b.dat, while "../etc/x" gives /etc/x and an
		// absolute path outside /tmp both yield null.
		Path dir = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
		Path file = dir.resolve(name).normalize();
		return file.startsWith(dir) ? file.toString() : null;
	}

	// 設定讀卡機模組，限於暫存資料夾內
	public int GPKI_SetPKCS11Driver(String PKCS11File){
		String path = tempFile(PKCS11File);
		if(path == null){
			// 5001 is both stored in the wrapper and returned, so get_lastError agrees with the
			// return value.
			jni.SetErrorCode(5001);
			return 5001;
		}
		return jni.SetPKCS11Path(path);
	}

	/**
	 * GPKI_SignData(String szPIN,String szText,String Charset,int Flag)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 對 <code>szText</code> 進行 P7 簽章運算之動作。<p />
	 */
	public String GPKI_SignData(String szPIN,String szText,String Charset,int Flag){

		String szTemp = null;

		// A null or empty PIN opens the password dialog. Its error code becomes the last error,
		// and a non-zero code returns null without signing. A supplied PIN skips the dialog and
		// leaves error reporting to the native call.
		if((szPIN == null) || (szPIN.length() == 0)){
			int ecode = 5001;
			szTemp = passDlg.runPassDlg();

			ecode = passDlg.GetErrorCode();
			jni.SetErrorCode(ecode);

			if(ecode == 0){
				return jni.GPKI_SignData(szTemp,String2Bytes(szText,Charset),Flag,0);
			}else{
				return null;
			}
		}else{
			return jni.GPKI_SignData(szPIN,String2Bytes(szText,Charset),Flag,0);
		}
	}

	/**
	 * GPKI_RSAEncryptByCert(String szCert,String Data,long size)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 以公開金鑰對資料進行加密。<p />
	 */
	public String GPKI_RSAEncryptByCert(String szCert,String Data,long size){
		// The text is encoded with the page code page, not with a caller-given charset.
		return jni.GPKI_RSAEncryptByCert(szCert,String2Bytes(Data,CodePage),size);
	}

	public String GPKI_RSADecrypt(String szPIN,String info_name,long size){
		byte[] data = jni.GPKI_RSADecrypt(szPIN,info_name,size);
		String result = null;
		// A null result from native code stays null; otherwise the bytes are decoded with the page
		// code page.
		if(data != null)result = new String(data, Charset.forName(CodePage));
		return result;
	}

	/**
	 * GPKI_SignDataInit(String szPIN,long version)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 進行資料簽章初始化的動作。<p />
	 */
	public int GPKI_SignDataInit(String szPIN,long version){
		String szTemp = null;
		// The initial 5001 is overwritten on every path. The method returns the dialog's code when
		// it is non-zero, otherwise the code from SignInit.
		int ecode = 5001;
		if((szPIN == null)||(szPIN.length() == 0)){
			szTemp = passDlg.runPassDlg();

			ecode = passDlg.GetErrorCode();
			jni.SetErrorCode(ecode);

			if(ecode == 0){
				ecode = jni.GPKI_SignInit(szTemp,version);
			}
		}else{
			ecode = jni.GPKI_SignInit(szPIN,version);
		}
		return ecode;
	}

	/**
	 * GPKI_SignInitLogin(String szPIN,long version)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 對 Token 進行登入動作。<p />
	 */
	public int GPKI_SignInitLogin(String szPIN,long version){
		return jni.GPKI_SignInitLogin(szPIN,version);
	}

	/**
	 * GPKI_SignDataFinal()
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 進行資料簽章結束的動作。<p />
	 */
	public int GPKI_SignDataFinal(long version){
		return jni.GPKI_SignFinal(version);
	}

	/**
	 * GPKI_EnumCerts(int VersionNo)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 用來列舉出當前所插入的硬體智慧卡裝置上的憑證檔之名稱。<p />
	 */
	public String[] GPKI_EnumCerts(int VersionNo){ return jni.GPKI_EnumCerts(VersionNo);}

	public String GPKI_EnumCertsToString(int VersionNo) { return jni.GPKI_EnumCertsToString(VersionNo);}

	public int GPKI_GetSlotCount(){ return jni.GPKI_GetSlotCount(); }

	public int GPKI_VerifyPIN(String szPin,int ErrorCount){ return jni.GPKI_VerifyPIN(szPin,ErrorCount); }

	public int GPKI_GetErrorPINCount(){ return jni.GPKI_GetErrorPINCount(); }
	/**
	 * GPKI_ChangePIN(String OldPin,String NewPin,int grd)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 透過對裝置進行寫入來完成改變 PIN CODE 的動作,grd 為讀卡機欄位通常為0。<p />
	 */
	public int GPKI_ChangePIN(String OldPin,String NewPin,int grd){
		String ReturnStr[];

		int ecode = 5001;

		// If either PIN is missing, the change dialog supplies both: element 0 is passed as the
		// old PIN and element 1 as the new one.
		if( OldPin == null || OldPin.length() == 0 || NewPin == null || NewPin.length() == 0 ){
			ReturnStr = passDlg.runCHPassDlg();

			ecode = passDlg.GetErrorCode();
			jni.SetErrorCode(ecode);

			if(ecode == 0 && ReturnStr != null)
				ecode = jni.GPKI_ChangePIN(ReturnStr[0],ReturnStr[1],grd);
			else
				return ecode;
		}else{
			ecode = jni.GPKI_ChangePIN(OldPin,NewPin,grd);
		}
		return ecode;
	}

	/**
	 * GPKI_SetReaderSlot(int SlotNo,int method)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 設定指定的 Slot 所對應的讀卡機裝置名稱,method為設定的方式，若參數值為0時則表示使用指定的 Slot 編號設定欲使用的 Slot 裝置，若參數值為1時則表示使用 Slot 的名稱來作裝置的設定。<p />
	 */
	public int GPKI_SetReaderSlot(int SlotNo,int Method){ return jni.GPKI_SetReaderSlot(SlotNo,Method); }

	/**
	 * GPKI_GetSerialNumber()
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 取得目前所選定的 Slot 之序號。<p />
	 */
	public String GPKI_GetSerialNumber(){ return jni.GPKI_GetSerialNumber(); }

	/**
	 * GPKI_GetCertType(String Field,int Slot)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 取得憑證類型。<p />
	 */
	public int GPKI_GetCertType(String Field,int Slot){ return jni.GPKI_GetCertType(Field,Slot); }

	/**
	 * GPKI_GetTailOfCitizenID(String Field,int Slot)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 取得統一編號。<p />
	 */
	public String GPKI_GetTailOfCitizenID(String Field,int Slot){ return jni.GPKI_GetTailOfCitizenID(Field,Slot); }

	/**
	 * GPKI_GetCardHolderRank(String Field,int Slot)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 取得使用者的資訊。<p />
	 */
	public String GPKI_GetCardHolderRank(String Field,int Slot){ return jni.GPKI_GetCardHolderRank(Field,Slot); }

	/**
	 * GPKI_CertGetSubjectDirectoryAttrs(String Field,String para,int Slot)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 取得使用者自訂資料 para 為使用者所輸入之參數。<p />
	 */
	public String GPKI_CertGetSubjectDirectoryAttrs(String Field,String para,int Slot){ return jni.GPKI_CertGetSubjectDirectoryAttrs(Field,para,Slot); }

	/**
	 * GPKI_Decrypt(String szCipKey,int Capi,int Slot)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 以對話框取得 PIN 後，對 szCipKey 進行解密。<p />
	 */
	public String GPKI_Decrypt(String szCipKey, int Capi, int Slot) {
		String szTemp = null;

		int ecode = 5001;

		// Unlike the sign methods, this always prompts for the key. Any exception, including new
		// String failing on a null native result, is printed and leaves the result null.
		String key = passDlg.runPassDlg();

		ecode = passDlg.GetErrorCode();
		jni.SetErrorCode(ecode);

		if(ecode == 0)
			try{
				szTemp = new String(jni.GPKI_DecryptEx(key, szCipKey, Capi, Slot), Charset.forName(CodePage));
			}catch(Exception e){
				e.printStackTrace();
			}
		else
			return null;

		return szTemp;
	}

	// 解密結果只寫入暫存資料夾內
	public int GPKI_Decrypt2File(String szCipKey, String desFileName, int Capi, int Slot) {
		// The path is checked before the dialog, so a name outside the temp directory fails with
		// 5001 without prompting.
		String desFile = tempFile(desFileName);
		if(desFile == null){
			jni.SetErrorCode(5001);
			return 5001;
		}

		int ecode = 5001;

		String key = passDlg.runPassDlg();

		ecode = passDlg.GetErrorCode();
		jni.SetErrorCode(ecode);

		if(ecode == 0)
			ecode = jni.GPKI_Decrypt2File(key, szCipKey, desFile, Capi, Slot);

        return ecode;
	}


	/**
	 * GPKI_DecryptEx(String key,String szCipKey,int Capi,int Slot)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 以 key 對 szCipKey 進行解密。<p />
	 */
	public String GPKI_DecryptEx(String key,String szCipKey,int Capi,int Slot){
		byte[] data = jni.GPKI_DecryptEx(key,szCipKey,Capi,Slot);
		// A null native result gives null instead of failing inside new String.
		return data == null ? null : new String(data, Charset.forName(CodePage));
	}

	/**
	 * GPKI_EncryptByCert(String PublicKey,String InData,int size)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 以 PublicKey 對 InData 進行加密,size 為加密時所使用的強度。<p />
	 */
	public String GPKI_EncryptByCert(String PublicKey,String InData,int size){ return jni.GPKI_EncryptByCert(PublicKey,String2Bytes(InData,CodePage),size); }

	public String GPKI_PureSign(String szPIN,String szText,String Charset, int Format, int Slot){
		int ecode = 5001;

		String szTemp = null;

		// Follows the same dialog pattern as GPKI_SignData; Format and Slot are passed through
		// unchanged.
		if( szPIN == null || szPIN.length() == 0 ){
			szTemp = passDlg.runPassDlg();

			ecode = passDlg.GetErrorCode();
			jni.SetErrorCode(ecode);

			if(ecode == 0){
				return jni.GPKI_PureSign(szTemp,String2Bytes(szText,Charset),Format, Slot);
			}else{
				return null;
			}
		}else{
			return jni.GPKI_PureSign(szPIN,String2Bytes(szText,Charset),Format, Slot);
		}
	}

	public String GPKI_GetCertTypeOID(String szField, int flags){ return jni.GPKI_GetCertTypeOID(szField,flags); }

	public String GPKI_GetEntityOID(String szField, int flags){ return jni.GPKI_GetEntityOID(szField,flags); }

	public String GPKI_GetOrganizationID(String szField, int flags){ return jni.GPKI_GetOrganizationID(szField,flags); }

	public String GPKI_SignDataUpdate(String data,String Charset, int version){
		// Text is encoded with the caller's charset and handed to the native update along with
		// version and a fixed 0.
		return jni.GPKI_SignDataUpdate(String2Bytes(data,Charset), version, 0);
	}

	public String GPKI_GetCachedCert(){
		return jni.GPKI_GetCachedCert();
	}

	public String CAPICertGetPublicKey(String Field, int flags){ return jni.CertGetPublicKey(Field,flags); }

	public String CAPICertGetIssuer(String Field, int flags){ return jni.CertGetIssuer(Field, flags); }

	public String CAPICertGetNotAfter(String Field, int flags){ return jni.CertGetNotAfter(Field, flags); }

	public String CAPICertGetNotBefore(String Field, int flags){ return jni.CertGetNotBefore(Field, flags); }

	public String CAPICertGetSubject(String Field, int flags){ return jni.CertGetSubject(Field, flags); }

	public String CAPICertGetVersion(String Field, int flags){ return jni.CertGetVersion(Field, flags); }

	public String CAPICertGetSerialNumber(String Field, int flags){ return jni.CertGetSerialNumber(Field, flags); }

	public String CryptCertGetSignatureAlgorithm(String Field, int flags){ return jni.CryptCertGetSignatureAlgorithm(Field, flags); }

	public String CryptSignatureGetAlgorithm(String in_sign, int isBase64, int charset_code){ return jni.CryptSignatureGetAlgorithm(in_sign, isBase64, charset_code); }

	public String CryptCertGetExtension(String Field, int flags){ return jni.CryptCertGetExtension(Field, flags); }

	/**
	 * GPKI_DetectCard(int oid)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 偵測憑證IC卡是否插入。<p />
	 */
	public int GPKI_DetectCard(int oid) {
		return jni.GPKI_DetectCard(oid);
	}

	/**
	 * GPKI_ReadFile(String path, int flags)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 讀取憑證 IC 卡內的檔案。<p />
	 */
	public String GPKI_ReadFile(String path,int flags){
		return jni.GPKI_ReadFile(path, flags);
	}

	public 
	int  DetectReplug(String reader,String Msg, int type, int timeout) {
		// Every return path below overwrites this 5001, so it remains the last error only if a
		// later call throws.
		jni.SetErrorCode(5001);
		int rv;
		String pid = "09E20F54-F9B6-41A2-9538-1E95EFE833BE";
		String theme = "BOKWebATMATL";
		// The CheckFlag result is only printed and does not change what the method returns.
		int result = jni.CGCrypto_CheckFlag(pid, theme, reader, Msg);
		System.out.println("DetectReplug CheckFlag done:"+ result );		
		// type is a bit set. 0x8000 first runs the validation check and returns its code at once
		// if non-zero. 0x10000 selects detect mode 1, otherwise 0x20000 selects mode 2, and
		// 0x10000 wins when both are set; with neither set the result is 5005. Example: 0x28000
		// runs the check, then mode 2.
		if ((type & 0x00008000) > 0) {
			rv = validatecodetest.run();
			if (rv != 0)
			{
				jni.SetErrorCode(rv);
				return rv;
			}
		}
		System.out.println("Reader: " + reader);
		if ((type & 0x00010000) > 0) {
			rv = detect.run_detect(reader, "", 1, timeout);
		}
		else if ((type & 0x00020000) > 0) {
			rv = detect.run_detect(reader, "", 2, timeout);
		}
		else
			rv = 5005;
		jni.SetErrorCode(rv);
		return rv;
	}

	/**
	   * GetReaderList()
	   * <p />
	   * <P><B>Purpose:</B></p>
	   * 查詢程式所偵數的讀卡機裝置。<p />
            */
	  public String[] GetReaderList() {
		    // doPrivileged makes the native call run with this applet's own permissions, so less
		    // privileged callers further up the stack, such as page script, do not limit it.
		    String[] list = AccessController.doPrivileged(new PrivilegedAction<String[]>() {
		      @Override
		      public String[] run()
		      {
		        return jni.GetReaderList();
		      }
		    });
	 
	    // Arrays.toString prints "null" when the native call returns no array.
	    System.out.println(Arrays.toString(list));
	    return list;
	  }

	/**
	 * <P><B>Purpose:</B></p>
	 * 取得認證伺服器之宣告。<p />
	 */
	public String GetServerAuth(){ return jni.GetServerAuth(); }

	/**
	 * VerifyServerResponse(String ServerSign)
	 * <p />
	 * <P><B>Purpose:</B></p>
	 * 對認證伺服器之回傳值進行轉換。<p />
	 */
	public int VerifyServerResponse(String ServerSign){ return jni.VerifyServerResponse(ServerSign); }

}
