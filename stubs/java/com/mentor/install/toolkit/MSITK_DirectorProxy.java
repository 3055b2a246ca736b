/*
 * Stand-in for the installer engine behind MSITK_DirectorProxy (the "IDirector API"), which is not
 * to be had: only the members that MSI_Director calls. Its interface version is 2.6, or the one in
 * the system property msitk.version. An install set is a plain text file, one file a line, each a
 * path relative to the set file's folder; the install copies them into the target folder.
 */
package com.mentor.install.toolkit;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class MSITK_DirectorProxy {

  private static final MSITK_DirectorProxy director = new MSITK_DirectorProxy();

  private final String version = System.getProperty("msitk.version", "2.6");
  private Path setFolder;
  private List<String> files;
  private String target;
  private boolean installed;

  public static MSITK_DirectorProxy getInterface() {
    return director;
  }

  public static MSITK_DirectorProxy getInterface26() {
    return director;
  }

  public boolean isVersionSupported(int major, int minor) {
    String[] parts = version.split("\\.");
    return Integer.parseInt(parts[0]) == major && Integer.parseInt(parts[1]) >= minor;
  }

  public void createInstallSet(String path, boolean a, boolean b, boolean c) {
    files = new ArrayList<>();
  }

  public void installSetParseMIBFile(String path) {
    setFolder = Path.of(path).toAbsolutePath().getParent();
    try {
      for (String line : Files.readAllLines(Path.of(path)))
        if (!line.isBlank()) files.add(line.trim());
    } catch (IOException ex) {
      ex.printStackTrace();
      files = null;
    }
  }

  // the engine takes Windows paths: '\' is read as this machine's separator
  public void setTargetText(String target) {
    this.target = target.replace('\\', '/');
  }

  public void createAndStartInstall() {
    installed = false;
    if (files == null) return;
    try {
      for (String name : files) {
        Path to = Path.of(target, name);
        Files.createDirectories(to.getParent());
        Files.copy(setFolder.resolve(name), to, StandardCopyOption.REPLACE_EXISTING);
      }
      installed = true;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public boolean isInstallCancelled() {
    return !installed;
  }

  public String getSessionTarget() {
    return target;
  }
}
