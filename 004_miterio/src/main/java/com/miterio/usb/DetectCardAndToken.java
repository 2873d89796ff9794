/*
 * Guides the user through removing and reinserting a card or token in a named reader, optionally
 * followed by a fixed waiting period, and returns a result code. run_detect decodes its limits and
 * has Setup build a picture window and start a one-second Swing timer. It then probes the reader
 * through CGGPKICryptJNI to choose the order of remove and insert phases. Each phase runs detect
 * on the event thread, which takes the lock. The caller then blocks on that lock until the timer
 * sees the wanted state, the countdown runs out, or Cancel is pressed.
 */
package com.miterio.usb;

import com.miterio.crypto.CGGPKICryptJNI;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class DetectCardAndToken
{

	private CGGPKICryptJNI cgp11jni = null;

	private javax.swing.JWindow frame = null;

	private javax.swing.JLabel down = null;

	private javax.swing.Timer timer = null, delayTimer = null;

	private javax.swing.JButton cel = null;

	private javax.swing.JLabel hint = null;

	private javax.swing.JLabel bgLabel = null;
	
	private String CardName = null;
	
	private String ReaderName = null;

	/**
	 * Seconds left for all remove and insert phases together; it is set once in run_detect and not
	 * reset between phases.
	 */
	private int ReplugTime = 0;

	private int DelayTime = 0;

	/**
	 * Selects which probe the timer runs on each tick; run_detect sets it before each phase.
	 */
	private int dType = 0;

	private Lock lock = null;

	private int ErrorCode = -1;

	private static Locale locale = null;

	private static ResourceBundle res = null;
	
	static final int CARD_USAGE_DETECT_INSERT = 1;
	
	static final int CARD_USAGE_DETECT_REMOVE = 0;
	
	static final int CARD_USAGE_DETECT_DELAY  = 2;
	
	static final int CARD_MECH_DETECT_REPLUG   = 1;
	
	static final int CARD_MECH_DETECT_REPLUG2  = 2;
	
	class DetectAction implements PrivilegedAction<Void> {		
	    @Override
	    public Void run() 
	    {
	    	SetUI();
	        return null;
	    }
	}

	public DetectCardAndToken()
	{
		cgp11jni = new CGGPKICryptJNI();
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
    
	public int run_detect(String ReaderName, String CardName, int opType, int limitReplug)
	{
		int rtn1 = 5001, rtn2 = 5001;
		
		this.CardName = CardName;
		
		this.ReaderName = ReaderName;
		
		// The low byte plus one gives the replug seconds and the next byte plus one the delay
		// seconds. Example: limitReplug 0x0A1E gives ReplugTime 31 and DelayTime 11. A low byte of
		// 0 gives 1, which the check below turns into 99999; the label then stays blank until the
		// count falls to 255.
		this.ReplugTime = (limitReplug & 0xff) + 1;

		this.DelayTime = ((limitReplug >> 8) & 0xff) + 1;

		if((this.ReplugTime & 0xff) == CARD_MECH_DETECT_REPLUG)
		{
			this.ReplugTime = 99999;
		}
		Setup();
		
		// Both remove probes returning 0 means nothing is in the reader, so the user inserts,
		// removes and inserts again; otherwise the card must come out first and then go back in.
		// Types 1 and 0 take this same path.
		if( (opType == CARD_USAGE_DETECT_INSERT) || (opType == CARD_USAGE_DETECT_REMOVE) )
		{
			rtn1 = cgp11jni.DetectTokenRemove(ReaderName);
			rtn2 = cgp11jni.DetectCardRemove(ReaderName);
			System.out.println(rtn1);
			System.out.println(rtn2);
			if( (rtn1 == 0) && (rtn2 == 0))
			{
				dType = CARD_USAGE_DETECT_INSERT;
				invokeInsert();
				
				if(ErrorCode != 0)
					return ErrorCode;
				
				dType = CARD_USAGE_DETECT_REMOVE;
				invokeRemove();
				
				if(ErrorCode != 0)
					return ErrorCode;
				
				dType = CARD_USAGE_DETECT_INSERT;
				invokeInsert();
			}
			else
			{
				dType = CARD_USAGE_DETECT_REMOVE;
				invokeRemove();
				if(ErrorCode != 0)
					return ErrorCode;
				dType = CARD_USAGE_DETECT_INSERT;
				invokeInsert();
			}
		}
		else
		if(opType == CARD_USAGE_DETECT_DELAY)
		{
			rtn1 = cgp11jni.DetectTokenRemove(ReaderName);
			rtn2 = cgp11jni.DetectCardRemove(ReaderName);
			System.out.println(rtn1);
			System.out.println(rtn2);
			if( (rtn1 == 0) && (rtn2 == 0))
			{
				dType = CARD_USAGE_DETECT_INSERT;
				invokeInsert();				
			}
			else
			{
				dType = CARD_USAGE_DETECT_REMOVE;
				invokeRemove();
				if(ErrorCode != 0)
					return ErrorCode;
				dType = CARD_USAGE_DETECT_INSERT;
				invokeInsert();
			}
		}
		else
		{
			ErrorCode = 5005;
		}
		
		timer.stop();
		
		// A delay byte of 0 makes DelayTime 1, which skips this phase.
		if( (ErrorCode == 0) && (DelayTime > 1))
		{
			dType = CARD_USAGE_DETECT_DELAY;
			down.setText("");
			SetDelayTimer();
			invokeDelayWait();
			delayTimer.stop();
		}
		
		TearDown();

		return ErrorCode;
	}

	/**
	 * Shows the insert prompt on the event thread, where detect takes the lock, then blocks until
	 * the timer or Cancel releases it; the remove and delay methods below work the same way.
	 */
	private void invokeInsert()
	{
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					detect(CARD_USAGE_DETECT_INSERT);
				}
			});
		} catch (Exception error)
		{
			error.printStackTrace();
		}

		lock.lock();

		lock.unlock();
	}

	private void invokeRemove()
	{
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					detect(CARD_USAGE_DETECT_REMOVE);
				}
			});
		} catch (Exception error)
		{
			error.printStackTrace();
		}

		lock.lock();

		lock.unlock();
	}
	
	private void invokeDelayWait()
	{
		try
		{
			SwingUtilities.invokeAndWait(new Runnable()
			{
				@Override
				public void run()
				{
					detect(CARD_USAGE_DETECT_DELAY);
				}
			});
		} catch (Exception error)
		{
			error.printStackTrace();
		}

		lock.lock();

		lock.unlock();
	}

	private void Setup()
	{
		lock = new ReentrantLock();

		if (locale != null)
		{
			res = ResourceBundle.getBundle("locale", locale);
		} else
		{
			try
			{
				res = ResourceBundle.getBundle("locale");
			} catch (Exception ex)
			{
				locale = new Locale("en", "US");
				res = ResourceBundle.getBundle("locale", locale);
			}
		}

		frame = new javax.swing.JWindow();

		SetTimer();

		// SetUI runs here on the calling thread, not the event thread, after the timer has already
		// started.
		AccessController.doPrivileged(new DetectAction());
	}

	private void TearDown()
	{
		frame.dispose();

		lock.lock();

		lock.unlock();
	}

	private void SetTimer()
	{
		down = new javax.swing.JLabel("");
		down.setFont(new Font(null, Font.BOLD, 16));
		down.setBounds(180, 40, 100, 100);
		down.setHorizontalAlignment(javax.swing.JLabel.RIGHT);

		frame.getContentPane().setLayout(null);
		frame.getContentPane().add(down);

		timer = new javax.swing.Timer(1000, new ActionListener()
		{
			int rtn1 = 5001, rtn2 = 5001;
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Thread.sleep(0);
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				// Counts one tick per second; a tick at 0 or below that finds no card ends the wait with 5073.
				ReplugTime--;
				if (ReplugTime <= 255)
				{
					down.setText(Integer.toString(ReplugTime));
				}
				frame.toFront();
				frame.repaint();

				if (dType == CARD_USAGE_DETECT_INSERT)
				{					
					rtn1 = cgp11jni.DetectToken(ReaderName);					
					rtn2 = cgp11jni.DetectCard(ReaderName);
					
					System.out.println("Insert");
					
					System.out.println(rtn1);
					
					System.out.println(rtn2);
					
					// Insertion counts when either the token or the card probe returns 0. Removal
					// below needs both to return 0, since OR-ing the two codes gives 0 only then.
					ErrorCode = ( (rtn1 == 0) ? rtn1 : rtn2 );
					
					if(ErrorCode == 0)
					{
						rtn1 = rtn2 = 5001;
						// Unlocking here works because Swing timers fire on the event thread,
						// which took the lock in detect; the timer keeps running into the next
						// phase.
						lock.unlock();
					}
					else if (ReplugTime <= 0)
					{
						timer.stop();
						ErrorCode = 5073;
						frame.dispose();
						lock.unlock();
					}
				} else
				{
					rtn1 = cgp11jni.DetectTokenRemove(ReaderName);
					rtn2 = cgp11jni.DetectCardRemove(ReaderName);
					
					System.out.println("remove");
					
					System.out.println(rtn1);
					
					System.out.println(rtn2);
					
					ErrorCode = rtn1 | rtn2;
					
					if(ErrorCode == 0)
					{
						rtn1 = rtn2 = 5001;
						lock.unlock();
					}
					else if (ReplugTime <= 0)
					{
						timer.stop();
						ErrorCode = 5073;
						frame.dispose();
						lock.unlock();
					}
				}
			}
		});

		timer.start();
	}
	
	private void SetDelayTimer()
	{
		delayTimer = new javax.swing.Timer(1000, new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					Thread.sleep(0);
				} catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}

				// Example: DelayTime 11 reaches 0 on the eleventh tick, and the wait then ends
				// with ErrorCode 0.
				--DelayTime;
					down.setText(Integer.toString(DelayTime));
				frame.toFront();
				frame.repaint();

				if(DelayTime == 0)
				{
					delayTimer.stop();
					ErrorCode = 0;
					frame.dispose();
					lock.unlock();
				}
				else
				{
					System.out.println("time = " + DelayTime);
				}
			}
		});
		
		delayTimer.start();
	}
	private void SetUI()
	{
		// The image only sets the button's size; no icon is put on the button, which shows text.
		ImageIcon img_btn_c = new ImageIcon(getClass().getResource("btn_c.JPG"));

		cel = new javax.swing.JButton();
		cel.setText(res.getString("com.cg.usb.cancel"));
		frame.getContentPane().setLayout(null);
		cel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		cel.setVerticalTextPosition(javax.swing.SwingConstants.CENTER);
		cel.setForeground(Color.GRAY);
		cel.setFont(new Font("Arial", Font.BOLD, 12));

		cel.setPreferredSize(new Dimension(img_btn_c.getIconWidth() + 2, img_btn_c
				.getIconHeight() + 4));
		cel.setBounds(240, 110, img_btn_c.getIconWidth(), img_btn_c
				.getIconHeight());
		cel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Ends the current wait with 5070 and stops the detection timer.
				if (cel.getText().equals(res.getString("com.cg.usb.cancel")))
				{
					timer.stop();
					frame.dispose();

					ErrorCode = 5070;
					lock.unlock();
				}

			}
		});
		frame.getContentPane().add(cel);

		hint = new javax.swing.JLabel("");
		frame.getContentPane().setLayout(null);
		hint.setBounds(170, 40, 250, 20);
		frame.getContentPane().add(hint);

		bgLabel = new javax.swing.JLabel();
		// Setting Background Image Location to JRootPane
		frame.getLayeredPane().setLayout(null);
		// The picture sits on the lowest layer of the layered pane and the content pane is made
		// see-through, so the countdown, hint and button draw over it.
		frame.getLayeredPane().add(bgLabel, new Integer(Integer.MIN_VALUE));

		((javax.swing.JPanel) frame.getContentPane()).setOpaque(false);
		frame.setAlwaysOnTop(true);
		frame.setVisible(true);

	}

	// Shows the insert, remove or wait prompt for the given mode.
	private void detect(int mode)
	{		
		ImageIcon img = null;

		lock.lock();

		// Insert and the delay wait share the first picture and remove uses the second; the window
		// is then sized to the picture and centred on the screen.
		if (mode == CARD_USAGE_DETECT_INSERT)
		{
			img = new ImageIcon(getClass().getResource("BSP_1.jpg"));
		} else if (mode == CARD_USAGE_DETECT_REMOVE)
		{
			img = new ImageIcon(getClass().getResource("BSP_2.jpg"));
		} else
		{
			img = new ImageIcon(getClass().getResource("BSP_1.jpg"));
		}

		bgLabel.setIcon(img);
		bgLabel.setBounds(0, 0, img.getIconWidth(), img.getIconHeight());

		frame.setSize(img.getIconWidth(), img.getIconHeight());

		frame.setLocationRelativeTo(null);

		frame.toFront();
		frame.repaint();

		if (mode == CARD_USAGE_DETECT_INSERT)
		{
			hint.setText(res.getString("com.cg.usb.hintInsert") + CardName);
		} else if (mode == CARD_USAGE_DETECT_REMOVE)
		{
			hint.setText(res.getString("com.cg.usb.hintRemove") + CardName);
		} else
		{
			hint.setText(res.getString("com.cg.usb.detect") + CardName);
		}
	}

}
