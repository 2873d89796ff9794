/*
 * Declares a JNI bridge whose native methods cover card and token detection, PIN handling,
 * signing, RSA and certificate-based encryption and decryption, Base64 conversion and certificate
 * field queries. Alongside them it keeps a little Java-side state: a last error code, an
 * initialisation flag, a PIN error counter and a server response string that VerifyServerResponse
 * compares against. Callers read a Java-side result through the returned code or get_lastError.
 * The native Release runs when the garbage collector finalizes the object.
 */
package com.miterio.crypto;

public class CGGPKICryptJNI {
	private int ErrorCode;
	private int bInitial = 0;
	private int VerifyPinErrCounter = 0;
	private int szFilePath = 0;
	private long FilePath = 0;
	private long gpkiCtx = 0;
	private String ServerResponse;
	private int state = 0;
	private static final String FileName = "CGGPKICryptJNI";

	private native void Release();

	/**
	 * Runs only if and when the garbage collector finalizes this object, so callers do not control
	 * when the native Release happens.
	 */
	protected void finalize() {
		Release();
	}

	/**
	 * Value 0, the same value EnableJNI always returns and VerifyServerResponse returns on a
	 * match.
	 */
	public static final int CG_RTN_SUCCESS = 0;
	/**
	 * Stored and returned by VerifyServerResponse when the given string is null, differs from
	 * ServerResponse, or ServerResponse is empty.
	 */
	public static final int CG_RTN_BAD_INITCODE = 5907;
	/**
	 * Bit 25 of a flags word, which EnableJNI tests with a bitwise AND.
	 */
	public static final int CG_FLAG_VERIFY_DISABLED = 0x02000000; /**< Disable web server verification */

	public int get_lastError() {
		return ErrorCode;
	}

	public void SetErrorCode(int code) {
		ErrorCode = code;
	}

	/**
	 * Always returns 0; the flag only decides whether bInitial becomes 1. For example, iFlag
	 * 0x02000001 gives 0x02000000 after the AND, which is above 0, so bInitial is set, while iFlag
	 * 0x1 gives 0 and leaves bInitial as it was. The tested bit is below the sign bit, so the > 0
	 * check is the same as a non-zero check.
	 */
	public int EnableJNI(int iFlag) {
		if ((iFlag & CG_FLAG_VERIFY_DISABLED) > 0) {
			bInitial = 1;
			return 0;
		} else {
			return 0;
		}
	}

	public native int DetectCard(String szReaderName);

	public native int DetectCardRemove(String szReaderName);

	public native int DetectToken(String szReaderName);

	public native int DetectTokenRemove(String szReaderName);

	public native String GPKI_SignData(String szPIN, byte[] pbtDataToSign, int iBase64Type, int iFlag);

	public native String GPKI_Base64Encode(byte[] pbtData);

	public native byte[] GPKI_Base64Decode(String sBase64);

	public native String GPKI_RSAEncryptByCert(String szCertName, byte[] data, long flags);

	public native byte[] GPKI_RSADecrypt(String szPIN, String szCipherText, long lFlag);

	public native int GPKI_SignInit(String szPIN, long flags);

	public native int GPKI_SignInitLogin(String szPIN, long flags);

	public native int GPKI_SignFinal(long flags);

	public native String[] GPKI_EnumCerts(int iFlag);

	public native String GPKI_EnumCertsToString(int iFlag);

	public native int GPKI_GetSlotCount();

	public native int GPKI_VerifyPIN(String PinCode, int Flags);

	public native int GPKI_ChangePIN(String OldPinCode, String NewPinCode, int Flags);

	/**
	 * Returns the VerifyPinErrCounter field directly, without a native call; the field starts at
	 * 0.
	 */
	public int GPKI_GetErrorPINCount() {
		return VerifyPinErrCounter;
	}

	public native int GPKI_SetReaderSlot(int uiReaderIndex, int Flags);

	public native String GPKI_GetSerialNumber();

	public native int GPKI_GetCertType(String szCert, int iIdx);

	public native String GPKI_GetTailOfCitizenID(String szCertID, int iFlag);

	public native String GPKI_CertGetSubjectDirectoryAttrs(String szCA, String szAttributeType, int iFlag);

	public native int GPKI_Decrypt2File(String szPIN, String szCipherText, String szOutputFile, int lFlag,
			int lMode);

	public native byte[] GPKI_DecryptEx(String szPIN, String szCipherText, int lFlag, int lMode);

	public native String GPKI_EncryptByCert(String szCertName, byte[] pbtData, int iStrength);

	public native String GPKI_GetAttributeCert(String szCert, String szAttributeType, int iFlag);

	public native String GPKI_PureSign(String szPIN, byte[] pbtDataToSign, int iFormat, int iFlag);

	public native String GPKI_GetCertTypeOID(String szCert, int iFlag);

	public native String GPKI_GetEntityOID(String szCert, int iFlag);

	public native String GPKI_GetOrganizationID(String szCert, int iFlag);

	public native String GPKI_GetCardHolderRank(String szCert, int iFlag);

	public native String GPKI_SignDataUpdate(byte[] pbtDataToSign, int iBase64Type, int lFlag);

	public native int GPKI_EncryptFileByCert(String szCert, String szPlainFilePath, String szEncFilePath,
			int iFlags);

	public native int GPKI_DetectCard(int iFlags);

	public native String GPKI_GetCachedCert();

	public native String CertGetPublicKey(String szCert, int iFlag);

	public native String CertGetIssuer(String szCert, int iFlag);

	public native String CertGetNotAfter(String szCert, int iFlag);

	public native String CertGetNotBefore(String szCert, int iFlag);

	public native String CertGetSubject(String szCert, int iFlag);

	public native String CertGetVersion(String szCert, int iFlag);

	public native String CertGetSerialNumber(String szCert, int iFlag);

	public native String CryptCertGetSignatureAlgorithm(String szCert, int iFlag);

	public native String CryptSignatureGetAlgorithm(String szSignature, int iFlag1, int iFlag2);

	public native String CryptCertGetExtension(String szCert, int iFlag);

	public native int CryptCertGetKeyLength(String szCert, int iFlag);

	public native int CryptCertGetKeyUsage(String szCert, int iFlag);

	public native int SetPKCS11Path(String szPath);

	public native String[] GPKI_GetReaderList(int iFlags);

	public native String GPKI_ReadFile(String szFilename, int iFlags);

	public native String[] GetReaderList();

	public native int CGCrypto_CheckFlag(String szIp, String szADUrl, String szVersion, String szKName);

	public native String GetServerAuth();

	/**
	 * Succeeds only when verify is non-null, ServerResponse is non-empty and the two are exactly
	 * equal, including case; ErrorCode then becomes 0 and state becomes 1. Every other case stores
	 * 5907 and leaves state alone, so an earlier success is not reset. The returned value is also
	 * what get_lastError reports afterwards.
	 */
	public int VerifyServerResponse(String verify) {
		if (null != verify && ServerResponse.length() != 0 && verify.equals(ServerResponse)) {
			ErrorCode = 0;
			state = 1;
		} else {
			ErrorCode = CG_RTN_BAD_INITCODE;
		}
		return ErrorCode;
	}
}
