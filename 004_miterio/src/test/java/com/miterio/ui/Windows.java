package com.miterio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper: runs a blocking component call on its own thread, finds the window it opens and
 * drives its controls on the event thread, as a user would.
 */
public class Windows {

	private static final ExecutorService CALLS = Executors.newCachedThreadPool();

	public static <T> Future<T> async(Callable<T> call) {
		return CALLS.submit(call);
	}

	/** The showing window with that title (null: the first showing window without a title). */
	public static Window window(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				String t = (w instanceof Frame) ? ((Frame) w).getTitle() : null;
				if (w.isShowing() && (title == null ? t == null : title.equals(t))) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window " + title);
	}

	public static boolean anyShowing() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/** The components of that type, top to bottom, then left to right. */
	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(root, type, found);
		found.sort(Comparator.<T>comparingInt(c -> c.getY()).thenComparingInt(c -> c.getX()));
		return found;
	}

	private static <T extends Component> void collect(Container root, Class<T> type, List<T> found) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				collect((Container) c, type, found);
			}
		}
	}

	public static AbstractButton button(Container root, String text) {
		for (AbstractButton b : all(root, AbstractButton.class)) {
			if (text.equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError("no button " + text);
	}

	public static void click(Container root, String... texts) throws Exception {
		for (String text : texts) {
			click(button(root, text));
		}
	}

	public static void click(AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(button::doClick);
	}

	public static void type(JTextComponent field, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}
}
