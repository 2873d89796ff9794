/*
 * Tests drive the PIN, change-PIN, reader-list and verification-code dialogs as a user would. Each
 * blocking call runs on a pool thread through async, while the test waits for its window by title,
 * sets fields and clicks buttons on the event thread. It then reads the answer from the Future and
 * the error code from the dialog object.
 */
package com.miterio.ui;

import static com.miterio.ui.Windows.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.miterio.jvc.ValidateCode;
import com.miterio.jvc.ValidateCodeTest;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DialogsTest {

	@Test
	void pinDialogTypesWithOnScreenKeys() throws Exception {
		CGDynamicPasswordUI ui = new CGDynamicPasswordUI();
		Future<String> pin = async(ui::runPassDlg);
		// window polls up to 200 times, 50 ms apart, so a dialog that does not show within about
		// 10 s fails the test.
		Window w = window("Enter PIN");
		List<AbstractButton> operations = all(w, AbstractButton.class);
		// Only the buttons without text stay, and all sorts them top to bottom, then left to
		// right, so indexes 1 and 2 depend on the keypad's layout.
		operations.removeIf(b -> !b.getText().isEmpty());
		click(w, "1", "2", "a");
		click(operations.get(1)); // case key
		click(w, "B", "C");
		click(operations.get(2)); // back key
		click(w, "OK");
		// Traced: 1, 2 and a are typed, the case key makes B and C upper case, and the back key
		// drops C, leaving 12aB.
		assertEquals("12aB", pin.get());
		assertEquals(0, ui.GetErrorCode());

		pin = async(ui::runPassDlg);
		JPasswordField field = all(window("Enter PIN"), JPasswordField.class).get(0);
		type(field, "99");
		// Fires the field's action listeners as the Enter key would, so the dialog ends without OK
		// being clicked.
		SwingUtilities.invokeAndWait(field::postActionEvent); // Enter
		assertEquals("99", pin.get());

		pin = async(ui::runPassDlg);
		click(window("Enter PIN"), "Cancel");
		assertNull(pin.get());
		assertEquals(5070, ui.GetErrorCode());
	}

	@Test
	void changePinDialogChecksConfirmation() throws Exception {
		CGDynamicPasswordUI ui = new CGDynamicPasswordUI(true, true);
		for (String confirm : new String[] { "5678", "5679" }) {
			Future<String[]> pins = async(ui::runCHPassDlg);
			Window w = window("Change PIN");
			List<JPasswordField> fields = all(w, JPasswordField.class);
			type(fields.get(0), "1234");
			type(fields.get(1), "5678");
			type(fields.get(2), confirm);
			click(w, "OK");
			if (confirm.equals("5678")) {
				assertArrayEquals(new String[] { "1234", "5678" }, pins.get());
				assertEquals(0, ui.GetErrorCode());
			} else {
				assertNull(pins.get());
				assertEquals(5909, ui.GetErrorCode());
			}
		}
	}

	@Test
	void plainPinPromptAndLanguage() throws Exception {
		CGPasswordUI ui = new CGPasswordUI();
		Future<String> pin = async(ui::Run);
		Window w = window("Enter PIN");
		type(all(w, JPasswordField.class).get(0), "4321");
		click(w, "OK");
		assertEquals("4321", pin.get());
		assertEquals(0, ui.GetErrorCode());

		ui.setLanguage("big5");
		try {
			pin = async(ui::Run);
			click(window("輸入密碼"), "取消");
			assertNull(pin.get());
		} finally {
			ui.setLanguage("en");
		}
	}

	@Test
	void readerListPutsTopMostReaderFirst() throws Exception {
		CGReaderListUI ui = new CGReaderListUI();
		ui.SetReaderList(new String[] { "Reader A", "Reader B", "Reader C" });
		// The top name is given in lower case, yet Reader C is listed first and chosen, so the
		// match ignores case.
		Future<Integer> err = async(() -> ui.Run("reader c"));
		Window w = window("Card readers");
		assertEquals("Reader C", all(w, JComboBox.class).get(0).getItemAt(0));
		click(w, "OK");
		assertEquals(0, err.get());
		assertEquals("Reader C", ui.GetReader());

		ui.SetReaderList(new String[0]);
		// Called directly, not through async: with no readers, Run answers at once without showing
		// a window, or this call would block the test.
		assertEquals(5005, ui.Run("Reader A"));
		assertFalse(anyShowing());
	}

	@Test
	void captchaAcceptsTheCodeDrawnOnly() throws Exception {
		Field vCode = ValidateCodeTest.class.getDeclaredField("vCode");
		vCode.setAccessible(true);
		ValidateCodeTest captcha = new ValidateCodeTest();
		// For 0 the drawn code is submitted in lower case and still accepted, for 5038 a wrong
		// code is submitted, and for 5070 the dialog is cancelled.
		for (int expected : new int[] { 0, 5038, 5070 }) {
			Future<Integer> err = async(captcha::run);
			Window w = window("Verification code");
			String code = ((ValidateCode) vCode.get(captcha)).getCode();
			assertEquals(6, code.length());
			type(all(w, JTextField.class).get(0), expected == 0 ? code.toLowerCase() : "wrong");
			click(w, expected == 5070 ? "Cancel" : "Submit");
			assertEquals(expected, err.get());
		}
	}
}
