/*
 * Runs a captcha check across two threads. The caller may set the language first; run then loads
 * the resource bundle, builds the window on the Swing thread through invokeAndWait, and blocks on
 * a lock that draw took there. The button handlers, which also run on the Swing thread, record a
 * result in ErrorCode and release that lock, which lets run return the result. vCode, the Swing
 * widgets, lockValid and ErrorCode are shared between run and the handlers.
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

/**
 * Shows a captcha window on the Swing thread and blocks the calling thread until the user submits
 * or cancels. run() returns 0 for a match, 5038 for a mismatch, 5070 for cancel, and 5001 if the
 * window could not be drawn.
 */
public class ValidateCodeTest
{

    /**
     * Wraps draw so it can run inside AccessController.doPrivileged; the Void result is always
     * null.
     */
    class CaptchaAction implements PrivilegedAction<Void>
    {

        @Override
        public Void run()
        {
            draw();
            return null;
        }
    }
    /**
     * Each of the 24 entries is a different ordering of the digits 1 to 4, read from the thousands
     * place down: 1 stands for the text field, 2 for submit, 3 for reload and 4 for cancel.
     */
    private int arrange[] =
    {
        1234, 1243, 1324, 1342, 1423, 1432,
        2134, 2143, 2314, 2341, 2413, 2431,
        3124, 3142, 3214, 3241, 3412, 3421,
        4123, 4132, 4213, 4231, 4321, 4312
    };
    private ValidateCode vCode = null;
    private JFrame mainFrame;
    private JLabel picLabel;
    private JTextField textfield;
    private JButton button_submit;
    private JButton button_reload;
    private JButton button_cancel;
    private Lock lockValid = null;
    private Locale locale = null;
    private ResourceBundle res = null;
    /**
     * Stays -1 until a button handler overwrites it.
     */
    private int ErrorCode = -1;

    /**
     * lang must not be null. "jp", "big5" and "gb" are matched without regard to case, anything
     * else selects en_US, and 0 is returned in every case. The chosen locale takes effect at the
     * next run.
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
            locale = new Locale("en", "US");
        }

        return 0;

    }

    public int run()
    {
        // A fresh lock for each call, so draw and the handlers of this run use this lock and not
        // one left from an earlier call.
        lockValid = new ReentrantLock();

        if (locale != null)
        {
            res = ResourceBundle.getBundle("locale", locale);
        }
        else
        {
            try
            {
                // With no language set, the default locale is tried first. If that bundle cannot
                // be loaded, en_US is tried, and a failure there leaves run with the exception.
                res = ResourceBundle.getBundle("locale");
            }
            catch (Exception ei)
            {
                locale = new Locale("en", "US");
                res = ResourceBundle.getBundle("locale", locale);
            }
        }
        // invokeAndWait returns once draw has run and taken the lock on the Swing thread, while
        // the window stays open. If drawing fails, the Swing thread may still hold the lock, so
        // 5001 is returned without waiting.
        try
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                @Override
                public void run()
                {
                    AccessController.doPrivileged(new CaptchaAction());
                }
            });
        }
        catch (Exception ei)
        {
            ei.printStackTrace();
            return 5001;
        }

        // Blocks until the dialog's lock is released by submit or cancel
        lockValid.lock();
        // Released at once, because the lock serves only as a signal that a handler has finished.
        lockValid.unlock();

        return ErrorCode;
    }

    public void create_vcode()
    {
        // Replaces vCode, so submit always compares against the code behind the image shown last.
        vCode = new ValidateCode(210, 50, 6, 50, 1);
    }

    public void draw()
    {
        // Taken first, on the Swing thread, so the lock call in run cannot pass until a button
        // handler releases it. That handler also runs on the Swing thread, as a ReentrantLock must
        // be unlocked by the thread that holds it.
        lockValid.lock();
        mainFrame = new JFrame();
        mainFrame.setSize(210, 160);
        // Closing from the title bar does nothing, so only the three buttons end the dialog and
        // release the lock.
        mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mainFrame.setResizable(false);
        mainFrame.setTitle(res.getString("com.cg.jvc.title"));
        // Called after setSize, so centering on the screen uses the final size.
        mainFrame.setLocationRelativeTo(null);

        picLabel = new JLabel(" ");
        create_vcode();
        ImageIcon icon = new ImageIcon(vCode.getBuffImg());
        picLabel.setIcon(icon);

        button_submit = new JButton(res.getString("com.cg.jvc.submit"));
        button_submit.setPreferredSize(new Dimension(90, 28));

        button_reload = new JButton(res.getString("com.cg.jvc.reload"));
        button_reload.setPreferredSize(new Dimension(90, 28));

        button_cancel = new JButton(res.getString("com.cg.jvc.cancel"));
        button_cancel.setPreferredSize(new Dimension(90, 28));

        textfield = new JTextField("");
        textfield.setPreferredSize(new Dimension(90, 28));
        UppercaseDocumentFilter udf = new UppercaseDocumentFilter();
        ((AbstractDocument) textfield.getDocument()).setDocumentFilter(udf);

        mainFrame.getContentPane().setLayout(new FlowLayout());

        mainFrame.getContentPane().add(picLabel);

        // Add the input field and buttons in a random order
        Random r = new Random();
        int temp = 1000;
        // Example: the entry 3142 gives 3142/1000 = 3 (reload), 3142/100 % 10 = 1 (text field),
        // 3142/10 % 10 = 4 (cancel) and 3142 % 10 = 2 (submit). The picture label is always added
        // before these.
        int number = arrange[(r.nextInt(arrange.length))];
        for (int i = 0; i < 4; i++)
        {
            switch ((number / temp) % 10)
            {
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
            temp /= 10;
        }

        button_submit.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                button_check_action(ev);
            }
        });
        button_reload.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                button_reload_action(ev);
            }
        });
        button_cancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ev)
            {
                button_cancel_action(ev);
            }
        });
        mainFrame.setAlwaysOnTop(true);
        mainFrame.setVisible(true);
    }

    void button_reload_action(ActionEvent ev)
    {
        // Reload draws a new code and image but leaves ErrorCode and the lock alone, so run keeps
        // waiting.
        create_vcode();
        ImageIcon icon = new ImageIcon(vCode.getBuffImg());
        picLabel.setIcon(icon);
        mainFrame.update(picLabel.getGraphics());
    }

    int button_cancel_action(ActionEvent ev)
    {
        mainFrame.dispose();
        // ErrorCode is set before unlock, so run sees the value once it acquires the lock.
        ErrorCode = 5070;
        lockValid.unlock();
        return 0;
    }

    int button_check_action(ActionEvent ev)
    {
        // The field already holds capitals, and the comparison ignores case as well. A wrong
        // answer also closes the window, so the user gets one attempt per run.
        if (vCode.getCode().equalsIgnoreCase(textfield.getText()))
        {
            mainFrame.dispose();
            ErrorCode = 0;
            lockValid.unlock();
            return 1;
        }
        else
        {
            mainFrame.dispose();
            ErrorCode = 5038;
            lockValid.unlock();
            return 2;
        }
    }

}
