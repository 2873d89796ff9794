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
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.AccessControlException;
import java.util.regex.Pattern;

/**
 * applet for cross-platform CGTek Crypt API.
 */
public class CGGPKICryptLet extends Applet {

	private static final long serialVersionUID = -7126494454874595725L;

	public static final String APPLET_VERSION = "1, 1, 17, 815";

	private String CodePage = "MS950";

	private CGDynamicPasswordUI passDlg;
	private CGReaderListUI cgreaderui;
	private ValidateCodeTest validatecodetest;
	private DetectCardAndToken detect;

	private String Language = "english";

	private void installDLL() {
		String filelist[] = new String[] { "libHicos_p11v1" };
		String tmpdir = System.getProperty("java.io.tmpdir");
		String ext = "dylib";

		System.out.println("######################################");
		System.out.println("PKCS#11 create in : " + tmpdir);
		System.out.println("######################################");

		for (int i = 0; i < filelist.length; i++) {
			try {
				URL url = getClass().getResource("/" + filelist[i] + "." + ext);

				if (url != null) {
					InputStream in = url.openStream();
					File tfile = new File(tmpdir + "/" + filelist[i] + "." + ext);
					FileOutputStream output = new FileOutputStream(tfile);
					byte buffer[] = new byte[8192];
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						output.write(buffer, 0, n);
					}
					output.close();
					in.close();
					pkcs11_path = tfile.getPath();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static final String FileName = "libCGGPKICryptJNI";
	private File temporaryDll;

	private void installJNI() {
		// Extract and load the native library
		try {
			InputStream in = getClass().getResource("/"+FileName+".jnilib").openStream();
			String tmpdir = System.getProperty("java.io.tmpdir");

			// delete unused file
			File dirfile = new File(tmpdir);

			for (String filename : dirfile.list()) {
				if (filename.startsWith(FileName)) {
					new File(tmpdir + "/" + filename).delete();
				}
			}

			temporaryDll = File.createTempFile(FileName, ".jnilib");
			FileOutputStream output = new FileOutputStream(temporaryDll);
			byte buffer[] = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				output.write(buffer, 0, n);
			}
			output.close();
			in.close();

			temporaryDll.deleteOnExit();
			System.load(temporaryDll.getPath());
		} catch (AccessControlException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * JNI instance.
	 * 
	 */
	private CGGPKICryptJNI jni;

	private String pkcs11_path;

	/**
	 * Checks the page host against the allowed host list and enables the JNI
	 * when it matches.
	 * 
	 * @param WebURL page URL, used when the code base host is unavailable
	 * @return 0 on match, -1 if no match, -2 if no host could be obtained
	 */
	public int VerifyURL(String WebURL, int Size) {
		String hostname = null;
		String URLHost = null;
		boolean isMatches = false;

		// get code base host name
		try {
			hostname = getCodeBase().getHost();
		} catch (Exception e) {
			hostname = null;
		}

		// fall back to the host of the given URL
		try {
			if( hostname == null || hostname.length() == 0 )
			{
				hostname = new URI(WebURL).getHost();
			}
		} catch (Exception e) {
			hostname = null;
		}

		System.out.println("###### " + hostname + " #####");

		// check host available
		if (hostname == null || hostname.length() == 0) {
			System.out.println("Can't get URL ...");
			return -2;
		}

		// check exact host
		{
			String allowed_host = "richart.tw";

			for (String host : allowed_host.split(";")) {
				if (hostname.equalsIgnoreCase(host)) {
					System.out.println("Matches!!");
					isMatches = true;
					jni.EnableJNI(CGGPKICryptJNI.CG_FLAG_VERIFY_DISABLED);
				} else {
					System.out.println("Not match ...");
				}
			}
		}

		// check wildcard hosts in list
		{
			String allowed_host = "*.taishinbank.com.tw;*.richart.tw";

			for (String host : allowed_host.split(";")) {
				int index = host.indexOf("*");

				String host1 = host.substring(0, index);
				String host2 = host.substring(index + 1);
				String regex = Pattern.quote(host1) + "[0-9a-zA-Z]+" + Pattern.quote(host2);

				if (hostname.matches(regex)) {
					System.out.println("Matches!!");
					isMatches = true;
					jni.EnableJNI(CGGPKICryptJNI.CG_FLAG_VERIFY_DISABLED);
				} else {
					System.out.println("Not match ...");
				}
			}
		}

		if (isMatches == true) {
			return 0;
		} else {
			return -1;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.applet.Applet#destroy()
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.applet.Applet#init()
	 */
	@Override
	public void init() {
		super.init();		
		
		this.installDLL();
		this.installJNI();
		
		jni = new CGGPKICryptJNI(); 
		jni.SetPKCS11Path( pkcs11_path );

		passDlg = new CGDynamicPasswordUI(true, false);
		cgreaderui = new CGReaderListUI();
		validatecodetest = new ValidateCodeTest();
		detect = new DetectCardAndToken();		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.applet.Applet#start()
	 */
	@Override
	public void start() {
		super.start();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.applet.Applet#stop()
	 */
	@Override
	public void stop() {
		super.stop();
	}

	/**
	 * Translate string to byte array 
	 * @param input String
	 * @param charset code table string
	 * @return encoded byte array
	 */
	private byte[] String2Bytes(String input, String charset) {

		byte[] output;
		try {
			output = input.getBytes(charset);
		} catch (java.io.UnsupportedEncodingException e) {
			output = input.getBytes();
		}

		return output;
	}

	// ///////////////////////////// Interface for Js
	// /////////////////////////////////

	/**
	 * Getting latest error code.
	 * 
	 * @return error code
	 */
	public int get_lastError() {

		return jni.get_lastError();
	}

	/**
	 * Getting the applet version.
	 * 
	 * @return version number
	 */
	public String GetVersion(int apiType) {

		return APPLET_VERSION;
	}

	/**
	 * Setting the encoding code page.
	 * 
	 * @param codepage
	 */
	public void SetCodePage(int codepage) {
		switch (codepage) {
		case 65001:
			CodePage = "UTF-8";
			break;
		default:
			CodePage = "MS950";
			break;
		}
	}

	/**
	 * Setting the showing text language, Set before use
	 * 
	 * @param language
	 */
	public int SetLanguage(String language) {

		validatecodetest.setLanguage(language);
		detect.setLanguage(language);
		passDlg.setLanguage(language);
		cgreaderui.setLanguage(language);

		Language = language;

		return 0;
	}

	/**
	 * Warpper of CGTekCrypt's Base64. Converts the input String into the output
	 * of the Base64 String.
	 * 
	 * @param InString
	 * @param charsetName
	 * @return encoded string
	 */
	public String GPKI_Base64Encode(String InString, String charsetName) {
		byte[] bytes = String2Bytes(InString, charsetName);
		return jni.GPKI_Base64Encode(bytes);
	}

	/**
	 * Warpper of CGTekCrypt's Base64. Converts the input Base64 String into the
	 * output of the Prettext String.
	 * 
	 * @param InBase64String
	 * @param charsetName
	 * @return decoded string
	 */
	public String GPKI_Base64Decode(String InBase64String, String charsetName) {
		byte[] bytes = jni.GPKI_Base64Decode(InBase64String);

		String out = null;
		try {
			out = new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
		}
		return out;
	}

	/**
	 * The path of a file inside the temporary folder, where installDLL puts the drivers; null when
	 * the name leads outside it.
	 */
	private String tempFile(String name) {
		Path dir = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();
		Path file = dir.resolve(name).normalize();
		return file.startsWith(dir) ? file.toString() : null;
	}

	/**
	 * 設定 PKCS#11 driver 的路徑，限於暫存資料夾內
	 * 
	 * @param path
	 */
	public int GPKI_SetPKCS11Driver(String path) {
		String file = tempFile(path);
		if (file == null) {
			jni.SetErrorCode(5001);
			return 5001;
		}
		return jni.SetPKCS11Path(file);
	}

	/**
	 * Signs the data.
	 * 
	 * @param Pin Card Password. Set the empty String("") or Null, then
	 *            immediate popping a window to obtain the password.
	 * @param InString the input of the signature data
	 * @param charsetName The input Data encoding table, the table as shown in
	 *            "javadoc EncodingTable#Appendix A: Standard Character Sets"
	 * @param Base64Type Whether the singing data will convert to the Base64
	 *            result or not.
	 *            <ul>
	 *            <li>0: Does't convert result to Base64
	 *            <li>1: Convert result to Base64
	 *            </ul>
	 * @param IsHashFile Indicate the signing data type is whether the File or
	 *            not.
	 * @return SignDtata String
	 */
	public String GPKI_SignData(String Pin, String InString, String charsetName,
			int Base64Type, int IsHashFile) {

		if (Pin == null || Pin.length() == 0) {
			Pin = passDlg.runPassDlg();
			int err = passDlg.GetErrorCode();
			jni.SetErrorCode(err);

			if (err != 0)
				return null;
		}

		return jni.GPKI_SignData(Pin,
				String2Bytes(InString, charsetName), Base64Type, IsHashFile);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_RSAEncryptByCert. Encrypts data with the
	 * public key of the certificate.
	 * 
	 * @param CertDir Find a path on your PC's digital certificate.
	 * @param OriginText Need encrypted data
	 * @param Format Format
	 *            <ul>
	 *            <li>RSA_NO_PADDING 0x1
	 *            <li>RSA_PKCS1_PADDING 0x2
	 *            <li>RSA_PKCS1_OAEP_PADDING 0x4
	 *            </ul>
	 * @return Encrypted Data
	 */
	public String GPKI_RSAEncryptByCert(String CertDir, String OriginText, long Format) {
		return jni.GPKI_RSAEncryptByCert(CertDir, String2Bytes(
				OriginText, CodePage), Format);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_RSADecrypt. via PIN number in the input to
	 * compute method in the use of RSA private key decrypted data.
	 * 
	 * @param PIN card Password Number.
	 * @param EncryptText Need decrypted data.
	 * @param Format Format
	 *            <ul>
	 *            <li><b>RSA_PKCS1_PADDING</b>——算法：PKCS#1.5
	 *            <li><b>RSA_PKCS1_OAEP_PADDING</b>——算法：OAEP
	 *            </ul>
	 * @return Decrypted data
	 */
	public String GPKI_RSADecrypt(String PIN, String EncryptText, long Format) {
		byte[] bytes = jni.GPKI_RSADecrypt(PIN, EncryptText, Format);

		String out = null;
		if (bytes != null) {
			out = new String(bytes, Charset.forName(CodePage));
		}

		return out;
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_SignInit.
	 * 
	 * @param Pin Card Password Number. Set the empty String("") or Null, then
	 *            immediate popping a window to obtain the password.
	 * @param Flags Select Common Name by parameter, automatic select file.
	 *            <ul>
	 *            <li>0x1000: Chunghwa Post Co., Certificate issuer CN=XXXXcert
	 *            <li>0x2000: Chunghwa Post Co., Certificate issuer CN=XXXV6cert
	 *            <li>0x4000: Chunghwa Post Co., Certificate issuer
	 *            cn=HiTRUST.Gov
	 *            </ul>
	 * @return Error code, 0 to success, #0: otherwise
	 */
	public int GPKI_SignInit(String Pin, long Flags) {

		if (Pin == null || Pin.length() == 0) {

			Pin = passDlg.runPassDlg();
			int err = passDlg.GetErrorCode();
			jni.SetErrorCode(err);

			if (err != 0)
				return err;
		}

		return jni.GPKI_SignInit(Pin, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_SignInitLogin.
	 * @param Pin
	 * @param Flags
	 * @return error code
	 */
	public int GPKI_SignInitLogin(String Pin, long Flags) {
		return jni.GPKI_SignInitLogin(Pin, Flags);
	}

	/**
	 * Call GPKI_SignFinal when pause the signing procedure.
	 * 
	 * @param Flags Reserved character.
	 * @return Error code,  0 to success, #0: otherwise
	 */
	public int GPKI_SignFinal(long Flags) {
		return jni.GPKI_SignFinal(Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_EnumCerts.
	 * 
	 * @param Flags Read the certificate to sign.
	 *            <ul>
	 *            <li>GPKI_FLAGS_00 = 0x01; => Return Certificate all message.
	 *            <li>GPKI_FLAGS_04 = 0x04; => Return Certificate SN Code.
	 *            <li>GPKI_FLAGS_09 = 0x0009; => Process EGBC Format, to return
	 *            a string using delimiter(|).
	 *            </ul>
	 * @return certificate list
	 */
	public String[] GPKI_EnumCerts(int Flags) {

		return jni.GPKI_EnumCerts(Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_EnumCertsToString.
	 * 
	 * @param Flags Read the certificate to sign.
	 *            <ul>
	 *            <li>GPKI_FLAGS_00 = 0x01; => Return Certificate all message.
	 *            <li>GPKI_FLAGS_04 = 0x04; => Return Certificate SN Code.
	 *            </ul>
	 * @return type String
	 */
	public String GPKI_EnumCertsToString(int Flags) {

		return jni.GPKI_EnumCertsToString(Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetSlotCount. by carder reader Status to return Slot total.
	 * 
	 * @return Slot Total
	 */
	public int GPKI_GetSlotCount() {

		return jni.GPKI_GetSlotCount();
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_VerifyPIN. by Password to proceed login.
	 * 
	 * @param Pin Password number.
	 * @param Flags Reserved character.
	 * @return Error code, 0 to success, #0: otherwise
	 */
	public int GPKI_VerifyPIN(String Pin, int Flags) {

		return jni.GPKI_VerifyPIN(Pin, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetErrorPINCount. by get GPKI_GetErrorPINCount.
	 * 
	 * @return Error Password count.
	 */
	public int GPKI_GetErrorPINCount() {

		return jni.GPKI_GetErrorPINCount();
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_ChangePIN. by change the card password.
	 * 
	 * @param OldPin Old Password
	 * @param NewPin New Password
	 * @param Flags Reserved character.
	 * @return error Code
	 */
	public int GPKI_ChangePIN(String OldPin, String NewPin, int Flags) {

		if (OldPin == null || OldPin.length() == 0 || NewPin == null
				|| NewPin.length() == 0) {

			// show popup
			String[] result = passDlg.runCHPassDlg();
			int err = passDlg.GetErrorCode();

			jni.SetErrorCode(err);

			if (err != 0 || result == null)
				return err;

			OldPin = result[0];
			NewPin = result[1];
		}

		return jni.GPKI_ChangePIN(OldPin, NewPin, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_SetReaderSlot. by choice and open 1 next to Slot.
	 * 
	 * @param readerIndex The index of reader list
	 * @param slotIndex combination slot number
	 * @return Error code
	 */
	public int GPKI_SetReaderSlot(int readerIndex, int slotIndex) {
		return jni.GPKI_SetReaderSlot(readerIndex, slotIndex);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetSerialNumber. by get SN code.
	 * 
	 * @return SN String
	 */
	public String GPKI_GetSerialNumber() {
		return jni.GPKI_GetSerialNumber();
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetCertType. by get Cert type.
	 * 
	 * @param InByte Input Byte array
	 * @param Flags If 1, the signing information in the cert, otherwise the
	 *            signed cert.
	 * @return Cert type
	 */
	public int GPKI_GetCertType(String InByte, int Flags) {
		return jni.GPKI_GetCertType(InByte, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetTailOfCitizenID. by get the last code of ID
	 * Card.
	 * 
	 * @param CArray Input Byte array
	 * @param Flags Return certificate to sign the results.
	 * @return String ID tail code
	 */
	public String GPKI_GetTailOfCitizenID(String CArray, int Flags) {
		return jni.GPKI_GetTailOfCitizenID(CArray, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetCardHolderRank. by get user grade.
	 * 
	 * @param InByte Input byte array
	 * @param Flags Return certificate to sign the results.
	 * @return Holder Rank
	 */
	public String GPKI_GetCardHolderRank(String InByte, int Flags) {
		return jni.GPKI_GetCardHolderRank(InByte, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_CertGetSubjectDirectoryAttrs. by get
	 * SubjectDirectoryAttrs.
	 * 
	 * @param InByte Content of Cert
	 * @param Name Used to store the returned SubjectDirectoryAttrs Object her
	 *            name
	 * @param Index Index of Cert
	 * @return SubjectDirectoryAttrs Object
	 */
	public String GPKI_CertGetSubjectDirectoryAttrs(String InByte, String Name,
			int Index) {
		return jni.GPKI_CertGetSubjectDirectoryAttrs(InByte, Name, Index);
	}

	/**
	 * Asks for the password in a dialog, then decrypts through
	 * CGTekCrypt's GPKI_DecryptEx.
	 * 
	 * @param InByte Input Byte array
	 * @param Flags Decryption Mode
	 * 
	 * <ul>
	 * <li><b>DECRYPT_MODE_JOINT = 0</b><br>
	 * &nbsp&nbsp–&nbsp&nbsp Password and ciphertext into one file.
	 * <li><b>DECRYPT_MODE_STATIC = 1</b><br>
	 * &nbsp&nbsp–&nbsp&nbsp Use static Password.
	 * <li><b>DECRYPT_MODE_DYNAMIC = 2</b><br>
	 * &nbsp&nbsp–&nbsp&nbsp Use dynamic Password
	 * 0&#124;DECRYPT_MODE_JONIT
	 * <li><b>DECRYPT_MODE_AUTOSELECT = 3</b>
	 * <li><b>DECRYPT_MODE_ONLYONE = 4</b><br>
	 * &nbsp&nbsp–&nbsp&nbsp Read key was into a file, or was in a fixed
	 * position of ciphertext when used to be the next to it.
	 * <li>1&#124;DECRYPT_MODE_STATIC
	 * <li>2&#124;DECRYPT_MODE_DYNAMIC
	 * <li>0&#124;DECRYPT_MODE_ONLYONE
	 * <li>1&#124;DECRYPT_MODE_ONLYONE Support card not required. (Use static
	 * password)
	 * <li>2&#124;DECRYPT_MODE_ONLYONE Support card not required. (Use dynamic
	 * password)
	 * <li>1&#124;DECRYPT_MODE_ONLYONE&#124;DECRYPT_MODE_STATIC
	 * <li>2&#124;DECRYPT_MODE_ONLYONE&#124;DECRYPT_MODE_DYNAMIC
	 * <li>0x00000010 // Get MAC information. (Only support DECRYPT_MODE_STATIC
	 * )
	 * </ul>
	 * @param Mode
	 * @return decrypted data
	 */
	public String GPKI_Decrypt(String InByte, int Flags, int Mode) {

		String szPin = passDlg.runPassDlg();
		int err = passDlg.GetErrorCode();
		jni.SetErrorCode(err);

		if (err != 0)
			return null; // get password fail

		String result = null;
		try {
			result = new String(jni.GPKI_DecryptEx(szPin, InByte, Flags, Mode), Charset.forName(CodePage));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Asks for the password in a dialog, then decrypts to a file through
	 * CGTekCrypt's GPKI_Decrypt2File. The file is kept inside the temporary folder.
	 */
	public int GPKI_Decrypt2File(String InByte, String OutFile, int Flags, int Mode) {
		String file = tempFile(OutFile);
		if (file == null) {
			jni.SetErrorCode(5001);
			return 5001;
		}

		String szPin = passDlg.runPassDlg();
		
		int err = passDlg.GetErrorCode();
		jni.SetErrorCode(err);

		if (err != 0)
			return err; // get password fail		

		return jni.GPKI_Decrypt2File(szPin, InByte, file, Flags, Mode );
	}
	
	/**
	 * Warpper of CGTekCrypt's GPKI_DecryptEx.
	 * 
	 * @param Pin Password number.
	 * @param InByte Input Byte array
	 * @param Flags Decryption Mode
	 * 
	 * <ul>
	 * <li><b>DECRYPT_MODE_JOINT = 0</b><br>
	 * &nbsp&nbsp–&nbsp&nbsp Password and ciphertext into one file.
	 * <li><b>DECRYPT_MODE_STATIC = 1</b><br>
	 * &nbsp&nbsp–&nbsp&nbsp Use static Password.
	 * <li><b>DECRYPT_MODE_DYNAMIC = 2</b><br>
	 * &nbsp&nbsp–&nbsp&nbsp Use dynamic Password
	 * 0&#124;DECRYPT_MODE_JONIT
	 * <li><b>DECRYPT_MODE_AUTOSELECT = 3</b>
	 * <li><b>DECRYPT_MODE_ONLYONE = 4</b><br>
	 * &nbsp&nbsp–&nbsp&nbsp Read key was into a file, or was in a fixed
	 * position of ciphertext when used to be the next to it.
	 * <li>1&#124;DECRYPT_MODE_STATIC
	 * <li>2&#124;DECRYPT_MODE_DYNAMIC
	 * <li>0&#124;DECRYPT_MODE_ONLYONE
	 * <li>1&#124;DECRYPT_MODE_ONLYONE Support card not required. (Use static
	 * password)
	 * <li>2&#124;DECRYPT_MODE_ONLYONE Support card not required. (Use dynamic
	 * password)
	 * <li>1&#124;DECRYPT_MODE_ONLYONE&#124;DECRYPT_MODE_STATIC
	 * <li>2&#124;DECRYPT_MODE_ONLYONE&#124;DECRYPT_MODE_DYNAMIC
	 * <li>0x00000010 // Get MAC information. (Only support DECRYPT_MODE_STATIC
	 * )
	 * </ul>
	 * 
	 * @return decrypted data
	 */
	public String GPKI_DecryptEx(String Pin, String InByte, int Flags, int Mode) {
		byte[] out = jni.GPKI_DecryptEx(Pin, InByte, Flags, Mode);
		return out == null ? null : new String(out, Charset.forName(CodePage));
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_EncryptByCert. Encrypts data with the
	 * certificate.
	 * 
	 * @param CertDir
	 * @param OriginText
	 * @param Format
	 * @return Encrypted Data
	 */
	public String GPKI_EncryptByCert(String CertDir, String OriginText, int Format) {
		return jni.GPKI_EncryptByCert(CertDir, String2Bytes(
				OriginText, CodePage), Format);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_PureSign.
	 * 
	 * 
	 * @param PIN Pin. Set the empty String("") or Null, then immediate popping
	 *            a window to obtain the password.
	 * @param InByte Input Byte array
	 * @param charsetName code table name
	 * @param Format returning sign base64 or not
	 * @param Flags by FileData
	 * @return string of Pure Sign data
	 */
	public String GPKI_PureSign(String PIN, String InByte, String charsetName,
			int Format, int Flags) {

		if (PIN == null || PIN.length() == 0) {

			PIN = passDlg.runPassDlg();
			int err = passDlg.GetErrorCode();
			jni.SetErrorCode(err);

			if (err != 0)
				return null;
		}

		return jni.GPKI_PureSign(PIN, String2Bytes(
				InByte, charsetName), Format, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetCertTypeOID. by Get CertType OID.
	 * 
	 * @param CArray Input byte array
	 * @param Flags Return certificate to sign the results.
	 * @return string of CertTypeOID data
	 */
	public String GPKI_GetCertTypeOID(String CArray, int Flags) {
		return jni.GPKI_GetCertTypeOID(CArray, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetEntityOID. by get EntityOID.
	 * 
	 * @param InByte Input byte array
	 * @param Flags Return certificate to sign the results.
	 * @return string of EntityOID data
	 */
	public String GPKI_GetEntityOID(String InByte, int Flags) {
		return jni.GPKI_GetEntityOID(InByte, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetOrganizationID. by get OrganizationID.
	 * 
	 * @param InByte Input byte array
	 * @param Flags Return certificate to sign the results.
	 * @return string of OrganizationID data
	 */
	public String GPKI_GetOrganizationID(String InByte, int Flags) {
		return jni.GPKI_GetOrganizationID(InByte, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_SignDataUpdate.
	 * 
	 * @param InbyteText Input byte array
	 * @param charsetName code table name
	 * @param Base64Type returning string of based64 or not
	 * @param Flags Return certificate to sign the results.
	 * @return string of SignData data
	 */
	public String GPKI_SignDataUpdate(String InbyteText, String charsetName,
			int Base64Type, int Flags) {
		return jni.GPKI_SignDataUpdate(String2Bytes(
				InbyteText, charsetName), Base64Type, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_GetCachedCert. by Get the cached Cert.
	 * 
	 * @return string of Cert Cache data
	 */
	public String GPKI_GetCachedCert() {
		return jni.GPKI_GetCachedCert();
	}

	/**
	 * Warpper of CGTekCrypt's CertGetPublicKey. by get PublicKey.
	 * 
	 * @param Cert Input character string
	 * @param Format Return certificate to sign the results.
	 * @return string of PublicKey data from Cert
	 */
	public String CAPICertGetPublicKey(String Cert, int Format) {
		return jni.CertGetPublicKey(Cert, Format);
	}

	/**
	 * Warpper of CGTekCrypt's CertGetIssuer. by Get Issuer.
	 * 
	 * @param Cert Input character string
	 * @param Format Return certificate to sign the results.
	 * @return string of Issuer data from Cert
	 */
	public String CAPICertGetIssuer(String Cert, int Format) {
		return jni.CertGetIssuer(Cert, Format);
	}

	/**
	 * Warpper of CGTekCrypt's CertGetNotAfter. by get NotAfter information.
	 * 
	 * @param Cert Input character string
	 * @param Format Return certificate to sign the results.
	 * @return string of NotAfter data from Cert
	 */
	public String CAPICertGetNotAfter(String Cert, int Format) {
		return jni.CertGetNotAfter(Cert, Format);
	}

	/**
	 * Warpper of CGTekCrypt's CertGetNotBefore. by get NotBerfor information.
	 * 
	 * @param Cert Input character string
	 * @param Format Return certificate to sign the results.
	 * @return string of NotBefor data from Cert
	 */
	public String CAPICertGetNotBefore(String Cert, int Format) {
		return jni.CertGetNotBefore(Cert, Format);
	}

	/**
	 * Warpper of CGTekCrypt's CertGetSubject. by Get Subject.
	 * 
	 * @param Cert Input character string
	 * @param Format Return certificate to sign the results.
	 * @return string of Subject data from Cert
	 */
	public String CAPICertGetSubject(String Cert, int Format) {
		return jni.CertGetSubject(Cert, Format);
	}

	/**
	 * Warpper ofCGTekCrypt's CertGetVersion . by get version information.
	 * 
	 * @param Cert Input character string
	 * @param Format Return certificate to sign the results.
	 * @return string of version data from Cert
	 */
	public String CAPICertGetVersion(String Cert, int Format) {
		return jni.CertGetVersion(Cert, Format);
	}

	/**
	 * Warpper of CGTekCrypt's CertGetSerialNumber. by get CertSN code.
	 * 
	 * @param Cert Input character string
	 * @param Format Return certificate to sign the results.
	 * @return string of SerialNumber data from Cert
	 */
	public String CAPICertGetSerialNumber(String Cert, int Format) {
		return jni.CertGetSerialNumber(Cert, Format);
	}

	/**
	 * Warpper of CGTekCrypt's CryptCertGetSignatureAlgorithm. by get signature algorithm.
	 * 
	 * @param CArray Input character array
	 * @param Flags Return certificate to sign the results.
	 * @return string of SignatureAlgorithm data from Cert
	 */
	public String CryptCertGetSignatureAlgorithm(String CArray, int Flags) {
		return jni.CryptCertGetSignatureAlgorithm(CArray, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's CryptSignatureGetAlgorithm. by Get Cert signature algorithm.
	 * 
	 * @param Certificate Input character array
	 * @param EncodeType kindly refer to "javadoc EncodingTable#Appendix A:
	 *            Standard Character Sets" document of charset
	 * @param Flags Return certificate to sign the results.
	 * @return string of Cert signature algorithm data
	 */
	public String CryptSignatureGetAlgorithm(String Certificate,
			int EncodeType, int Flags) {
		return jni.CryptSignatureGetAlgorithm(Certificate, EncodeType,
				Flags);
	}

	/**
	 * Warpper of CGTekCrypt's CryptCertGetExtension. by Get Cert Extension algorithm.
	 * 
	 * @param KeyIn Input character array
	 * @param Flags Return certificate to sign the results.
	 * @return string of Cert Extension algorithm data
	 */
	public String CryptCertGetExtension(String KeyIn, int Flags) {
		return jni.CryptCertGetExtension(KeyIn, Flags);
	}

	/**
	 * Warpper of CGTekCrypt's GPKI_DetectCard.
	 * 
	 * @param Flags Return certificate to sign the results.
	 * @return detect result code
	 */
	public int GPKI_DetectCard(int Flags) {
		return jni.GPKI_DetectCard(Flags);
	}

	/**
	 * 當多卡機環境下，顯示 Reader 對話框供使用者選擇。
	 * 
	 * @param title Dialog Title
	 * @param unused user to Reserved
	 * @return Dialog choice Index, 5001 on error, -1 if the choice is not in
	 *         the list.
	 *         <P>
	 */
	public int GPKI_SelectReader(String title, int unused) {
		int err;
		String[] reader_list = null;
		String select_name = null;
		int slot_index = -1;

		reader_list = jni.GPKI_GetReaderList(0);

		if (this.get_lastError() != 0) {
			return 5001;
		}

		cgreaderui.SetReaderList(reader_list);
		cgreaderui.Run(title);

		err = cgreaderui.GetErrorCode();
		jni.SetErrorCode(err);

		if (err != 0)
			return 5001;

		select_name = cgreaderui.GetReader();
		for (int index = 0; index < reader_list.length; index++) {
			if (reader_list[index].equals(select_name)) {
				slot_index = index;
				break;
			}
		}
		return slot_index;
	}

	/**
	 * Not provided for JAVA security; only sets the error code and returns
	 * nothing.
	 */
	public String GPKI_ReadFile(String FilePath, int Flags) {
		jni.SetErrorCode(5004);
		return null;
	}

	/**
	 * 透過 DetectReplug 檢查是否有正確插入讀卡機、是否有插入憑證儲存卡
	 */
	public int DetectReplug(int Detect, int ShowUi)
	{
		int err = 5001;

		// 先檢查 VC, DC 是否有錯誤，才繼續檢查卡的部分
		if( (Detect & 32768) > 0 )
		{
			// 透過產生驗證碼，判斷是否有錯
			err = validatecodetest.run();
			if( err != 0 )
			{
				jni.SetErrorCode(err);
				return err;
			}
		}

		if( (Detect & 65536) > 0 )
		{
			// 檢查是否有讀卡機
			err = detect.run_detect("", "", 1, ShowUi );
		}
		else if( (Detect & 131072) > 0 )
		{
			// 檢查是否有 IC 卡
			err = detect.run_detect("", "", 2, ShowUi );
		}
		else
		{
			err = 5005;
		}

		jni.SetErrorCode(err);
	
		return err;
	}
}
