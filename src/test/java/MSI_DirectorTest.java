/*
 * Runs MSI_Director in a child JVM for each test case and checks the pages it shows and the files
 * it leaves. media copies stubs/media into a fresh folder and writes its properties and jar there.
 * run starts the child from / with this class's main and collects the lines the child prints that
 * start with "page: ". In the child, a Swing Timer prints each newly shown content pane and clicks
 * the next button named in args[0]. The tests then match pages by substring with assertPages, and
 * check the target folder or standins.log.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs MSI_Director as its installer does: a JVM for each case, started from /, with the jar in
 * tmp/<pid>/ of a copy of the stand-in media. Its main is this class's, which prints each page and
 * presses the buttons named to it by their labels, as a user would.
 */
class MSI_DirectorTest {

  /**
   * VISUALIZER has no productFullName, so a test that checks the welcome heading appends one.
   */
  static final String MODELSIM = "product=ModelSim\nproductVersion=10.7\nproductFullName=ModelSim PE 10.7";
  static final String VISUALIZER = "product=Visualizer\nproductType=VS-64";
  /**
   * Absolute because the child runs from /, where a relative -src path would resolve against the
   * root.
   */
  static final String SET = Path.of("stubs/iset/modelsim.mib").toAbsolutePath().toString();

  @TempDir Path dir;

  /** A folder for one run: media/, a copy of the stand-in media with these properties, and target/. */
  Path media(String properties) throws Exception {
    // The 7 in tmp/7 matches the MG_INSTALL_PID that run sets for the child.
    Path run = Files.createTempDirectory(dir, "run"), jar = run.resolve("media/tmp/7/MSI_Director.jar");
    // waitFor makes the copy finish before the properties file is written into it.
    new ProcessBuilder("cp", "-r", "stubs/media", run.toString()).start().waitFor();
    // targetPath points inside this run's folder, so the tests can check what was or was not
    // installed under run/target.
    Files.writeString(run.resolve("media/tmp/MIPModelSim.properties"),
      properties + "\ntargetPath=" + run.resolve("target"));
    // Starting with no log keeps the exact log comparisons in driversInstallThenRebootOrNot from
    // seeing commands of earlier copies.
    Files.deleteIfExists(run.resolve("media/standins.log"));
    Files.createDirectories(jar.getParent());
    Files.copy(Path.of("target/MSI_Director.jar"), jar);
    return run;
  }

