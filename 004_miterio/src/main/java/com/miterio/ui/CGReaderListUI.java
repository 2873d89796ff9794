/*
 * Shows a window for picking one reader name from a list and blocks the caller until OK or Cancel.
 * SetReaderList must come before Run, which loads the "locale" bundle and runs Create on the Swing
 * event thread through a privileged ReaderAction. Run then waits on a lock that Create took on
 * that thread until ButtonHandler releases it. GetReader and GetErrorCode give the result: 0 after
 * OK, 5070 after Cancel, 5005 for a missing or empty list. The lock and bundle are static and
 * shared by all instances.
 */
package com.miterio.ui;

import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class CGReaderListUI{	
	private JFrame mainframe = null;
	private JComboBox  combo = null;
	private JLabel hint = null;
	private JButton Jbtn_YES = null;
	private JButton Jbtn_NO = null;
	private ButtonHandler hbtHandler = null;
	private int ErrorCode = -1;	
	private String selectedReader = null;
	private String ReaderList[] = null;
	private static Lock lock = null;
    private static Locale locale = null;
    private static ResourceBundle res = null;
	
	/**
	 * The array itself is cast, so list must be a String[] at run time; an Object[] that merely
	 * holds strings throws ClassCastException.
	 */
	public void SetReaderList(Object list[])
	{
		ReaderList = (String[])list;
	}
	
	public String GetReader()
	{
		return selectedReader;
	}
	
	public int GetErrorCode()
	{
		return ErrorCode;
	}
	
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
	
	public int Run(String TopMostReader)
	{
		// Every trace line prints this one start time, since d is never refreshed, and the printf
		// calls add no line breaks.
		Date d = new Date();		
		System.out.printf("[%s] Run", d.toString());
		lock = new ReentrantLock();
		
		System.out.printf("[%s] after ReentrantLock", d.toString());
		
		if (locale != null)
        {
			System.out.printf("[%s] before ResourceBundle.getBundle", d.toString());
            res = ResourceBundle.getBundle("locale", locale);
            System.out.printf("[%s] after ResourceBundle.getBundle", d.toString());
        }
        else
        {
            try
            {
            	System.out.printf("[%s] before ResourceBundle.getBundle", d.toString());
                res = ResourceBundle.getBundle("locale");
                System.out.printf("[%s] after ResourceBundle.getBundle", d.toString());
            }
            catch (Exception ex)
            {
                locale = new Locale("en", "US");
                res = ResourceBundle.getBundle("locale", locale);
            }
        }
		
		// The bundle is loaded before this check, so a null or empty list returns 5005 without
		// building any window.
		if(ReaderList == null || ReaderList.length < 1)
		{
			ErrorCode = 5005;
			return ErrorCode;
		}
		
		try		
		{
			System.out.printf("[%s] before SwingUtilities.invokeAndWait", d.toString());
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run() 
				{					
					AccessController.doPrivileged(new ReaderAction(TopMostReader));
				}
			});
		}
		catch(Exception error)
		{
			// A failure on the event thread is only printed; the wait below then ends as soon as
			// the lock is free.
			error.printStackTrace();
		}
		System.out.printf("[%s] after SwingUtilities.invokeAndWait", d.toString());
		// Create has already filled the combo box, so the list is dropped here and each Run needs
		// a fresh SetReaderList or it returns 5005.
		ReaderList = null;
		
		// Blocks until the event thread, which took the lock in Create, releases it from
		// ButtonHandler.
		lock.lock();
		
		lock.unlock();
		System.out.printf("[%s] end", d.toString());
		return ErrorCode;
	}
	 class ReaderAction implements PrivilegedAction<Void>
	 {
		private String TopReader;
	    public ReaderAction(String str) {
	    	TopReader = str;
	    }
	    @Override
	    public Void run() 
	    {
	    	Create(TopReader);
	        return null;
	    }
	 }
	
	private void Create(String topReader)
	{
		lock.lock();
		
		mainframe = new JFrame();
		hint = new JLabel();
		Jbtn_YES = new JButton();
		Jbtn_NO = new JButton();
		hbtHandler = new ButtonHandler();
			
		Container contentPane = mainframe.getContentPane();
		
		mainframe.setTitle(res.getString("com.cg.ui.title_readerlist"));
		mainframe.setSize(230,132);
		mainframe.setLocation(300,200);
		mainframe.setResizable(false);
		mainframe.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		contentPane.setLayout(null);
		
		// Example with list {"A","B","C"} and topReader "b": A is added, B is inserted at index 0
		// giving B, A, then C is appended, so the box reads B, A, C. If several names match, the
		// last match ends up on top.
		if( (topReader != null) && (topReader.length() > 0) ) {
			combo = new JComboBox();
			for(int i = 0; i < ReaderList.length; i++) {
				if( ReaderList[i].equalsIgnoreCase( topReader ) ) {
					// Put the 'topReader' at the top index '0'.
					combo.insertItemAt( ReaderList[i], 0); 
				}
				else { combo.addItem( ReaderList[i] ); } 
			} 			
			// The first item added stays selected; select the one put on top.
			combo.setSelectedIndex(0);
		}
		else {	combo = new JComboBox( ReaderList ); }
				
		combo.setLocation(20,40);
		combo.setSize(190,30);
		contentPane.add(combo);
		
		hint.setText(res.getString("com.cg.ui.hint_readerlist"));
		hint.setLocation(20, 10);
		hint.setSize(190,20);
		hint.setFont(new Font("Serif",Font.BOLD,13));
		contentPane.add(hint);
				
		Jbtn_YES.setText(res.getString("com.cg.ui.ok"));
		Jbtn_YES.setLocation(12, 80);
		Jbtn_YES.setSize(90,20);
		Jbtn_YES.addActionListener(hbtHandler);
		contentPane.add(Jbtn_YES);
		
		Jbtn_NO.setText(res.getString("com.cg.ui.cancel"));
		Jbtn_NO.setLocation(132, 80);
		Jbtn_NO.setSize(90,20);
		Jbtn_NO.addActionListener(hbtHandler);
		contentPane.add(Jbtn_NO);
		
		mainframe.setAlwaysOnTop(true);
		
		mainframe.setVisible(true);
		
	}

	
    private class ButtonHandler implements ActionListener
	{
    	@Override
		public void actionPerformed(ActionEvent event)
		{
    		if(event.getSource() == Jbtn_YES)
    		{	
				mainframe.dispose();
				// Cancel below leaves selectedReader with whatever it held before, so only
				// ErrorCode tells the two outcomes apart.
				selectedReader = (String)combo.getSelectedItem();
				ErrorCode = 0;
				lock.unlock();
    		}
    		else
			if(event.getSource() == Jbtn_NO)
    		{
    			mainframe.dispose();
    			ErrorCode = 5070;
    			lock.unlock();
    		}
		}
	}	
}
