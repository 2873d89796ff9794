/*
 * Tests the card's signing, encryption and certificate-reading calls against a self-signed card
 * that Cards makes. Signatures are checked with BouncyCastle against the card's certificate. Calls
 * given an empty PIN, or no PIN argument, open a PIN window, which withPinWindow fills while the
 * call waits on another thread. Each test starts from a fresh card with PIN 123456 and serial
 * 0x1a2b.
 */
package com.miterio.applet;

import static com.miterio.ui.Windows.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Callable;

import javax.swing.JPasswordField;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CardCryptoTest {

	static final String PIN = "123456";

	@TempDir
	File readers;
	X509Certificate cert;
	String certBase64;
	CGGPKICryptLet let;

	@BeforeEach
	void setUp() throws Exception {
		cert = Cards.make(new File(readers, "Reader1"), PIN, 0x1a2b);
		// The DER certificate in Base64 is the form that the certificate calls and GetCachedCert
		// use.
		certBase64 = Base64.getEncoder().encodeToString(cert.getEncoded());
		let = Cards.component(readers);
	}

	/** Runs a call that opens the PIN window, and enters the PIN there. */
	static <T> T withPinWindow(Callable<T> call) throws Exception {
		java.util.concurrent.Future<T> result = async(call);
		// The window must be looked up after the call has opened it; result.get() then waits for
		// the answer.
		Window w = window("Enter PIN");
		type(all(w, JPasswordField.class).get(0), PIN);
		click(w, "OK");
		return result.get();
	}

	/** Verifies a CMS signature against the card's certificate and answers its content. */
	static String verify(byte[] der, X509Certificate cert) throws Exception {
		CMSSignedData signed = new CMSSignedData(der);
		// Only the first signer is checked, and the signed content must be attached to the CMS
		// data.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
		return new String((byte[]) signed.getSignedContent().getContent(), "UTF-8");
	}

	@Test
	void signData() throws Exception {
		// Output flag 1 gives Base64; in the next call, flag 0 gives hex.
		assertEquals("signed text", verify(Base64.getDecoder().decode(let.GPKI_SignData(PIN, "signed text", "UTF-8", 1, 0)), cert));
		assertEquals("windowed", verify(Hex.decode(withPinWindow(() -> let.GPKI_SignData("", "windowed", "UTF-8", 0, 0))), cert));
		File file = new File(readers, "doc.txt");
		Files.writeString(file.toPath(), "file content");
		// A last argument of 1 makes the data argument a file path, so the signed content is the
		// file's bytes.
		String signature = let.GPKI_SignData(PIN, file.getPath(), "UTF-8", 1, 1);
		assertEquals("file content", verify(Base64.getDecoder().decode(signature), cert));
		assertEquals("SHA256", let.CryptSignatureGetAlgorithm(signature, 1, 0));

		// A wrong PIN gives null, sets 5001, and counts one PIN error.
		assertNull(let.GPKI_SignData("000000", "x", "UTF-8", 1, 0));
		assertEquals(5001, let.get_lastError());
		assertEquals(1, let.GPKI_GetErrorPINCount());
	}

	@Test
	void pureSign() throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(cert.getPublicKey());
		signature.update("pure".getBytes("UTF-8"));
		// PureSign returns a bare SHA256withRSA signature over the text's bytes, with no CMS
		// wrapper.
		assertTrue(signature.verify(Base64.getDecoder().decode(let.GPKI_PureSign(PIN, "pure", "UTF-8", 1, 0))));
	}

	@Test
	void signSession() throws Exception {
		assertEquals(0, let.GPKI_SignInit(PIN, 0));
		// Each update yields its own CMS signature over just that chunk, so "one" and "two" verify
		// separately.
		assertEquals("one", verify(Base64.getDecoder().decode(let.GPKI_SignDataUpdate("one", "UTF-8", 1, 0)), cert));
		assertEquals("two", verify(Base64.getDecoder().decode(let.GPKI_SignDataUpdate("two", "UTF-8", 1, 0)), cert));
		assertEquals(0, let.GPKI_SignFinal(0));
		// After SignFinal, updates fail with 5001, but the certificate used by the session stays
		// cached.
		assertNull(let.GPKI_SignDataUpdate("three", "UTF-8", 1, 0));
		assertEquals(5001, let.get_lastError());
		assertEquals(certBase64, let.GPKI_GetCachedCert());
	}

	@Test
	void enumCerts() {
		assertArrayEquals(new String[] { certBase64 }, let.GPKI_EnumCerts(1));
		// Flag 0x04 makes the string form the serial in hex.
		assertEquals("1a2b", let.GPKI_EnumCertsToString(0x04));
	}

	@Test
	void encryptAndDecrypt() throws Exception {
		// Format 2 must round-trip Chinese text before and after code page 65001 is set.
		assertEquals("秘密", let.GPKI_RSADecrypt(PIN, let.GPKI_RSAEncryptByCert(certBase64, "秘密", 2), 2));
		let.SetCodePage(65001);
		String text = "秘密 text";
		assertEquals(text, let.GPKI_RSADecrypt(PIN, let.GPKI_RSAEncryptByCert(certBase64, text, 2), 2));

		File certFile = new File(readers, "card.cer");
		Files.write(certFile.toPath(), cert.getEncoded());
		// EncryptByCert accepts a certificate file path here and a Base64 certificate below, with
		// 128 and with 256.
		String enveloped = let.GPKI_EncryptByCert(certFile.getPath(), text, 128);
		assertEquals(text, let.GPKI_DecryptEx(PIN, enveloped, 0, 0));
		// Input that is not valid enveloped data gives null.
		assertNull(let.GPKI_DecryptEx(PIN, "AAAA", 0, 0));
		assertEquals(text, withPinWindow(() -> let.GPKI_Decrypt(let.GPKI_EncryptByCert(certBase64, text, 256), 0, 0)));
		File out = new File(readers, "plain.txt");
		// The relative path begins with the temporary folder's bare name, and the test expects the
		// file to land inside that folder.
		assertEquals(0, withPinWindow(() -> let.GPKI_Decrypt2File(enveloped, readers.getName() + "/plain.txt", 0, 0)));
		assertEquals(text, Files.readString(out.toPath()));
	}

	@Test
	void certificateFields() {
		// Attributes without a short name are written as the OID, "=#" and the hex of the value's
		// encoding; CN stays text.
		String subject = "2.5.4.97=#0c0e4e545254572d3132333435363738,2.5.4.12=#0c074f666669636572,2.5.4.5=#130a41313233343536373839,CN=Card Holder";
		assertEquals(Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()), let.CAPICertGetPublicKey(certBase64, 0));
		assertEquals(subject, let.CAPICertGetSubject(certBase64, 0));
		// The card is self-signed, so issuer and subject match.
		assertEquals(subject, let.CAPICertGetIssuer(certBase64, 0));
		assertEquals("2023/11/14 22:13:20", let.CAPICertGetNotBefore(certBase64, 0));
		assertEquals("2033/05/18 03:33:20", let.CAPICertGetNotAfter(certBase64, 0));
		assertEquals("3", let.CAPICertGetVersion(certBase64, 0));
		assertEquals("1a2b", let.CAPICertGetSerialNumber(certBase64, 0));
		assertEquals("SHA256withRSA", let.CryptCertGetSignatureAlgorithm(certBase64, 0));
		// Extension OIDs come in the order Cards.make adds them, joined by ";".
		assertEquals("2.5.29.15;2.5.29.32;2.5.29.9", let.CryptCertGetExtension(certBase64, 0));
		// The first certificate policy is returned as the type OID, and the second as the entity
		// OID.
		assertEquals(Cards.POLICY, let.GPKI_GetCertTypeOID(certBase64, 0));
		assertEquals(Cards.ENTITY, let.GPKI_GetEntityOID(certBase64, 0));
		assertEquals(3, let.GPKI_GetCertType(certBase64, 0));
		// The last four characters of the subject's serial number attribute, "A123456789", give
		// "6789".
		assertEquals("6789", let.GPKI_GetTailOfCitizenID(certBase64, 0));
		assertEquals("Officer", let.GPKI_GetCardHolderRank(certBase64, 0));
		assertEquals("NTRTW-12345678", let.GPKI_GetOrganizationID(certBase64, 0));
		// Index 1 picks the second value of the attribute; an OID the certificate lacks gives "".
		assertEquals("second", let.GPKI_CertGetSubjectDirectoryAttrs(certBase64, Cards.ATTRIBUTE, 1));
		assertEquals("", let.GPKI_CertGetSubjectDirectoryAttrs(certBase64, "1.2.3", 0));
		assertNull(let.CAPICertGetSubject("not a certificate", 0));
		assertEquals(5001, let.get_lastError());
	}
}
