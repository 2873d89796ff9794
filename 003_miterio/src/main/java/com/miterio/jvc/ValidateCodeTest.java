/*
 * Shows a small Swing captcha dialog, blocks the calling thread until the user answers and returns
 * a result code. run loads the resource bundle for the locale chosen by setLanguage, then uses
 * invokeAndWait to execute draw on the event dispatch thread. draw takes lockValid and builds the
 * window. The caller then blocks on the same lock until a submit or cancel handler, also on the
 * event thread, records ErrorCode, disposes the frame and unlocks. The codes are 0 for a correct
 * answer, 5038 for a wrong one, 5070 for cancel and 5001 if drawing failed.
 */
package com.miterio.jvc;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.AbstractDocument;

import org.apache.log4j.Logger;

public class ValidateCodeTest {

	private static final Logger logger = Logger.getLogger(ValidateCodeTest.class);
	/**order for showing GUI*/
	private int[] arrange = new int[] { 1234, 1243, 1324, 1342, 1423, 1432, 2134, 2143, 2314, 2341, 2413, 2431, 3124,
			3142, 3214, 3241, 3412, 3421, 4123, 4132, 4213, 4231, 4321, 4312 };
	/** validate code*/
	private ValidateCode vCode = null;
	/** main frame*/
	private JFrame mainFrame;
	/** label*/
	private JLabel picLabel;
	/** textfield*/
	private JTextField textfield;
	/** submit*/
	private JButton button_submit;
	/** reload*/
	private JButton button_reload;
	/** cancel*/
	private JButton button_cancel;
	/**
	 * Created anew by each run call; draw locks it and only the submit or cancel handler releases
	 * it, which is what keeps run waiting.
	 */
	private Lock lockValid = null;
	private Locale locale = null;
	/** resource bundle*/
	private ResourceBundle res = null;
	/**
	 * Starts at -1; a handler writes it before unlocking lockValid, so run sees that value once it
	 * acquires the lock.
	 */
	private int ErrorCode = -1;

	class CaptchaAction implements PrivilegedAction<Void> {

		/**
		 * run
		 */
		public Void run() {
			draw();
			return null;
		}

	} 

	/**
	 * set language
	 * @param lang
	 * @return 0
	 */
	public int setLanguage(String lang) {
		// Matching ignores case, and any value other than jp, big5 or gb selects en_US; a null
		// lang throws NullPointerException here.
		if (lang.equalsIgnoreCase("jp")) {
			locale = new Locale("ja", "JP");
		}
		else if( lang.equalsIgnoreCase("big5") ) 
			locale = new Locale("zh", "TW");
		else if( lang.equalsIgnoreCase("gb") )
			locale = new Locale("zh", "CN");
		else
			locale = new Locale("en", "US");

		return 0;
	}

	/**
	 * @return errorCode
	 */
	public int run() {
		// Must not be called on the event dispatch thread, because invokeAndWait refuses that and
		// the lock wait below depends on that thread to run the handlers.
		lockValid = new ReentrantLock();
		logger.info("ValidateCodeTest RUN");
		if( locale != null ) {
			logger.info("===locale != null===");   
			res = ResourceBundle.getBundle("locale", locale);
			logger.info("===getBundle end===");   
		} else {
			// Only this default-locale branch falls back to en_US when loading fails; a missing
			// bundle for an explicit locale propagates out of run.
			try {                                      
				logger.info("===locale != null===");
				res = ResourceBundle.getBundle("locale");
				logger.info("===getBundle end===");
			} catch( Exception e ) {
				locale = new Locale("en", "US");
				res = ResourceBundle.getBundle("locale", locale);          
			}
		}  

		try {
			logger.info("===wait user to select===");
			// Returns once draw has shown the window, not when the user answers; the lock below
			// waits for the answer.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					logger.info("===invokeAndWait===");
					AccessController.doPrivileged(new CaptchaAction());
					logger.info("===invokeAndWait end===");
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
			// draw failed; the event thread may still hold the lock, so do not wait for it
			return 5001;
		}

		logger.info("===before lock===");
		// Blocks until a handler on the event thread unlocks, then unlocks at once because the
		// lock only serves as a signal; acquiring it also makes the handler's ErrorCode write
		// visible to this thread.
		lockValid.lock();
		logger.info("===after lock===");
		lockValid.unlock();
		logger.info("===after unlock===");

		logger.info("===RUN end===:"+ErrorCode);
		return ErrorCode;
	}

	/**
	 * create vcode
	 */
	public void create_vcode()
	{
		// Replaces vCode, so a previously shown image no longer matches what button_check_action
		// compares against.
		vCode = new ValidateCode(210, 50, 6, 50, 1);
	}

