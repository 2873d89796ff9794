/*
 * Answers each native call from folders and PKCS#12 files, reporting through the calling object's
 * fields, which are set by reflection. Most calls wrap their work in run, or in status when the
 * answer is an error code; both refuse gated calls with 5907 until the object is enabled, turn a
 * null answer or an exception into 5001, and count a wrong PIN. open, used by every PIN call,
 * resets that count and records the certificate that GPKI_GetCachedCert returns. The selected
 * reader, the card held by GPKI_SignInit for GPKI_SignDataUpdate until GPKI_SignFinal, and the
 * cached certificate are static, so every calling object shares them.
 */
package com.miterio.stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectDirectoryAttributes;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for the native card library behind com.miterio.crypto.CGGPKICryptJNI and for its card
 * readers, which can't be had here. The bridge libCGGPKICryptJNI.jnilib forwards each native call,
 * with the calling object first, to the static method of the same name here. Each call sets the
 * object's ErrorCode (0 on success).
 * <p>
 * The readers are folders: each sub-folder of the readers folder (system property cggpki.readers,
 * default "readers" under the working folder) is a reader named as the folder, listed in name order.
 * A reader holds a card while its folder holds card.p12, a PKCS#12 file whose password is the card's
 * PIN, with the card's private key and certificate. The certificate is kept unencrypted in it, so
 * that it is read without the PIN, as from a card.
 */
public final class CGGPKICryptStub {

	private static final int OK = 0;
	private static final int FAILED = 5001;
	private static final int NOT_ENABLED = 5907;
	private static final String CARD = "card.p12";
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private static File readersDir = new File(System.getProperty("cggpki.readers", "readers"));
	private static int selected = 0;
	/** The card opened by GPKI_SignInit, until GPKI_SignFinal. */
	private static Card openCard = null;
	/** The certificate of the card last opened. */
	private static X509Certificate cachedCert = null;

	private CGGPKICryptStub() {
	}

	/** A card opened with its PIN. */
	private static final class Card {
		PrivateKey key;
		X509Certificate cert;
		Certificate[] chain;
	}

	/** A PIN that does not open the card. */
	private static final class WrongPinException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	private interface Work<T> {
		T run() throws Exception;
	}

	// ---------------------------------------------------------------- the object's fields

	private static Field field(Object jni, String name) {
		try {
			Field f = jni.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			return null; // 004's object has no state or ServerResponse
		}
	}

