/*
 * Tests the CGGPKICryptLet component against card folders made by Cards. It covers the version
 * string, host checks, reading the card serial, a driver path given as the bare folder name,
 * signing, the server handshake, reading a file from the card, and the replug flow for a named
 * reader. setUp makes one card and then calls VerifyURL with a host that this build accepts,
 * because the host passed by Cards.component is refused here.
 */
package com.miterio.applet;

import static com.miterio.ui.Windows.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Future;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CGGPKICryptLet003Test {

	@TempDir
	File readers;
	CGGPKICryptLet let;

	@BeforeEach
	void setUp() throws Exception {
		// Reader1 gets a card with PIN 123456 and serial 0x1a2b, which later reads back as "1a2b".
		Cards.make(new File(readers, "Reader1"), "123456", 0x1a2b);
		let = Cards.component(readers);
		let.VerifyURL("https://www.customer.example/page", 0);
	}

	@Test
	void versionAndUrlList() {
		assertEquals("1, 1, 16, 1027", let.GetVersion(0));
		assertEquals(0, let.VerifyURL("https://www.customer.example/page", 0));
		// An unlisted host gives 5907 without undoing the earlier acceptance, since the serial
		// still reads afterwards.
		assertEquals(5907, let.VerifyURL("https://evil.example/page", 0));
		assertArrayEquals(new String[] { "Reader1" }, let.GetReaderList());
		assertEquals("1a2b", let.GPKI_GetSerialNumber());

		CGGPKICryptLet other = Cards.component(readers);
		// This component has only been offered the host from Cards.component, so card calls return
		// null and set 5907.
		assertNull(other.GPKI_GetSerialNumber());
		assertEquals(5907, other.get_lastError());
		other.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
				(proxy, method, args) -> method.getName().equals("getDocumentBase") ? new URL("https://www.customer.example/page") : null));
		// With an empty URL, the test expects the document base from the applet stub to be checked
		// instead.
		assertEquals(0, other.VerifyURL("", 0));
		assertEquals("1a2b", other.GPKI_GetSerialNumber());
	}

	@Test
	void driverComesFromTheTemporaryFolder() {
		// Only the temporary folder's name, not its full path, is passed, and Reader1 must still
		// be found.
		assertEquals(0, let.GPKI_SetPKCS11Driver(readers.getName()));
		assertEquals("1a2b", let.GPKI_GetSerialNumber());
	}

	@Test
	void signDataAndSignSession() throws Exception {
		// Remakes the card with a new key. Signatures must verify against this certificate, so
		// signing reads the card file at that time.
		X509Certificate cert = Cards.make(new File(readers, "Reader1"), "123456", 0x5e6f);
		// This build takes four arguments, and output flag 1 gives Base64 CMS; the session update
		// with 0 answers hex.
		assertEquals("text", CardCryptoTest.verify(Base64.getDecoder().decode(let.GPKI_SignData("123456", "text", "UTF-8", 1)), cert));
		assertEquals(0, let.GPKI_SignDataInit("123456", 0));
		assertEquals("more", CardCryptoTest.verify(Hex.decode(let.GPKI_SignDataUpdate("more", "UTF-8", 0)), cert));
		assertEquals(0, let.GPKI_SignDataFinal(0));
		// After SignDataFinal the session is closed, so another update returns null.
		assertNull(let.GPKI_SignDataUpdate("more", "UTF-8", 0));
	}

	@Test
	void serverHandshake() throws Exception {
		String challenge = let.GetServerAuth();
		String answer = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-256").digest(challenge.getBytes(StandardCharsets.UTF_8)));
		assertEquals(5907, let.VerifyServerResponse(answer + "x"));
		assertEquals(0, let.VerifyServerResponse(answer));
	}

	@Test
	void readFileReadsTheCardsFile() throws Exception {
		Files.writeString(new File(readers, "Reader1/data.txt").toPath(), "card data");
		// The file is read from the reader's folder and answered in Base64; a missing file gives
		// null and 5001.
		assertEquals(Base64.getEncoder().encodeToString("card data".getBytes()), let.GPKI_ReadFile("data.txt", 0));
		assertNull(let.GPKI_ReadFile("none.txt", 0));
		assertEquals(5001, let.get_lastError());
		assertNull(let.GPKI_DecryptEx("123456", "AAAA", 0, 0));
	}

	@Test
	void detectReplugOfANamedReader() throws Exception {
		// With 0x8000 included, a captcha window comes first and the card window follows; with
		// 0x10000 alone, Cancel in the card window gives 5070.
		Future<Integer> err = async(() -> let.DetectReplug("Reader1", "", 0x8000 | 0x10000, 0));
		Cards.answerCaptcha(let, window("Verification code"));
		Cards.replug(window(null), new File(readers, "Reader1"));
		assertEquals(0, err.get());

		err = async(() -> let.DetectReplug("Reader1", "", 0x10000, 0));
		click(window(null), "Cancel");
		assertEquals(5070, err.get());
	}
}
