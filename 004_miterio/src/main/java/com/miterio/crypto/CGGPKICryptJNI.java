/*
 * Binds Java calls to a native library: most methods are declared native and have no Java body, so
 * their results come from the native side. A few plain Java methods expose the ErrorCode and
 * VerifyPinErrCounter fields and set the bInitial flag. After a call, a caller can read
 * get_lastError for the value last stored in ErrorCode. When the garbage collector finalizes an
 * instance, finalize calls the native Release, so native cleanup depends on finalization rather
 * than on an explicit call from Java.
 */
package com.miterio.crypto;

public class CGGPKICryptJNI
{
    /**
     * Starts at 0. Java code here changes it only through SetErrorCode, and get_lastError returns
     * whatever value was stored last.
     */
    private int ErrorCode;
    private int bInitial = 0;           ///< 1表示已經初始化並載入
    private int VerifyPinErrCounter = 0;                  ///< 密碼錯誤計數
    private int szFilePath = 0;
    private long FilePath = 0;
    private long gpkiCtx = 0;
    private static final String FileName = "CGGPKICryptJNI";
    /**
     * Bit 25 of the Flags word; EnableJNI tests only this bit and ignores all other bits.
     */
    public static final int CG_FLAG_VERIFY_DISABLED = 33554432; // 0x02000000

    private native void Release();

    /**
     * Runs when the garbage collector finalizes the object, at no fixed time, and hands cleanup to
     * the native Release.
     */
    @Override
    protected void finalize()
    {
        Release();
    }

    public int get_lastError()
    {
        return ErrorCode;
    }

    public void SetErrorCode(int errorCode)
    {
        ErrorCode = errorCode;
    }

    /**
     * Sets bInitial to 1 only when the CG_FLAG_VERIFY_DISABLED bit is set in Flags, and never
     * clears it. For example, Flags 0x02000001 masks to 33554432, which is greater than 0, so
     * bInitial becomes 1; Flags 1 masks to 0 and leaves bInitial unchanged. Returns 0 in every
     * case.
     */
    public int EnableJNI(int Flags)
    {
        if ((Flags & CG_FLAG_VERIFY_DISABLED) > 0)
        {
            bInitial = 1;
        }
        return 0;
    }

    /**
     * For each native declaration, the JVM links the method to a function in a loaded native
     * library on its first call, and throws UnsatisfiedLinkError if no such function is found.
     */
    public native int DetectCard(String readername);

    public native int DetectCardRemove(String readername);

    public native int DetectToken(String tokenname);

    public native int DetectTokenRemove(String tokenname);

    public native String GPKI_SignData(String PIN, byte[] DataToSign, int Base64Type, int Flags);

    public native String GPKI_Base64Encode(byte[] Bytes);

    public native byte[] GPKI_Base64Decode(String Base64);

    public native String GPKI_RSAEncryptByCert(String cert, byte[] bytesToEncrypt, long Format);

    public native byte[] GPKI_RSADecrypt(String PIN, String InputData, long Format);

    public native int GPKI_SignInit(String PIN, long Flag);

    public native int GPKI_SignInitLogin(String PIN, long Flag);

    public native int GPKI_SignFinal(long iFlag);

    public native String[] GPKI_EnumCerts(int ReaderId);

    public native String GPKI_EnumCertsToString(int ReaderId);

    public native int GPKI_GetSlotCount();

    public native int GPKI_VerifyPIN(String PIN, int Flags);

    public native int GPKI_ChangePIN(String oldPIN, String newPIN, int Flags);

    /**
     * Not native: returns VerifyPinErrCounter. No Java code in this class assigns that field, so
     * the value stays 0 unless the field is written from outside this Java code.
     */
    public int GPKI_GetErrorPINCount()
    {
        return VerifyPinErrCounter;
    }

    public native int GPKI_SetReaderSlot(int readerIndex, int slotIndex);

    // Read Card
    public native String GPKI_GetSerialNumber();

    public native int GPKI_GetCertType(String certificate, int Flags);

    public native String GPKI_GetTailOfCitizenID(String Certificate, int Option);

    public native String GPKI_CertGetSubjectDirectoryAttrs(String certificate, String attrName,
            int Option);

    public native int GPKI_Decrypt2File(String PIN, String InData, String OutFile, int Flags,
            int Mode);

    public native byte[] GPKI_DecryptEx(String PIN, String InData, int Flags, int Mode);

    public native String GPKI_EncryptByCert(String cert, byte[] bytesToEncrypt, int Format);

    public native String GPKI_GetAttributeCert(String Certificate, String RDN_OID, int Option);

    public native String GPKI_PureSign(String PIN, byte[] DataToSign, int Format,
            int Flags);

    public native String GPKI_GetCertTypeOID(String certificate, int Flags);

    public native String GPKI_GetEntityOID(String Certificate, int Option);

    public native String GPKI_GetOrganizationID(String Certificate, int Option);

    public native String GPKI_GetCardHolderRank(String Certificate, int Option);

    public native String GPKI_SignDataUpdate(byte[] DataToSign, int Base64Type, int iFlags);

    public native int GPKI_EncryptFileByCert(String certificate, String InFile, String OutFile,
            int iFlags);

    public native int GPKI_DetectCard(int iReaderID);

    public native String GPKI_GetCachedCert();

    public native String CertGetPublicKey(String certificate, int Flags);

    public native String CertGetIssuer(String certificate, int Flags);

    public native String CertGetNotAfter(String certificate, int Flags);

    public native String CertGetNotBefore(String certificate, int Flags);

    public native String CertGetSubject(String certificate, int Flags);

    public native String CertGetVersion(String certificate, int Flags);

    public native String CertGetSerialNumber(String certificate, int Flags);

    public native String CryptCertGetSignatureAlgorithm(String certificate, int Flags);

    public native String CryptSignatureGetAlgorithm(String Signature, int EncodeType, int Option);

    public native String CryptCertGetExtension(String certificate, int Flags);

    public native int CryptCertGetKeyLength(String certificate, int Flags);

    public native int CryptCertGetKeyUsage(String certificate, int Flags);

    public native int SetPKCS11Path(String path);

    public native String[] GPKI_GetReaderList(int Flags);

    public native String GPKI_ReadFile(String FilePath, int Flags);
}
