/*
 * Stand-in for the installer maker's dialog shell ("the Graphical Shell"), which is not to be had:
 * a small Swing replacement written from MSI_Director's calls, with only the members that it calls.
 * Resources are paths from the class path's root. An .html page shows its ${name}s replaced by the
 * properties and waits for one of its buttons; a .png is shown alone until a click or its timeout.
 */
package com.mentor.install.toolkit.customdialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class DirectorHelper {

  public static final String PROPERTY_TIMEOUT = "timeout";
  public static final String PROPERTY_WIZARD = "wizard";
  public static final String PROPERTY_UNRESIZABLE = "unresizable";
  public static final String PROPERTY_FORCE_PAGE_REPACKING = "forcePageRepacking";
  public static final String PROPERTY_PREFERRED_WIDTH = "preferredWidth";
  public static final String PROPERTY_PREFERRED_HEIGHT = "preferredHeight";
  public static final String PROPERTY_HEADER = "header";
  public static final String PROPERTY_BTN_SET = "buttonSet";
  public static final String PROPERTY_BTN_SET_FOCUS = "buttonSetFocus";

  // the buttons, one bit each, in the order they stand on a page
  private static final int[] BUTTONS = {2, 4, 8, 16, 64, 128, 256};
  private static final String[] LABELS = {"Back", "Next", "Yes", "No", "Cancel", "OK", "Finish"};
  // an image with no PROPERTY_TIMEOUT closes after this many milliseconds
  private static final long IMAGE_TIMEOUT = 3000;

  private static final Map<Object, Object> properties = new HashMap<>();
  private static JFrame wizard;

  public static void init() {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception ex) {
      // keep Swing's own look
    }
  }

  public static void clearProperties() {
    properties.clear();
  }

  public static void setProperty(String key, String value) {
    properties.put(key, value);
  }

  public static int showDialog(String resource) {
    return showDialog(resource, new HashMap<>());
  }

  /** Shows the resource and returns the bit of the button pressed, or -1 when it can't be found. */
  public static int showDialog(String resource, Map<?, ?> map) {
    Map<Object, Object> p = new HashMap<>(properties);
    p.putAll(map);
    ClassLoader loader = DirectorHelper.class.getClassLoader();
    URL url = loader.getResource(resource);
    if (url == null) return -1;
    BlockingQueue<Integer> pressed = new ArrayBlockingQueue<>(1);
    try {
      if (resource.endsWith(".png")) {
        JWindow window = new JWindow();
        SwingUtilities.invokeAndWait(() -> {
          JLabel image = new JLabel(new ImageIcon(url));
          image.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) { pressed.offer(0); }
          });
          window.add(image);
          window.pack();
          window.setLocationRelativeTo(null);
          window.setVisible(true);
        });
        Object timeout = p.get(PROPERTY_TIMEOUT);
        pressed.poll(timeout == null ? IMAGE_TIMEOUT : Long.parseLong(timeout.toString()),
          TimeUnit.MILLISECONDS);
        SwingUtilities.invokeAndWait(window::dispose);
        return 0;
      }
      String page = new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
      page = Pattern.compile("\\$\\{(\\w+)}").matcher(page).replaceAll(name ->
        Matcher.quoteReplacement(String.valueOf(p.getOrDefault(name.group(1), ""))));
      // each image of the page is a path from the class path's root too
      Matcher img = Pattern.compile("src=\"([^\"]*)\"").matcher(page);
      StringBuilder html = new StringBuilder();
      while (img.find()) {
        URL image = loader.getResource(img.group(1));
        if (image == null) return -1;
        img.appendReplacement(html, Matcher.quoteReplacement("src=\"" + image + "\""));
      }
      img.appendTail(html);
      SwingUtilities.invokeAndWait(() -> showPage(p, html.toString(), pressed));
      return pressed.take();
    } catch (Exception ex) {
      throw new IllegalStateException("Cannot show " + resource, ex);
    }
  }

  private static void showPage(Map<Object, Object> p, String html, BlockingQueue<Integer> pressed) {
    boolean inWizard = "true".equals(p.get(PROPERTY_WIZARD));
    JFrame frame = inWizard && wizard != null ? wizard : new JFrame();
    boolean opened = frame != wizard;
    if (inWizard) wizard = frame;

    String header = String.valueOf(p.getOrDefault(PROPERTY_HEADER, ""));
    JLabel title = new JLabel(header);
    title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
    JEditorPane text = new JEditorPane("text/html", html);
    text.setEditable(false);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    int set = Integer.parseInt(String.valueOf(p.get(PROPERTY_BTN_SET)));
    String focus = String.valueOf(p.get(PROPERTY_BTN_SET_FOCUS));
    JButton focused = null;
    for (int i = 0; i < BUTTONS.length; i++) {
      int bit = BUTTONS[i];
      if ((set & bit) == 0) continue;
      JButton button = new JButton(LABELS[i]);
      button.addActionListener(e -> {
        if (frame != wizard) frame.dispose();
        pressed.offer(bit);
      });
      buttons.add(button);
      if (focus.equals(Integer.toString(bit))) focused = button;
    }
    JPanel content = new JPanel(new BorderLayout(8, 8));
    content.add(title, BorderLayout.NORTH);
    content.add(new JScrollPane(text), BorderLayout.CENTER);
    content.add(buttons, BorderLayout.SOUTH);

    frame.setTitle(header);
    frame.setContentPane(content);
    frame.getRootPane().setDefaultButton(focused);
    if (opened) {
      frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      frame.setResizable(!"true".equals(p.get(PROPERTY_UNRESIZABLE)));
      if (p.containsKey(PROPERTY_PREFERRED_WIDTH) && p.containsKey(PROPERTY_PREFERRED_HEIGHT))
        frame.setPreferredSize(new Dimension(
          Integer.parseInt(p.get(PROPERTY_PREFERRED_WIDTH).toString()),
          Integer.parseInt(p.get(PROPERTY_PREFERRED_HEIGHT).toString())));
      frame.pack();
      frame.setLocationRelativeTo(null);
      frame.setVisible(true);
    } else if ("true".equals(p.get(PROPERTY_FORCE_PAGE_REPACKING))) {
      frame.pack();
    } else {
      frame.revalidate();
    }
    if (focused != null) focused.requestFocusInWindow();
  }

  /** Closes the wizard's window; a later showDialog opens a new one. */
  public static void dismiss() {
    // on the EDT, where showPage and the buttons read wizard, ahead of any later page
    SwingUtilities.invokeLater(() -> {
      if (wizard != null) wizard.dispose();
      wizard = null;
    });
  }

  /** Shows the throwable in an error dialog and returns when its OK is pressed. */
  public static void interceptError(Throwable t) {
    JOptionPane.showMessageDialog(null, t.toString(), "Error", JOptionPane.ERROR_MESSAGE);
  }
}