	/**
	 * draw
	 */
	public void draw()
	{
		logger.info("===draw lock===");
		// Stays held after draw returns; ReentrantLock must be unlocked by its owning thread, and
		// the handlers that unlock it also run on the event thread.
		lockValid.lock();
		
		mainFrame = new JFrame();
		
		logger.info("===draw 1===");
		mainFrame.setSize(210, 160);
		logger.info("===draw 2===");
		// Closing the window does nothing, so only submit or cancel can release the lock and let
		// run return.
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		logger.info("===draw 3===");
		mainFrame.setResizable(false);
		logger.info("===draw 4===");
		mainFrame.setTitle(res.getString("com.cg.jvc.title"));
		logger.info("===draw 5===");
		mainFrame.setLocationRelativeTo(null);

		logger.info("===draw 6===");
		picLabel = new JLabel(" ");
		
		logger.info("===draw 7===");
		create_vcode();
		logger.info("===draw 8===");
		ImageIcon icon = new ImageIcon((vCode.getBuffImg()));
		logger.info("===draw 9===");
		picLabel.setIcon(icon);
		
		logger.info("===draw 10===");
		button_submit = new JButton(res.getString("com.cg.jvc.submit"));
		logger.info("===draw 11===");
		button_submit.setPreferredSize(new Dimension(90, 28));
		logger.info("===draw 12===");
		button_reload = new JButton(res.getString("com.cg.jvc.reload"));
		logger.info("===draw 13===");
		button_reload.setPreferredSize(new Dimension(90, 28));
		logger.info("===draw 14===");
		button_cancel = new JButton(res.getString("com.cg.jvc.cancel"));
		logger.info("===draw 15===");
		button_cancel.setPreferredSize(new Dimension(90, 28));
		logger.info("===draw 16===");
		textfield = new JTextField("");
		logger.info("===draw 17===");
		textfield.setPreferredSize(new Dimension(90, 28));
		logger.info("===draw 18===");
		UppercaseDocumentFilter doc1 = new UppercaseDocumentFilter();
		logger.info("===draw 19===");
		((AbstractDocument) textfield.getDocument()).setDocumentFilter(doc1);
		logger.info("===draw 20===");
		
		mainFrame.getContentPane().setLayout(new FlowLayout());
		logger.info("===draw 21===");
		mainFrame.getContentPane().add(picLabel);

		logger.info("===draw 22===");
		Random ran=new Random(); 
		logger.info("===draw 23===");
		// arrange holds all 24 orderings of the digits 1 to 4, and one is picked at random; the
		// picture is always first. For head 3142, dividing by 1000, 100, 10 and 1 and taking each
		// result mod 10 gives 3, 1, 4, 2, which adds reload, textfield, cancel and submit in that
		// order.
		int head = arrange[ran.nextInt(arrange.length)];

		// each decimal digit of head picks the next component to add
		int maxPosition=1000;
		for (int idx=0; idx < 4; ++idx) {
			logger.info("===draw 24===");
			switch (head / maxPosition %10) {
			case 1:
				mainFrame.getContentPane().add(textfield);
				break;
			case 2:
				mainFrame.getContentPane().add(button_submit);
				break;
			case 3:
				mainFrame.getContentPane().add(button_reload);
				break;
			case 4:
				mainFrame.getContentPane().add(button_cancel);
				break;
			}
			maxPosition/=10;
		}
		button_submit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
				button_check_action(actionEvent);
			}
		});
		
		button_reload.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				button_reload_action(evt);
			}
		});

		button_cancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				button_cancel_action(evt);
			}
		});

		mainFrame.setAlwaysOnTop(true);
		mainFrame.setVisible(true);
		logger.info("===draw end===");
	}

	/**
	 * @param evt 
	 */
	void button_reload_action(ActionEvent evt) {
		// Shows a new code while the dialog stays open and the lock stays held, so the user can
		// try again without ending run.
		create_vcode();
		ImageIcon icon = new ImageIcon(vCode.getBuffImg());
		picLabel.setIcon(icon);
		mainFrame.update(picLabel.getGraphics());
	}

	/**
	 * @param evt 
	 * @return 0
	 */
	int button_cancel_action(ActionEvent evt) {
		mainFrame.dispose();
		ErrorCode = 5070;
		lockValid.unlock();
		return 0;
	}

	/**
	 * @param evt 
	 * @return 1 if the code matches, otherwise 2
	 */
	int button_check_action(ActionEvent evt) {
		// The comparison ignores case. Both branches dispose the frame and unlock, so a single
		// submit ends the dialog even when the answer is wrong.
		if (vCode.getCode().equalsIgnoreCase(textfield.getText())) 
		{
			mainFrame.dispose();
			ErrorCode = 0;
			lockValid.unlock();
			return 1;
		}

		mainFrame.dispose();
		ErrorCode = 5038;
		lockValid.unlock();
		return 2;
	}
}
