package com.miterio.ui;

import java.awt.Container;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class CGDynamicPasswordUI {

	private JFrame mainframe = null; // Main window
	private Container contentPane = null; // Main container
	private Container layeredPane = null;

	private JPasswordField jpw = null; // Password field 1
	private JPasswordField jpw2 = null; // Password field 2
	private JPasswordField jpw3 = null; // Password field 3
	private JPasswordField currentJpw = null; // Current focused password field
	public static final int DYMODE_PASSDLG = 1; // Password dialog
	public static final int DYMODE_CHPASSDLG = 2; // Change password dialog

	private int mode = 0;
	private String password = null;
	private String[] passwords = null;

	private static final int NUMBER_BUTTON  = 1; // Number
	private static final int ALPHA_BUTTON   = 2; // Alphabet
	private static final int OPERATION_BUTTON = 3; // Operation
    private ArrayList<JButton> numButton = null;
    private ArrayList<JButton> alphaButton = null;
	JButton renewButton = null;
	JButton upperButton  = null;
	JButton backButton = null;

	private boolean isNumRandom = false; // Whether numbers is random arrangement
	private boolean isAlphaRandom = false; // Whether alphabet is random arrangement
	private JButton Jbtn_YES = null; // OK
	private JButton Jbtn_NO = null; // Cancel

	private Lock lock = null;
	private Locale locale = null;
	private ResourceBundle res = null;
	private int ErrorCode = -1;

	public CGDynamicPasswordUI() {
		this.isNumRandom = false;
		this.isAlphaRandom = false;
	}
	public CGDynamicPasswordUI(boolean isNumRandom, boolean isAlphaRandom) {
		this.isNumRandom = isNumRandom;
		this.isAlphaRandom = isAlphaRandom;
	}

	/**
	 * Stays -1 until a dialog is closed with OK or Cancel; 5001 when a dialog could not be shown.
	 */
	public int GetErrorCode(){
        return this.ErrorCode;
	}

	// Set UI display language
	// The language string sample is including the following: "en","jp", "gb","big5"
	public int setLanguage(String Language){
		// A null argument throws; any unknown string falls back to en_US. Call this before a run
		// method, because the bundle is loaded in initEnv.
		if(Language.equalsIgnoreCase("jp")){
			this.locale = new Locale("ja","JP");
		}
		else if(Language.equalsIgnoreCase("big5")){
			this.locale = new Locale("zh", "TW");
		}
		else if(Language.equalsIgnoreCase("gb")){
			this.locale = new Locale("zh", "CN");
		}
		else{
			this.locale = new Locale("en", "US");
		}

		// Always returns 0.
		return 0;
	}

	private void initEnv() {
		// A fresh lock is made for every run. The event thread takes it while building the window
		// and must be the one to release it, because a ReentrantLock can only be unlocked by its
		// owner.
		lock = new ReentrantLock();

		// An explicit locale gets no fallback, so a missing bundle for it throws here.
		if(this.locale != null){
			this.res = ResourceBundle.getBundle("locale", this.locale); // Set string resources
		}
		else{
			try{
				this.res = ResourceBundle.getBundle("locale"); // Set string resources
			}
			catch(Exception e){
				// Used only when no bundle exists for the default locale.
				this.locale = new Locale("en", "US");
				this.res = ResourceBundle.getBundle("locale", this.locale); // Set string resources
			}
		}
	}

	// Run password dialog
	public String runPassDlg() {
		initEnv();
		this.mode = DYMODE_PASSDLG;
		try {
			// invokeAndWait must not be called from the event dispatch thread, so this method has
			// to be called from another thread.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// doPrivileged checks resource loading and window creation against this
					// class's own permissions, not those of its callers.
					AccessController.doPrivileged(new PassAction());
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace(); 
			// The event thread may still hold the lock, so the dialog's failure is returned at once.
			this.ErrorCode = 5001;
			return null;
		}
		// Blocks until the dialog releases the lock that initPassUI took on the event thread; the
		// immediate unlock only marks that wait as over.
		lock.lock();
		lock.unlock();

		return this.password;
	}

	class PassAction implements PrivilegedAction<Void> {
		public Void run() {
			initPassUI();
			return null;
		}
	}

	// Run change password dialog
	public String[] runCHPassDlg() {
		initEnv();
		this.mode = DYMODE_CHPASSDLG;
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					AccessController.doPrivileged(new CHPassAction());
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace(); 
			this.ErrorCode = 5001;
			return null;
		}
		// Same handoff as runPassDlg: waits until OK or Cancel unlocks on the event thread.
		lock.lock();
		lock.unlock();

		return this.passwords;
	}

	class CHPassAction implements PrivilegedAction<Void> {
		public Void run() {
			initCHPassUI();
			return null;
		}
	}
	
	// Initialize and display UI
	private void initPassUI() {
		ButtonHandler buttonHandler = new ButtonHandler(); // Button event handler

		ImageIcon imgIcon = new ImageIcon(this.getClass().getResource("pwd_bg.jpg"));	// Window background image
		int width = imgIcon.getIconWidth(); // Image width
		int height = imgIcon.getIconHeight();	// Image height

		// Held until ButtonHandler handles OK or Cancel. That is what keeps runPassDlg waiting.
		lock.lock();

		this.mainframe = new JFrame();
		this.contentPane = mainframe.getContentPane();
		this.layeredPane = mainframe.getLayeredPane();

		this.mainframe.setTitle(this.res.getString("com.cg.ui.title"));	// Set window title
		this.mainframe.setResizable(false);	// Set not resizable
		// The title-bar close does nothing, because only OK or Cancel release the lock. A window
		// closed any other way would leave the caller blocked forever.
		this.mainframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);	// Set close behavior
		((JPanel)this.contentPane).setOpaque(false);
		this.mainframe.setSize(width, height);
		this.mainframe.setLocationRelativeTo(null);	// Set window center display

		JLabel backGroud = new JLabel(imgIcon);
		backGroud.setBounds(0,0,width,height);
		this.layeredPane.setLayout(null);
		// The lowest layer keeps the image behind every control. The content pane is made
		// non-opaque so the image shows through it.
		this.layeredPane.add(backGroud,Integer.valueOf(Integer.MIN_VALUE));

		// Password input box
		this.jpw = new JPasswordField(48);
		this.jpw.setLocation(10, 50);
		this.jpw.setSize(200, 25);
		this.jpw.setEchoChar('*');
		this.jpw.setText("");
		this.jpw.addActionListener(buttonHandler);
		this.contentPane.add(jpw);
		this.currentJpw = this.jpw;

		// OK button
		this.Jbtn_YES = new JButton();
		this.Jbtn_YES.setText(this.res.getString("com.cg.ui.ok")); 
		this.Jbtn_YES.setLocation(210, 20);
		this.Jbtn_YES.setSize(100, 25);
		this.Jbtn_YES.addActionListener(buttonHandler);	// Add event handler
		this.contentPane.add(this.Jbtn_YES);

		// Cancel button
		this.Jbtn_NO = new JButton();
		this.Jbtn_NO.setText(this.res.getString("com.cg.ui.cancel"));
		this.Jbtn_NO.setLocation(210, 50);
		this.Jbtn_NO.setSize(100, 25);
		this.Jbtn_NO.addActionListener(buttonHandler); // Add event handler
		this.contentPane.add(this.Jbtn_NO);

		this.numButton = new ArrayList<JButton>();
		this.alphaButton = new ArrayList<JButton>();

		createNumButton(8,90);
		createAlphaButton(90);
		createOperationButton(90);

		this.mainframe.setAlwaysOnTop(true);
		this.mainframe.setVisible(true);
	}

	// Initialize and display change password UI
	private void initCHPassUI() {
		JLabel label = null;
		JLabel label2 = null;
		JLabel label3 = null;

		ButtonHandler buttonHandler = new ButtonHandler(); // Button event handler
		MyPassMouseHandler mouseHandler = new MyPassMouseHandler(); // Mouse event handler

		ImageIcon imgIcon = new ImageIcon(this.getClass().getResource("pwd_bg2.jpg"));	// Window background image
		// Set window size
		int width = imgIcon.getIconWidth();	// Image width
		// The frame is 35 px shorter than its background image.
		int height = imgIcon.getIconHeight()-35;	// Image height

		lock.lock();

		mainframe = new JFrame();
		contentPane = mainframe.getContentPane();
		layeredPane = mainframe.getLayeredPane();

		mainframe.setTitle(this.res.getString("com.cg.ui.dytitle"));	// Set window title
		mainframe.setResizable(false);	// Set not resizable
		mainframe.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);	// Set close behavior
		((JPanel)contentPane).setOpaque(false);
		mainframe.setSize(width, height);
		mainframe.setLocationRelativeTo(null);	// Set window center display

		JLabel backGroud = new JLabel(imgIcon);
		backGroud.setBounds(0,0,width,height);
		this.layeredPane.setLayout(null);
		this.layeredPane.add(backGroud,Integer.valueOf(Integer.MIN_VALUE));

		// Label - Old password
		label = new JLabel();
		label.setText(this.res.getString("com.cg.ui.pin1")); 
		label.setLocation(20, 25);
		label.setSize(200, 20);
		label.setFont(new Font("Serif", Font.BOLD, 16)); 
		this.contentPane.add(label);

		// Label - New password
		label2 = new JLabel();
		label2.setText(this.res.getString("com.cg.ui.pin2"));
		label2.setLocation(20, 85);
		label2.setSize(200, 20);
		label2.setFont(new Font("Serif", Font.BOLD, 16));
		this.contentPane.add(label2);

		// Label - Confirm new password
		label3 = new JLabel();
		label3.setText(this.res.getString("com.cg.ui.pin3"));
		label3.setLocation(20, 145);
		label3.setSize(200, 20);
		label3.setFont(new Font("Serif", Font.BOLD, 16));
		this.contentPane.add(label3);

		// Password input box
		this.jpw = new JPasswordField(48);
		this.jpw2 = new JPasswordField(48);
		this.jpw3 = new JPasswordField(48);

		// Password input box: old password
		this.jpw.setLocation(10, 45);
		this.jpw.setSize(200, 25);
		this.jpw.setEchoChar('*');
		this.jpw.setText("");
		this.jpw.addMouseListener(mouseHandler); // Add event handler
		this.contentPane.add(this.jpw);
		// Keys type into the old-password field until another field is pressed with the mouse.
		this.currentJpw = this.jpw;

		// Password input box: new password
		this.jpw2.setLocation(10, 105);
		this.jpw2.setSize(200, 25);
		this.jpw2.setEchoChar('*');
		this.jpw2.setText("");
		this.jpw2.addMouseListener(mouseHandler); // Add event handler
		this.contentPane.add(this.jpw2);

		// Password input box: confirm new password
		this.jpw3.setLocation(10, 165);
		this.jpw3.setSize(200, 25);
		this.jpw3.setEchoChar('*');
		this.jpw3.setText("");
		this.jpw3.addMouseListener(mouseHandler); // Add event handler
		this.contentPane.add(this.jpw3);

		// OK button
		this.Jbtn_YES = new JButton();
		this.Jbtn_YES.setText(this.res.getString("com.cg.ui.ok")); 
		this.Jbtn_YES.setLocation(210, 20);
		this.Jbtn_YES.setSize(100, 25);
		this.Jbtn_YES.addActionListener(buttonHandler);	// Add event handler
		this.contentPane.add(this.Jbtn_YES);

		// Cancel button
		this.Jbtn_NO = new JButton();
		this.Jbtn_NO.setText(this.res.getString("com.cg.ui.cancel")); 
		this.Jbtn_NO.setLocation(210, 50);
		this.Jbtn_NO.setSize(100, 25);
		this.Jbtn_NO.addActionListener(buttonHandler); // Add event handler
		this.contentPane.add(this.Jbtn_NO);

		this.numButton = new ArrayList<JButton>();
		this.alphaButton = new ArrayList<JButton>();

		// Add dynamic buttons
		createNumButton(8,210);
		createAlphaButton(210);
		createOperationButton(210);

		mainframe.setAlwaysOnTop(true);
		mainframe.setVisible(true);
	}

	private char [] rearrangeNumButton() {
		Random rd = new Random();
		int index;
		char tmp;
		char[] num = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9' };

		// Swaps every slot with a random one, so the result is always a permutation: each digit
		// appears exactly once.
		for (int i = 0; i < 10; ++i) {
			index = rd.nextInt(10);
			tmp = num[i];
			num[i] = num[index];
			num[index] = tmp;
		}

		return num;
	}

	// Create number keys
	private void createNumButton(int startX, int startY) {
		char[] number = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

		if (isNumRandom) {
			number = rearrangeNumButton();
		}

		ImageIcon numIcon = new ImageIcon(this.getClass().getResource("pwd_number.jpg"));
		for (int i = 0; i < number.length; ++i) {
			// One row of ten keys, 28 px apart. With startX 8 the x positions run from 8 to 260.
			addButton(NUMBER_BUTTON, numIcon, Character.toString(number[i]), startX + 28 * i, startY);
		}
	}

	private char [] rearrangeAlphaButton() {
		Random rd = new Random();
		int index;
		char tmp;
		char[] alpha = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
						'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};

		for (int i = 0; i < 26; ++i) {
			index = rd.nextInt(26);
			tmp = alpha[i];
			alpha[i] = alpha[index];
			alpha[index] = tmp;
		}

		return alpha;
	}

	// Create alphabet keys
	private void createAlphaButton(int startY) {
		char[] alpha = { 'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', 'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'z', 'x', 'c', 'v', 'b', 'n', 'm' };

		// With a random keyboard the alphabet keys no longer follow the general keyboard positions
		if (isAlphaRandom) {
			alpha = rearrangeAlphaButton();
		}

		// Three rows of 10, 9 and 7 slots, 26 in all, filled in the order of the alpha array. The
		// second row is shifted 14 px and the third 42 px, so the default order lays out like a
		// QWERTY keyboard.
		List<Pair<Integer,Integer> > position = new ArrayList<Pair<Integer,Integer> > ();
		for (int i = 0; i < 10; ++i) {
			position.add(new Pair<Integer,Integer> (8 + 28 * i, startY + 28));
		}
		for (int i = 0; i < 9; ++i) {
			position.add(new Pair<Integer,Integer> (22 + 28 * i, startY + 28 * 2));
		}
		for (int i = 0; i < 7; ++i) {
			position.add(new Pair<Integer,Integer> (50 + 28 * i, startY + 28 * 3));
		}

		ImageIcon alphaIcon = new ImageIcon(this.getClass().getResource("pwd_letter.jpg"));
		for (int i = 0; i < 26; i++) {
			addButton(ALPHA_BUTTON, alphaIcon, Character.toString(alpha[i]), position.get(i).getL(), position.get(i).getR());
		}
	}

	// Create and add action buttons
	private void createOperationButton(int startY) {
		ImageIcon renewIcon = new ImageIcon(this.getClass().getResource("pwd_renew.jpg"));
		// Shares the third letter row (startY + 84). Renew sits left of that row at x 2. Case and
		// back sit right of it at x 246 and 274, past the last letter at x 218.
		this.renewButton = addButton(OPERATION_BUTTON, renewIcon, "", 2, startY + 28 * 3);

		ImageIcon upperIcon = new ImageIcon(this.getClass().getResource("pwd_UC.jpg"));
		this.upperButton = addButton(OPERATION_BUTTON, upperIcon, "", 246, startY + 28 * 3);

		ImageIcon backIcon = new ImageIcon(this.getClass().getResource("pwd_back.jpg"));
		this.backButton = addButton(OPERATION_BUTTON, backIcon, "", 274, startY + 28 * 3);
	}

	private JButton addButton(int buttonType, ImageIcon icon, String title, int startX, int startY) {
		ButtonHandler handler = new ButtonHandler();	// Button event handler

		JButton btn = new JButton();
		btn.setIcon(icon);
		btn.setText(title);

		// A null layout makes the absolute bounds take effect. Each button takes the size of its
		// icon.
		this.contentPane.setLayout(null);
		btn.setBounds(startX, startY, icon.getIconWidth(), icon.getIconHeight());
		// No margin, so a one-character label fits on a key as small as its icon.
		btn.setMargin(new Insets(0, 0, 0, 0));

		// Centers the label text over the icon image.
		btn.setHorizontalTextPosition(SwingConstants.CENTER);
		btn.setVerticalTextPosition(SwingConstants.CENTER);
		this.contentPane.add(btn);

		btn.addActionListener(handler);	// Add event handler

		switch (buttonType) {
			case NUMBER_BUTTON:	// Number
			this.numButton.add(btn);
			break;
			case ALPHA_BUTTON:	// Alphabet
			this.alphaButton.add(btn);
			break;
			case OPERATION_BUTTON: // Operation
			// Operation buttons are kept in their own fields by the caller, not in these lists.
			break;
		}

		return btn;
	}

	// Define mouse event handler
	private class MyPassMouseHandler implements MouseListener { 
		public void mouseClicked(MouseEvent e) {
		} 

		public void mousePressed(MouseEvent e) {
			// Only fields with this handler can become the target of key clicks.
			currentJpw = (JPasswordField)e.getSource(); // Find out which password input box
		} 

		public void mouseReleased(MouseEvent e) {
		} 

		public void mouseEntered(MouseEvent e) {
		} 

		public void mouseExited(MouseEvent e) {
		} 
	} 

	// Define button click event handler
	private class ButtonHandler implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == renewButton) { // Refresh
				if (isNumRandom) {
					char[] number = rearrangeNumButton();
					for (int i = 0; i < numButton.size(); ++i) {
						// Relabels existing buttons in place, so positions stay fixed and only the
						// characters move. New letters are always lowercase, so a refresh also
						// leaves uppercase mode.
						numButton.get(i).setText(Character.toString(number[i]));
					}
				}
				if (isAlphaRandom) {
					char[] alpha = rearrangeAlphaButton();
					for (int i = 0; i < alphaButton.size(); ++i) {
						alphaButton.get(i).setText(Character.toString(alpha[i]));
					}
				}
			}
			else if (e.getSource() == upperButton) { // Case conversion
				// Determine whether uppercase, uppercase is converted to lowercase
				if(Character.isUpperCase(alphaButton.get(0).getText().charAt(0))) {
					for (int i = 0; i < alphaButton.size(); ++i) {
						alphaButton.get(i).setText(alphaButton.get(i).getText().toLowerCase());
					}
				}
				else { // Lowercase to uppercase
					for (int i = 0; i < alphaButton.size(); ++i) {
						alphaButton.get(i).setText(alphaButton.get(i).getText().toUpperCase());
					}
				}
			}
			else if (e.getSource() == backButton) { // Back
				String str = currentJpw.getText();
				// Removes the last character of the field being typed into. An empty field is left
				// as it is.
				if (str != null && str.length() > 0) {
					currentJpw.setText(str.substring(0, str.length()-1));
				}
			}
			else if (e.getSource() == Jbtn_YES || e.getSource() == jpw) { // Confirm, or Enter in the PIN field
				// The fields keep their text after dispose, so they can still be read below.
				mainframe.dispose();

				if(mode == DYMODE_PASSDLG) {
					password = new String(jpw.getPassword());
					ErrorCode = 0; // Success
				}
				else if(mode == DYMODE_CHPASSDLG) {
					String password_inputed1 = new String(jpw.getPassword());
					String password_inputed2 = new String(jpw2.getPassword());
					String password_inputed3 = new String(jpw3.getPassword());

					// Only the new password and its confirmation are compared. The old password is
					// returned without any check.
					if(password_inputed2.compareTo(password_inputed3) != 0) {
						ErrorCode = 5909; // New password and confirmation differ
						passwords = null;
					}
					else {
						ErrorCode = 0; // Success
						// Index 0 holds the old password and index 1 the new one.
						passwords = new String[2];
						passwords[0] = password_inputed1;
						passwords[1] = password_inputed2;
					}
				}
				// Runs on the event thread, the thread that took the lock, so the unlock is
				// allowed and wakes the waiting caller.
				lock.unlock(); // Release the waiting caller
			}
			else if (e.getSource() == Jbtn_NO) { // Cancel
				mainframe.dispose();
				password = null;
				passwords = null;
				ErrorCode = 5070; // Cancelled by user
				lock.unlock();
			}
			else { // Other
				String tmp = ((JButton) e.getSource()).getText();
				// Only single letters and digits are typed. Operation buttons have empty text and
				// fall through here with no effect.
				if (!tmp.isEmpty() && tmp.length() == 1 && Character.isLetterOrDigit(tmp.charAt(0))) { // Letters and numbers
					currentJpw.setText(currentJpw.getText() + tmp);
				}
			}
		}
	}
}