  /** Runs MSI_Director in the folder, pressing the buttons named in presses; gives the pages shown. */
  List<String> run(Path run, Map<String, String> env, String presses, String... args) throws Exception {
    Path media = run.resolve("media"), out = run.resolve("out");
    // The child's argument list is presses first, then the arguments that main hands to
    // MSI_Director.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
      "-cp", Path.of("target/test-classes").toAbsolutePath() + ":" + media.resolve("tmp/7/MSI_Director.jar"),
      "MSI_DirectorTest", presses));
    command.addAll(List.of(args));
    // Standard error goes into the same out file, so a failed assertion shows the child's stack
    // traces too.
    ProcessBuilder builder = new ProcessBuilder(command).directory(new File("/"))
      .redirectErrorStream(true).redirectOutput(out.toFile());
    builder.environment().put("MG_INSTALL_PID", "7");
    // Programs in the media's system32 come first on PATH, ahead of any program of the same name
    // on this machine.
    builder.environment().put("PATH", media.resolve("system32") + ":" + System.getenv("PATH"));
    // Added last, so a test's entries replace the defaults above.
    builder.environment().putAll(env);
    Process process = builder.start();
    boolean ended = process.waitFor(60, TimeUnit.SECONDS);
    process.destroyForcibly();
    String output = Files.readString(out);
    // The && means exitValue is only read once the process has ended, since it throws otherwise.
    assertTrue(ended && process.exitValue() == 0, output);
    // substring(6) drops the "page: " prefix.
    return output.lines().filter(l -> l.startsWith("page: ")).map(l -> l.substring(6))
      .collect(Collectors.toList());
  }

  /**
   * The page count must match exactly, and each expected string need only be contained in the page
   * at the same index.
   */
  static void assertPages(List<String> pages, String... expected) {
    assertEquals(expected.length, pages.size(), String.join("\n", pages));
    for (int i = 0; i < expected.length; i++)
      assertTrue(pages.get(i).contains(expected[i]), pages.get(i) + "\nlacks: " + expected[i]);
  }

  static String log(Path run) throws Exception {
    Path log = run.resolve("media/standins.log");
    // A missing log reads as empty, so a run that ran no programs compares equal to "".
    return Files.exists(log) ? Files.readString(log) : "";
  }

  @Test
  void splashAndPleaseWaitShowTheirImages() throws Exception {
    // from a folder whose path has a space, which the class path gives as %20
    assertPages(run(Files.move(media(MODELSIM), dir.resolve("a b")), Map.of(), ""), "/modelsim_win/splash.png");
    // An ImageIcon's toString is its description, which for a URL icon is the URL, so the page
    // text holds the image path.
    assertPages(run(media(VISUALIZER), Map.of(), "", "-wait"), "/modelsim_win/pleasewait.png");
  }

  @Test
  void wizardInstallsTheSetWithoutItsPostInstallFiles() throws Exception {
    Path run = media(MODELSIM);
    // Next leaves the welcome page, No declines the driver, and OK closes the completion page.
    assertPages(run(run, Map.of(), "Next,No,OK", "-src", SET), "Welcome to ModelSim PE 10.7",
      "Install Hardware Security Key Driver", "Setup for ModelSim is now complete.");
    assertTrue(Files.isRegularFile(run.resolve("target/win32/vsim.bat")));
    assertTrue(Files.isRegularFile(run.resolve("target/modelsim.ini")));
    assertFalse(Files.exists(run.resolve("target/postinstall.bat")));
    assertFalse(Files.exists(run.resolve("target/desktopShortcut.bat")));
  }

  @Test
  void cancelAsksAndBackReturnsToWelcome() throws Exception {
    Path run = media(MODELSIM);
    // The first Cancel asks for confirmation and Back returns to the welcome page; the second
    // Cancel is confirmed with Finish, and nothing is installed.
    assertPages(run(run, Map.of(), "Cancel,Back,Cancel,Finish", "-src", SET), "Welcome to",
      "Cancelling The Setup Process", "Welcome to", "Cancelling The Setup Process");
    assertFalse(Files.exists(run.resolve("target")));
  }

  @Test
  void driversInstallThenRebootOrNot() throws Exception {
    Path run = media(MODELSIM);
    assertPages(run(run, Map.of(), "Next,Yes,Yes", "-src", SET), "Welcome to",
      "Install Hardware Security Key Driver", "Reboot Needed");
    // Polls up to 50 times at 100 ms, 5 seconds in all, until the log names msi_rb32, before
    // comparing the whole log.
    for (int i = 0; i < 50 && !log(run).contains("msi_rb32"); i++) Thread.sleep(100);
    assertEquals("dongle_setup.exe -type 9\nmsi_rb32.exe -silent\n", log(run));

    run = media(MODELSIM);
    assertPages(run(run, Map.of(), "Next,Yes,No,OK", "-src", SET), "Welcome to",
      "Install Hardware Security Key Driver", "Reboot Needed", "Setup for ModelSim will be complete after reboot.");
    // Answering No to the reboot leaves only the driver command in the log.
    assertEquals("dongle_setup.exe -type 9\n", log(run));
  }

  @Test
  void visualizerHasItsOwnPagesAndNoDriverQuestion() throws Exception {
    Path run = media(VISUALIZER + "\nproductFullName=Visualizer 2020");
    List<String> pages = run(run, Map.of(), "Next,OK", "-src", SET);
    assertPages(pages, "Welcome to Visualizer 2020", "Setup for Visualizer is now complete.");
    assertTrue(pages.get(0).contains("/visualizer_win/splashSmall.png"), pages.get(0));
    assertTrue(Files.isRegularFile(run.resolve("target/modelsim.ini")));
  }

  @Test
  void failuresAreReported() throws Exception {
    assertPages(run(media("product=Unknown"), Map.of(), "OK", "-src", SET),
      "Could not locate custom resources needed to display dialogs.");

    Path run = media(MODELSIM);
    // The java launcher reads JDK_JAVA_OPTIONS, so the engine's isVersionSupported reports version
    // 2.5 in the child.
    assertPages(run(run, Map.of("JDK_JAVA_OPTIONS", "-Dmsitk.version=2.5"), "Next,OK", "-src", SET),
      "Welcome to", "An incompatable version of the Mentor Graphics Installer exists");
    assertFalse(Files.exists(run.resolve("target")));

    run = media(MODELSIM);
    // The set names a file that does not exist beside it, so the engine's copy fails.
    Files.writeString(run.resolve("broken.mib"), "missing.txt\n");
    assertPages(run(run, Map.of(), "Next", "-src", run.resolve("broken.mib").toString()), "Welcome to");

    run = media(MODELSIM);
    // Without dongle_setup.exe the driver step fails; OK closes the error page before the reboot
    // question is answered No.
    Files.delete(run.resolve("media/pcls/dongle_setup.exe"));
    assertPages(run(run, Map.of(), "Next,Yes,OK,No,OK", "-src", SET), "Welcome to",
      "Install Hardware Security Key Driver", "Cannot run program", "Reboot Needed",
      "will be complete after reboot.");
  }

  @Test
  void sixtyFourBitIsReadThroughCmd() throws Exception {
    Path run = Files.move(media(MODELSIM), dir.resolve("a b"));
    // The expected path is the Windows form: the leading / dropped and separators turned to
    // backslashes.
    String commander = run.resolve("media/bin/msi_cmd.exe").toString().substring(1).replace('/', '\\');
    // x86 alone gives false; adding PROCESSOR_ARCHITEW6432=AMD64 gives true.
    assertPages(run(run, Map.of("PROCESSOR_ARCHITECTURE", "x86"), "64"), commander + " false");
    assertPages(run(run, Map.of("PROCESSOR_ARCHITECTURE", "x86", "PROCESSOR_ARCHITEW6432", "AMD64"), "64"),
      commander + " true");
  }

  /** Prints each page that shows and presses the buttons named in args[0]; then runs MSI_Director. */
  public static void main(String[] args) {
    if (args[0].equals("64")) {
      System.out.println("page: " + MSI_Director.getMSICommander() + " " + MSI_Director.isRunningOn64BitMachine());
      return;
    }
    // set up before any window shows: set up on the EDT while X sends a mouse event, it can deadlock
    MouseEvent.getMouseModifiersText(0);
    Deque<String> presses = new ArrayDeque<>(List.of(args[0].split(",")));
    // Keyed by identity, so each content pane prints once; each wizard page sets a new pane, so it
    // counts as a new page.
    Set<Container> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    // Swing Timers fire on the event dispatch thread, so the windows are read there.
    new Timer(100, e -> {
      for (Window window : Window.getWindows()) {
        if (!window.isShowing()) continue;
        Container pane = ((RootPaneContainer) window).getContentPane();
        if (!seen.add(pane)) continue;
        List<Component> all = new ArrayList<>();
        collect(pane, all);
        StringBuilder page = new StringBuilder();
        for (Component c : all) {
          if (c instanceof JLabel label) page.append(label.getIcon() != null ? label.getIcon() : label.getText());
          if (c instanceof JTextComponent text) page.append(" ").append(text.getText());
        }
        // Collapsing whitespace keeps a multi-line HTML text on one page line.
        System.out.println("page: " + page.toString().replaceAll("\\s+", " "));
        for (Component c : all) {
          // Once presses is empty, peek gives null and equals(null) is false, so no more buttons
          // are pressed.
          if (c instanceof AbstractButton button && button.getText().equals(presses.peek())) {
            presses.poll();
            button.doClick();
            break; // one press a page
          }
          // Clicking an image label closes a splash window without waiting for its timeout.
          if (c instanceof JLabel label && label.getIcon() != null)
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
        }
      }
    }).start();
    // The main thread blocks here while the timer answers the pages.
    MSI_Director.main(Arrays.copyOfRange(args, 1, args.length));
  }

  /**
   * Depth-first and parent-first, so components come in the order they were added to their
   * containers.
   */
  static void collect(Container container, List<Component> all) {
    for (Component c : container.getComponents()) {
      all.add(c);
      if (c instanceof Container inner) collect(inner, all);
    }
  }
}
