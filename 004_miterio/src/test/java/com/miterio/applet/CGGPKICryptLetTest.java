/*
 * Tests the CGGPKICryptLet build whose version string is "1, 1, 17, 815". It covers language
 * switching, host checks, Base64 with a charset, reader slots and selection, PIN verify and
 * change, the unsupported ReadFile, and replug detection. Each test starts from one card in
 * Reader1, made through Cards.component, which accepts the host it passes in this build.
 */
package com.miterio.applet;

import static com.miterio.ui.Windows.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;


import java.awt.Window;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CGGPKICryptLetTest {

	@TempDir
	File readers;
	X509Certificate first;
	CGGPKICryptLet let;

	@BeforeEach
	void setUp() throws Exception {
		first = Cards.make(new File(readers, "Reader1"), "123456", 0x1a2b);
		let = Cards.component(readers);
	}

	@Test
	void versionCodePageAndLanguage() throws Exception {
		assertEquals("1, 1, 17, 815", let.GetVersion(0));
		// Sets code page 65001 before the language switch.
		let.SetCodePage(65001);
		assertEquals(0, let.SetLanguage("big5"));
		try {
			Future<Integer> err = async(() -> let.GPKI_ChangePIN("", "", 0));
			// The change-PIN window's title and button are found by their texts in the chosen
			// language; cancelling gives 5070 both as the result and as the last error.
			click(window("變更密碼"), "取消");
			assertEquals(5070, err.get());
			assertEquals(5070, let.get_lastError());
		} finally {
			// Runs in finally so the language is restored even when an assertion fails.
			let.SetLanguage("english");
		}
	}

	@Test
	void verifyUrlEnablesTheLibraryForListedHostsOnly() {
		// One reader folder gives a slot count of 1.
		assertEquals(1, let.GPKI_GetSlotCount());
		assertEquals(0, let.VerifyURL("https://www.taishinbank.com.tw/x", 0));
		assertEquals(0, let.VerifyURL("https://www.richart.tw/x", 0));
		CGGPKICryptLet other = new CGGPKICryptLet();
		other.init();
		// A well-formed but unlisted host gives -1, while text with no host gives -2; neither
		// enables the component.
		assertEquals(-1, other.VerifyURL("https://example.com/", 0));
		assertEquals(-2, other.VerifyURL("no host", 0));
		// While not enabled, the slot count call returns the error code 5907 in place of a count.
		assertEquals(5907, other.GPKI_GetSlotCount());
		assertNull(other.GPKI_GetSerialNumber());
		assertEquals(5907, other.get_lastError());
	}

	@Test
	void base64WithCharset() {
		assertEquals("5Lit5paH", let.GPKI_Base64Encode("中文", "UTF-8"));
		assertEquals("中文", let.GPKI_Base64Decode("5Lit5paH", "UTF-8"));
	}

	@Test
	void readers() throws Exception {
		X509Certificate second = Cards.make(new File(readers, "Reader2"), "654321", 0x3c4d);
		assertEquals(2, let.GPKI_GetSlotCount());
		assertEquals(0, let.GPKI_DetectCard(0));
		// Slot 0 stays selected after DetectCard, so the serial is Reader1's.
		assertEquals("1a2b", let.GPKI_GetSerialNumber());
		assertEquals(0, let.GPKI_SetReaderSlot(1, 0));
		assertEquals(second.getSerialNumber().toString(16), let.GPKI_GetSerialNumber());
		// With two readers, the valid slots are 0 and 1, so slot 2 fails with 5001.
		assertEquals(5001, let.GPKI_SetReaderSlot(2, 0));
		new File(readers, "Reader2/card.p12").delete();
		assertEquals(5001, let.GPKI_DetectCard(1));
		// Slot 1 is still selected and has lost its card, so the serial is null and the last error
		// is 5001.
		assertNull(let.GPKI_GetSerialNumber());
		assertEquals(5001, let.get_lastError());

		Future<Integer> chosen = async(() -> let.GPKI_SelectReader("", 0));
		Window w = window("Card readers");
		SwingUtilities.invokeAndWait(() -> all(w, JComboBox.class).get(0).setSelectedIndex(1));
		click(w, "OK");
		// The combo box index picked in the window is returned as the slot; Cancel gives 5001.
		assertEquals(1, chosen.get());
		chosen = async(() -> let.GPKI_SelectReader("", 0));
		click(window("Card readers"), "Cancel");
		assertEquals(5001, chosen.get());

		File elsewhere = new File(readers, "Reader1");
		assertEquals(0, let.GPKI_SetPKCS11Driver(elsewhere.getPath()));
		// Pointing the driver at Reader1 itself leaves no reader folders under it, so the count is
		// 0; a path that does not exist gives 5001.
		assertEquals(0, let.GPKI_GetSlotCount());
		assertEquals(5001, let.GPKI_SetPKCS11Driver(new File(readers, "none").getPath()));
	}

	@Test
	void pinVerifyAndChange() throws Exception {
		assertEquals(5001, let.GPKI_VerifyPIN("000000", 0));
		assertEquals(5001, let.GPKI_VerifyPIN("111111", 0));
		// Two wrong PINs count 2, and the correct one resets the count to 0.
		assertEquals(2, let.GPKI_GetErrorPINCount());
		assertEquals(0, let.GPKI_VerifyPIN("123456", 0));
		assertEquals(0, let.GPKI_GetErrorPINCount());

		assertEquals(5001, let.GPKI_ChangePIN("000000", "222222", 0));
		assertEquals(0, let.GPKI_ChangePIN("123456", "222222", 0));
		assertEquals(0, let.GPKI_VerifyPIN("222222", 0));

		// A null old PIN opens the window, whose three password fields take the old PIN, the new
		// one and the confirmation, in that order.
		Future<Integer> err = async(() -> let.GPKI_ChangePIN(null, "", 0));
		Window w = window("Change PIN");
		String[] texts = { "222222", "333333", "333333" };
		for (int i = 0; i < 3; i++) {
			type(all(w, JPasswordField.class).get(i), texts[i]);
		}
		click(w, "OK");
		assertEquals(0, err.get());
		assertEquals(5001, let.GPKI_VerifyPIN("222222", 0));
		assertEquals(0, let.GPKI_VerifyPIN("333333", 0));
	}

	@Test
	void readFileIsNotProvided() {
		assertNull(let.GPKI_ReadFile("card.p12", 0));
		// This build answers null with 5004 even for a file that exists on the card.
		assertEquals(5004, let.get_lastError());
	}

	@Test
	void detectReplugAsksForCaptchaThenReplug() throws Exception {
		// This build takes no reader name; 0x8000 adds the captcha before the card window.
		Future<Integer> err = async(() -> let.DetectReplug(0x8000 | 0x10000, 0));
		Cards.answerCaptcha(let, window("Verification code"));
		Cards.replug(window(null), new File(readers, "Reader1"));
		assertEquals(0, err.get());
		assertEquals(0, let.get_lastError());

		err = async(() -> let.DetectReplug(0x10000, 0));
		click(window(null), "Cancel");
		assertEquals(5070, err.get());
	}

}
