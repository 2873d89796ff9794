/*
 * Shows a small password window and blocks the calling thread until the user answers, then returns
 * the typed text or null. Run loads the "locale" resource bundle and has Create build the window
 * on the Swing event thread. Create takes a lock on that thread, and Run waits on that lock until
 * ButtonHandler, also on the event thread, records the result and releases it. Run must be called
 * off the event thread, because invokeAndWait cannot be used from it. After Run returns,
 * GetErrorCode tells OK, Cancel and failure apart.
 */
package com.miterio.ui;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

public class CGPasswordUI{
	
	private JFrame mainframe = null;
	private JLabel Jlb_PW = null;
	private JPasswordField jpw = null;
	private JButton Jbtn_YES = null;
	private JButton Jbtn_NO = null;
	private ButtonHandler hbtHandler = null;
	/**
	 * Stays -1 until a button is pressed. It is 0 after OK and 5070 after Cancel, 5001 if the prompt
	 * could not be shown.
	 */
	private int ErrorCode = -1;	
	private String password = null;
	/**
	 * The lock is each prompt's own and is replaced on each Run. The static fields below are shared
	 * by every instance, so setLanguage affects all later prompts.
	 */
	private Lock lock = null;
    private static Locale locale = null;
    private static ResourceBundle res = null;
	
	public int GetErrorCode()
	{
		return ErrorCode;
	}
	

    /**
     * Matches lang case-insensitively: "jp" gives ja_JP, "big5" zh_TW, "gb" zh_CN, and anything
     * else en_US. It always returns 0, and lang must not be null because the match is called on
     * it.
     */
    public int setLanguage(String lang)
    {
        if (lang.equalsIgnoreCase("jp"))
        {
            locale = new Locale("ja", "JP");
        }
        else if (lang.equalsIgnoreCase("big5"))
        {
            locale = new Locale("zh", "TW");
        }
        else if (lang.equalsIgnoreCase("gb"))
        {
            locale = new Locale("zh", "CN");
        }
        else
        {
            locale = new Locale("en", "US");//item message by english
        }

        return 0;
    }
    
	public String Run()
	{				
		lock = new ReentrantLock();		
		
		// With no language set, the default-locale bundle is tried first; if that lookup throws,
		// en_US is stored in the static locale, so later prompts go straight to the first branch.
		if (locale != null)
        {
            res = ResourceBundle.getBundle("locale", locale);
        }
        else
        {
            try
            {
                res = ResourceBundle.getBundle("locale");
            }
            catch (Exception ex)
            {
                locale = new Locale("en", "US");
                res = ResourceBundle.getBundle("locale", locale);
            }
        }
		
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run() 
				{
					Create();
				}
			});
		}
		catch(Exception error)
		{
			error.printStackTrace();
			// The event thread may still hold the lock, so the failure is returned at once.
			ErrorCode = 5001;
			return null;
		}
		
		// Create left the lock held by the event thread, so this blocks until a button handler
		// releases it; the unlock right after gives it back at once.
		lock.lock();
		
		lock.unlock();
		
		return password;
	}
		
	private void Create()
	{
		// Taken on the event thread and still held after Create returns. ButtonHandler can release
		// it only because it runs on that same owning thread.
		lock.lock();
		
		mainframe = new JFrame();
		Jlb_PW = new JLabel();
		jpw = new JPasswordField(16);
		Jbtn_YES = new JButton();
		Jbtn_NO = new JButton();
		hbtHandler = new ButtonHandler();
			
		Container contentPane = mainframe.getContentPane();		
		
		mainframe.setTitle(res.getString("com.cg.ui.title"));
		mainframe.setSize(200,90);
		mainframe.setLocation(300,200);
		mainframe.setResizable(false);
		// The title-bar close does nothing, so OK, Enter in the field and Cancel are the only ways
		// to end the wait in Run.
		mainframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		contentPane.setLayout(null);
			
		Jlb_PW.setText(res.getString("com.cg.ui.pin"));
		Jlb_PW.setLocation(20, 10);
		Jlb_PW.setSize(80,20);
		Jlb_PW.setFont(new Font("Serif",Font.BOLD,16));
		contentPane.add(Jlb_PW);
				
		jpw.setLocation(90, 10);
		jpw.setSize(100,20);
		jpw.setEchoChar('*');
		jpw.setText("");
		password = null;
		contentPane.add(jpw);
		jpw.addActionListener(hbtHandler);
		
		Jbtn_YES.setText(res.getString("com.cg.ui.ok"));
		Jbtn_YES.setLocation(10, 40);
		Jbtn_YES.setSize(80,20);
		Jbtn_YES.addActionListener(hbtHandler);
		contentPane.add(Jbtn_YES);
		
		Jbtn_NO.setText(res.getString("com.cg.ui.cancel"));
		Jbtn_NO.setLocation(100, 40);
		Jbtn_NO.setSize(80,20);
		Jbtn_NO.addActionListener(hbtHandler);
		contentPane.add(Jbtn_NO);
		
		mainframe.setVisible(true);
	}

    private class ButtonHandler implements ActionListener
	{
    	@Override
		public void actionPerformed(ActionEvent event)
		{
    		// The password is copied into a String before the unlock, so Run can read it as soon
    		// as its wait ends.
    		if(event.getSource() == Jbtn_YES || event.getSource() == jpw)
    		{
    			mainframe.dispose();
    	        password = new String(jpw.getPassword());
    	        ErrorCode = 0;
    			lock.unlock();
    		}
    		else
    		if(event.getSource() == Jbtn_NO)
    		{
    			mainframe.dispose();
    			password = null;
    			ErrorCode = 5070;
    			lock.unlock();
    		}
		}
	}
}