	private static Object get(Object jni, String name) {
		try {
			Field f = field(jni, name);
			return f == null ? null : f.get(jni);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Object jni, String name, Object value) {
		try {
			field(jni, name).set(jni, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int code(Object jni, int code) {
		set(jni, "ErrorCode", code);
		return code;
	}

	/** Enabled by EnableJNI (bInitial 1) or by 003's server handshake (state 1). */
	private static boolean enabled(Object jni) {
		return Integer.valueOf(1).equals(get(jni, "bInitial")) || Integer.valueOf(1).equals(get(jni, "state"));
	}

	/**
	 * Runs work, refused with 5907 when gated and not enabled. A null answer or a failure sets 5001
	 * (a wrong PIN also counts in VerifyPinErrCounter); any other answer sets 0.
	 */
	private static <T> T run(Object jni, boolean gated, Work<T> work) {
		if (gated && !enabled(jni)) {
			code(jni, NOT_ENABLED);
			return null;
		}
		try {
			T value = work.run();
			code(jni, value == null ? FAILED : OK);
			return value;
		} catch (WrongPinException e) {
			set(jni, "VerifyPinErrCounter", (Integer) get(jni, "VerifyPinErrCounter") + 1);
		} catch (Exception e) {
			// bad input or no card
		}
		code(jni, FAILED);
		return null;
	}

	/** As run, for work that answers an error code. */
	private static int status(Object jni, Work<Integer> work) {
		Integer rc = run(jni, true, work);
		return rc == null ? (Integer) get(jni, "ErrorCode") : code(jni, rc);
	}

	// ---------------------------------------------------------------- readers and cards

	private static File[] readers() {
		File[] dirs = readersDir.listFiles(File::isDirectory);
		if (dirs == null) {
			return new File[0];
		}
		Arrays.sort(dirs);
		return dirs;
	}

	/** The named reader, or the selected one for an empty name; null when there is none. */
	private static File reader(String name) {
		if (name != null && !name.isEmpty()) {
			return new File(readersDir, name);
		}
		File[] all = readers();
		return selected < all.length ? all[selected] : null;
	}

	private static boolean hasCard(File reader) {
		return reader != null && new File(reader, CARD).isFile();
	}

	private static File card() throws IOException {
		File reader = reader("");
		if (!hasCard(reader)) {
			throw new IOException("no card");
		}
		return new File(reader, CARD);
	}

	private static KeyStore load(File file, char[] pin) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pin);
		}
		return ks;
	}

	/** The selected card's certificates, read without the PIN. */
	private static List<X509Certificate> certificates() throws Exception {
		KeyStore ks = load(card(), null);
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		for (String alias : Collections.list(ks.aliases())) {
			if (ks.getCertificate(alias) != null) {
				certs.add((X509Certificate) ks.getCertificate(alias));
			}
		}
		return certs;
	}

	/** Opens the selected card with the PIN; a PIN that opens it resets the wrong-PIN count. */
	private static Card open(Object jni, String pin) throws Exception {
		File file = card();
		Card card = new Card();
		try {
			KeyStore ks = load(file, pin.toCharArray());
			for (String alias : Collections.list(ks.aliases())) {
				if (ks.isKeyEntry(alias)) {
					card.key = (PrivateKey) ks.getKey(alias, pin.toCharArray());
					card.chain = ks.getCertificateChain(alias);
					card.cert = (X509Certificate) card.chain[0];
				}
			}
		} catch (Exception e) {
			throw new WrongPinException();
		}
		set(jni, "VerifyPinErrCounter", 0);
		cachedCert = card.cert;
		return card;
	}

	public static void Release(Object jni) {
		// nothing to free
	}

	public static int SetPKCS11Path(Object jni, String path) {
		if (path != null) {
			if (!new File(path).isDirectory()) {
				return code(jni, FAILED);
			}
			readersDir = new File(path);
			selected = 0;
		}
		return code(jni, OK);
	}

	public static String[] GPKI_GetReaderList(Object jni, int flags) {
		return run(jni, false, () -> Arrays.stream(readers()).map(File::getName).toArray(String[]::new));
	}

	public static String[] GetReaderList(Object jni) {
		return GPKI_GetReaderList(jni, 0);
	}

	public static int GPKI_GetSlotCount(Object jni) {
		Integer count = run(jni, true, () -> readers().length);
		return count == null ? NOT_ENABLED : count;
	}

	public static int GPKI_SetReaderSlot(Object jni, int readerIndex, int slot) {
		return status(jni, () -> {
			if (readerIndex < 0 || readerIndex >= readers().length) {
				return FAILED;
			}
			selected = readerIndex;
			return OK;
		});
	}

	public static int GPKI_DetectCard(Object jni, int index) {
		return status(jni, () -> {
			File[] all = readers();
			return (index >= 0 && index < all.length && hasCard(all[index])) ? OK : FAILED;
		});
	}

	public static int DetectCard(Object jni, String name) {
		return code(jni, hasCard(reader(name)) ? OK : FAILED);
	}

	public static int DetectToken(Object jni, String name) {
		return DetectCard(jni, name);
	}

	public static int DetectCardRemove(Object jni, String name) {
		return code(jni, hasCard(reader(name)) ? FAILED : OK);
	}

	public static int DetectTokenRemove(Object jni, String name) {
		return DetectCardRemove(jni, name);
	}

	public static String GPKI_GetSerialNumber(Object jni) {
		return run(jni, true, () -> certificates().get(0).getSerialNumber().toString(16));
	}

	public static int GPKI_VerifyPIN(Object jni, String pin, int flags) {
		return status(jni, () -> {
			open(jni, pin);
			return OK;
		});
	}

	/** Writes card.p12 again under the new PIN, its certificates left unencrypted. */
	public static int GPKI_ChangePIN(Object jni, String oldPin, String newPin, int flags) {
		return status(jni, () -> {
			Card card = open(jni, oldPin);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("card", card.key, newPin.toCharArray(), card.chain);
			System.setProperty("keystore.pkcs12.certProtectionAlgorithm", "NONE");
			try (OutputStream out = new FileOutputStream(card())) {
				ks.store(out, newPin.toCharArray());
			}
			return OK;
		});
	}

	public static String GPKI_Base64Encode(Object jni, byte[] bytes) {
		return run(jni, false, () -> Base64.getEncoder().encodeToString(bytes));
	}

	public static byte[] GPKI_Base64Decode(Object jni, String text) {
		return run(jni, false, () -> Base64.getMimeDecoder().decode(text));
	}

	/** A sign-in server's challenge; ServerResponse is set to the answer that server would give. */
	public static String GetServerAuth(Object jni) {
		byte[] nonce = new byte[24];
		new SecureRandom().nextBytes(nonce);
		String challenge = Base64.getEncoder().encodeToString(nonce);
		return run(jni, false, () -> {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(challenge.getBytes(StandardCharsets.UTF_8));
			set(jni, "ServerResponse", Base64.getEncoder().encodeToString(hash));
			return challenge;
		});
	}

	/** A check against a server that isn't here: always refused. */
	public static int CGCrypto_CheckFlag(Object jni, String ip, String adUrl, String version, String kName) {
		return code(jni, NOT_ENABLED);
	}

	public static String GPKI_ReadFile(Object jni, String name, int flags) {
		return run(jni, true, () -> Base64.getEncoder().encodeToString(Files.readAllBytes(new File(reader(""), name).toPath())));
	}

	// ---------------------------------------------------------------- signing

	private static String encode(byte[] bytes, int base64) {
		return base64 == 1 ? Base64.getEncoder().encodeToString(bytes) : Hex.toHexString(bytes);
	}

	/** A CMS SignedData over the data (the content of the file it names when flags is 1). */
	private static String sign(Card card, byte[] data, int base64, int flags) throws Exception {
		byte[] content = flags == 1 ? Files.readAllBytes(new File(new String(data)).toPath()) : data;
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
				.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(BC).build(card.key), card.cert));
		gen.addCertificates(new JcaCertStore(Collections.singletonList(card.cert)));
		return encode(gen.generate(new CMSProcessableByteArray(content), true).getEncoded(), base64);
	}

	public static String GPKI_SignData(Object jni, String pin, byte[] data, int base64Type, int flags) {
		return run(jni, true, () -> sign(open(jni, pin), data, base64Type, flags));
	}

	public static String GPKI_PureSign(Object jni, String pin, byte[] data, int format, int flags) {
		return run(jni, true, () -> {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(open(jni, pin).key);
			signature.update(data);
			return encode(signature.sign(), format);
		});
	}

	public static int GPKI_SignInit(Object jni, String pin, long flags) {
		return status(jni, () -> {
			openCard = open(jni, pin);
			return OK;
		});
	}

	public static int GPKI_SignInitLogin(Object jni, String pin, long flags) {
		return GPKI_SignInit(jni, pin, flags);
	}

	public static String GPKI_SignDataUpdate(Object jni, byte[] data, int base64Type, int flags) {
		return run(jni, true, () -> openCard == null ? null : sign(openCard, data, base64Type, flags));
	}

	public static int GPKI_SignFinal(Object jni, long flags) {
		return status(jni, () -> {
			openCard = null;
			return OK;
		});
	}

	public static String GPKI_GetCachedCert(Object jni) {
		return run(jni, true, () -> cachedCert == null ? null : Base64.getEncoder().encodeToString(cachedCert.getEncoded()));
	}

	/** The selected card's certificates, each as Base64, or as its hex serial number with flag 0x04. */
	public static String[] GPKI_EnumCerts(Object jni, int flags) {
		return run(jni, true, () -> {
			List<String> out = new ArrayList<String>();
			for (X509Certificate cert : certificates()) {
				out.add((flags & 0x04) != 0 ? cert.getSerialNumber().toString(16) : Base64.getEncoder().encodeToString(cert.getEncoded()));
			}
			return out.toArray(new String[0]);
		});
	}

	public static String GPKI_EnumCertsToString(Object jni, int flags) {
		String[] certs = GPKI_EnumCerts(jni, flags);
		return certs == null ? null : String.join(";", certs);
	}

	// ---------------------------------------------------------------- encryption

	/** A certificate as Base64 DER, or the path of a certificate file. */
	private static X509Certificate certificate(String cert) throws Exception {
		File file = new File(cert);
		byte[] der = file.isFile() ? Files.readAllBytes(file.toPath()) : Base64.getMimeDecoder().decode(cert);
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** format 1 no padding, 2 PKCS#1, 4 OAEP. */
	private static Cipher rsa(long format) throws Exception {
		String padding = format == 1 ? "NoPadding" : format == 2 ? "PKCS1Padding" : format == 4 ? "OAEPWithSHA-1AndMGF1Padding" : null;
		return Cipher.getInstance("RSA/ECB/" + padding);
	}

	public static String GPKI_RSAEncryptByCert(Object jni, String cert, byte[] data, long format) {
		return run(jni, true, () -> {
			Cipher cipher = rsa(format);
			cipher.init(Cipher.ENCRYPT_MODE, certificate(cert).getPublicKey());
			return Base64.getEncoder().encodeToString(cipher.doFinal(data));
		});
	}

	public static byte[] GPKI_RSADecrypt(Object jni, String pin, String base64, long format) {
		return run(jni, true, () -> {
			Cipher cipher = rsa(format);
			cipher.init(Cipher.DECRYPT_MODE, open(jni, pin).key);
			return cipher.doFinal(Base64.getMimeDecoder().decode(base64));
		});
	}

	/** A CMS EnvelopedData for the certificate, AES with a key of 128, 192, else 256 bits. */
	public static String GPKI_EncryptByCert(Object jni, String cert, byte[] data, int strength) {
		return run(jni, true, () -> {
			CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
			gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(certificate(cert)).setProvider(BC));
			ASN1ObjectIdentifier aes = strength == 128 ? CMSAlgorithm.AES128_CBC : strength == 192 ? CMSAlgorithm.AES192_CBC : CMSAlgorithm.AES256_CBC;
			return Base64.getEncoder().encodeToString(gen.generate(new CMSProcessableByteArray(data),
					new JceCMSContentEncryptorBuilder(aes).setProvider(BC).build()).getEncoded());
		});
	}

	private static byte[] decrypt(Object jni, String pin, String base64) throws Exception {
		Card card = open(jni, pin);
		CMSEnvelopedData env = new CMSEnvelopedData(Base64.getMimeDecoder().decode(base64));
		RecipientInformation recipient = env.getRecipientInfos().get(new JceKeyTransRecipientId(card.cert));
		return recipient.getContent(new JceKeyTransEnvelopedRecipient(card.key).setProvider(BC));
	}

	public static byte[] GPKI_DecryptEx(Object jni, String pin, String base64, int flags, int mode) {
		return run(jni, true, () -> decrypt(jni, pin, base64));
	}

	public static int GPKI_Decrypt2File(Object jni, String pin, String base64, String outFile, int flags, int mode) {
		return status(jni, () -> {
			Files.write(new File(outFile).toPath(), decrypt(jni, pin, base64));
			return OK;
		});
	}

	// ---------------------------------------------------------------- certificate fields

	private static String date(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	public static String CertGetPublicKey(Object jni, String cert, int flags) {
		return run(jni, true, () -> Base64.getEncoder().encodeToString(certificate(cert).getPublicKey().getEncoded()));
	}

	public static String CertGetIssuer(Object jni, String cert, int flags) {
		return run(jni, true, () -> certificate(cert).getIssuerX500Principal().getName(X500Principal.RFC2253));
	}

	public static String CertGetSubject(Object jni, String cert, int flags) {
		return run(jni, true, () -> certificate(cert).getSubjectX500Principal().getName(X500Principal.RFC2253));
	}

	public static String CertGetNotBefore(Object jni, String cert, int flags) {
		return run(jni, true, () -> date(certificate(cert).getNotBefore()));
	}

	public static String CertGetNotAfter(Object jni, String cert, int flags) {
		return run(jni, true, () -> date(certificate(cert).getNotAfter()));
	}

	public static String CertGetVersion(Object jni, String cert, int flags) {
		return run(jni, true, () -> String.valueOf(certificate(cert).getVersion()));
	}

	public static String CertGetSerialNumber(Object jni, String cert, int flags) {
		return run(jni, true, () -> certificate(cert).getSerialNumber().toString(16));
	}

	public static String CryptCertGetSignatureAlgorithm(Object jni, String cert, int flags) {
		return run(jni, true, () -> certificate(cert).getSigAlgName());
	}

	public static String CryptCertGetExtension(Object jni, String cert, int flags) {
		return run(jni, true, () -> {
			List<String> oids = new ArrayList<String>();
			for (Object oid : new JcaX509CertificateHolder(certificate(cert)).getExtensionOIDs()) {
				oids.add(oid.toString());
			}
			return String.join(";", oids);
		});
	}

	/** The digest algorithm of a GPKI_SignData signature. */
	public static String CryptSignatureGetAlgorithm(Object jni, String signature, int isBase64, int option) {
		return run(jni, true, () -> {
			byte[] der = isBase64 == 1 ? Base64.getMimeDecoder().decode(signature) : Hex.decode(signature);
			ASN1ObjectIdentifier digest = new CMSSignedData(der).getSignerInfos().getSigners().iterator().next().getDigestAlgorithmID().getAlgorithm();
			return new DefaultAlgorithmNameFinder().getAlgorithmName(digest);
		});
	}

	private static PolicyInformation[] policies(String cert) throws Exception {
		Extension ext = new JcaX509CertificateHolder(certificate(cert)).getExtension(Extension.certificatePolicies);
		return ext == null ? new PolicyInformation[0] : CertificatePolicies.getInstance(ext.getParsedValue()).getPolicyInformation();
	}

	public static String GPKI_GetCertTypeOID(Object jni, String cert, int flags) {
		return run(jni, true, () -> {
			PolicyInformation[] policies = policies(cert);
			return policies.length == 0 ? "" : policies[0].getPolicyIdentifier().getId();
		});
	}

	public static String GPKI_GetEntityOID(Object jni, String cert, int flags) {
		return run(jni, true, () -> {
			PolicyInformation[] policies = policies(cert);
			return policies.length == 0 ? "" : policies[policies.length - 1].getPolicyIdentifier().getId();
		});
	}

	/** 1 signing (digitalSignature, nonRepudiation), 2 encryption (key or data encipherment), 3 both, 0 none. */
	public static int GPKI_GetCertType(Object jni, String cert, int flags) {
		Integer type = run(jni, true, () -> {
			boolean[] usage = certificate(cert).getKeyUsage();
			if (usage == null) {
				return 0;
			}
			return (usage[0] || usage[1] ? 1 : 0) | (usage[2] || usage[3] ? 2 : 0);
		});
		return type == null ? (Integer) get(jni, "ErrorCode") : type;
	}

	/** The subject's attribute of that type, "" when absent. */
	private static String subject(String cert, String type) throws Exception {
		RDN[] rdns = new JcaX509CertificateHolder(certificate(cert)).getSubject().getRDNs(new ASN1ObjectIdentifier(type));
		return rdns.length == 0 ? "" : IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	public static String GPKI_GetTailOfCitizenID(Object jni, String cert, int flags) {
		return run(jni, true, () -> {
			String id = subject(cert, "2.5.4.5");
			return id.substring(Math.max(0, id.length() - 4));
		});
	}

	public static String GPKI_GetCardHolderRank(Object jni, String cert, int flags) {
		return run(jni, true, () -> subject(cert, "2.5.4.12"));
	}

	public static String GPKI_GetOrganizationID(Object jni, String cert, int flags) {
		return run(jni, true, () -> subject(cert, "2.5.4.97"));
	}

	/** The index-th (from 0) value of attribute oid in the subject directory attributes. */
	public static String GPKI_CertGetSubjectDirectoryAttrs(Object jni, String cert, String oid, int index) {
		return run(jni, true, () -> {
			X509CertificateHolder holder = new JcaX509CertificateHolder(certificate(cert));
			Extension ext = holder.getExtension(Extension.subjectDirectoryAttributes);
			if (ext != null) {
				for (Object attr : SubjectDirectoryAttributes.getInstance(ext.getParsedValue()).getAttributes()) {
					Attribute attribute = (Attribute) attr;
					if (attribute.getAttrType().getId().equals(oid) && index >= 0 && index < attribute.getAttrValues().size()) {
						ASN1Encodable value = attribute.getAttrValues().getObjectAt(index);
						return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
					}
				}
			}
			return "";
		});
	}
}
