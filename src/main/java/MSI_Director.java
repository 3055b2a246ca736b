import com.mentor.install.toolkit.MSITK_DirectorProxy;
import com.mentor.install.toolkit.customdialogs.DirectorHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

public class MSI_Director {

  private static String productVersion = "";
  private static String product = "";
  private static String productFullName = "";
  private static String productType = "";
  private static String targetPath = "";

  private static String procArch;
  private static String procArch64;  

  /**
   * The path is concatenated directly, so it must end with a separator. If loading fails, every
   * value falls back to its default. The defaults for productFullName and targetPath are built
   * from values read just above, so these lines must stay in this order. For example,
   * productVersion "10.1" with no targetPath gives "C:\Modeltech_10.1".
   */
  private static void readVersionStrings(String path) {
    Properties config = new Properties();

    // read the file containing product version strings
    File cfgFile = new File(path + "tmp/MIPModelSim.properties");
    try {
      config.load(new FileInputStream(cfgFile));
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }

    productVersion = config.getProperty("productVersion", "");
    product = config.getProperty("product", "");
    productType = config.getProperty("productType", "");
    productFullName = config.getProperty("productFullName", product + " " +
      productVersion);
    targetPath = config.getProperty("targetPath", "C:\\Modeltech_" +
      productVersion);

    // for the VS-64 product, manually correct the path separator char
    if (productType.equals("VS-64")) {
      // Only VS-64 converts forward slashes to backslashes; other product types keep targetPath
      // exactly as read.
      targetPath = targetPath.replace('/', '\\');
    }
  }


  public static void main(String[] args) {
    //Read cmd arguments
    String iSetPath = null;
    String installDirectory;
    boolean waitOnly = false;


    if ((args.length >= 1)) {
      // The loop stops one short of the end, so a trailing "-src" with no value after it is
      // ignored. Only the first "-src" is used.
      for (int idx = 0; idx < args.length - 1; idx ++) {
        if (args[idx].equalsIgnoreCase("-src")) {
          iSetPath = args[idx+1];
          break;
        }
      }

      // "-wait" counts only as the first argument. The wait branch exits before "-src" is looked
      // at, so "-wait" wins over it.
      if (args[0].equalsIgnoreCase("-wait")) {
        waitOnly = true;
      }
    }

    String procID = System.getenv("MG_INSTALL_PID");
    URL root = ClassLoader.getSystemResource("installData.xml.gz");
    installDirectory = "";
    try {
      // Resolving "../" against the resource URL gives the folder above the one holding
      // installData.xml.gz, and getPath() decodes escapes such as %20. For example,
      // "file:/C:/inst/data/installData.xml.gz" gives "/C:/inst/", which becomes "C:/inst/" once
      // the leading slashes are stripped. The trailing "/" is relied on by every path concatenated
      // onto installDirectory.
      installDirectory = (new URL(root, "../")).toURI().getPath();
      // Remove leading "/" chars so the path can be used on Windows platforms.
      while ((installDirectory.length() > 0) &&
        (installDirectory.charAt(0) == '/'))
        installDirectory = installDirectory.substring(1);
    } catch (Exception ex) {
        // If this fails, installDirectory stays "", and every later path is resolved against the
        // current directory.
        DirectorHelper.interceptError(ex);
    }

	// Initialize the Graphical Shell.
	DirectorHelper.init();

	//Cleanup any previous wizard data
      DirectorHelper.clearProperties();

	// load version strings
      readVersionStrings(installDirectory);

      // This is the mode the driver-install step starts in a second JVM. It shows the wait dialog
      // and exits before any wizard property or install set is touched.
      if (waitOnly) {
        //Display Please Wait while the install finishes
        DirectorHelper.setProperty(DirectorHelper.PROPERTY_TIMEOUT, "360000");
        DirectorHelper.showDialog("modelsim_win/pleasewait.png");
        System.exit(0);
      }

	// If no src located on command line, display the splash screen.
	if (iSetPath == null) {
      		DirectorHelper.showDialog(product.toLowerCase() + "_win/splash.png");
	  	System.exit(0);
	}

	// set this property true when running in wizard mode.
	DirectorHelper.setProperty(DirectorHelper.PROPERTY_WIZARD, "true");

	// This property makes the wizard window fixed size so it cannot be resized.
	DirectorHelper.setProperty(
	DirectorHelper.PROPERTY_UNRESIZABLE, "true");

	// Disable forced repacking of the dialog pages.
	DirectorHelper.setProperty(
	DirectorHelper.PROPERTY_FORCE_PAGE_REPACKING, "false");

	// specify the default preferred width/height for the dialog
	DirectorHelper.setProperty(DirectorHelper.PROPERTY_PREFERRED_WIDTH, "740");
	DirectorHelper.setProperty(DirectorHelper.PROPERTY_PREFERRED_HEIGHT, "580");

   // execute JVM for GUI wizard using the specified MSI_Director.jar
   execute (installDirectory + "JRE/bin/java.exe -jar \"" +
     installDirectory + "/tmp/" + (procID == null ? "" : procID) + "/MSI_Director.jar\"",
     true);

	// we will allow the user to move back-n-forth in the wizard so the following
	// variable will be re-used in conjuntion with the CANCEL/CONTINUE actions.
	int ret = -1;
	// Only a welcome result of 4 leaves the loop. A 64 brings up the cancel confirmation, and any
	// answer other than 256 returns to the welcome screen.
	while(ret != 4) {

		// Show welcome screen.
		// Generally they will respond with CONTINUE to continue on with the installation.

        //Display Welcome
        ret = showWelcome();

		// if they cancel, confirm if they really want to cancel the setup process.
		if (ret == 64) {
                    String rPath = "modelsim_win/outputDialog.html";
                    if (productType.equals("VS-64"))
                      rPath = "visualizer_win/outputDialog.html";

			// This overwrites ret, so the -1 check below also covers a failure of the confirmation
			// dialog, and the loop test sees this value rather than the welcome result.
			ret = DirectorHelper.showDialog(rPath,
				new HashMap() {{ put(DirectorHelper.PROPERTY_HEADER,
                                                   "Cancelling The Setup Process");
			                                   put("messageIcon",
                                                       product.toLowerCase()
                                                       + "_win/splashSmall.png");
                                         put("messagePrompt",
                                                 "You are about to cancel the setup process.<br><br><br><br>" +
                                                 "Click Finish to proceed");
	    		put(DirectorHelper.PROPERTY_BTN_SET,
	        		Integer.toString(258));
	    		put(DirectorHelper.PROPERTY_BTN_SET_FOCUS,
				Integer.toString(256));
			}});
			// IF they pressed finish then go ahead and quit..
			if (ret == 256) System.exit(0);
		}

	    if (-1 == ret) {
			// The dialog resources could not be found, so report the error and quit.
			DirectorHelper.showDialog("basic_templates/outputDialog.html", new HashMap() {{
				put(DirectorHelper.PROPERTY_HEADER, "Install Failed.");
				put("messagePrompt", "Could not locate custom resources needed to display dialogs.");
				put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(128));
			}});
			System.exit(0);
		}
	}

	// Since the wizard is no longer needed, dismiss it.
	DirectorHelper.dismiss();

	// use the MSITK_DirectorProxy so we can use the original IDirector API
	// Check that version 2.6 of the interface is supported
 	if (!MSITK_DirectorProxy.getInterface().isVersionSupported(
		2, 6)) {

      // This step is reached only after the wizard is dismissed. The install cannot continue
      // unless interface version 2.6 is supported.
      String rPath = "modelsim_win/outputDialog.html";
      if (productType.equals("VS-64"))
      rPath = "visualizer_win/outputDialog.html";

      DirectorHelper.showDialog(rPath, new HashMap() {{
		put(DirectorHelper.PROPERTY_HEADER, "Install Failed.");
		put("messagePrompt",
                    "An incompatable version of the Mentor Graphics Installer exists " +
                    "on this system.<br><br>Please re-execute this installer with the " +
                    "\"-force\" command line argument.");
		put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
		put(DirectorHelper.PROPERTY_BTN_SET, Integer.toString(128));
	}});
		System.exit(0);
	}
	//
	// create the session's install set
	MSITK_DirectorProxy.getInterface26().createInstallSet(iSetPath, true, false, true);

	// load the IInstallSet (file=iSetPath) that will be used for the install
	MSITK_DirectorProxy.getInterface26().installSetParseMIBFile(iSetPath);

	// set the installation target
	MSITK_DirectorProxy.getInterface26().setTargetText(targetPath);

	// create and start the installer session
	MSITK_DirectorProxy.getInterface26().createAndStartInstall();

	// quit if the install was cancelled
	if (MSITK_DirectorProxy.getInterface26().isInstallCancelled())
		System.exit(0);

	/** End of Install and Beginning of Post-Install Processing **/

	// after install process is complete get the path to the installation_target
	String sessionTarget = MSITK_DirectorProxy.getInterface26().getSessionTarget();

	// perform post install steps
	new File( sessionTarget + "/postinstall.bat").delete();
	new File( sessionTarget + "/desktopShortcut.bat").delete();

	// drivers installed only for non-VS-64 installs

	if (!productType.equals("VS-64")) {

          // This is true only when the dialog returns 8.
          boolean installDriver = checkYesNo("modelsim_win/outputDialog.html", "Install Hardware Security Key Driver",
                                             "Do you have a <b>HW security key attached to the parallel port or " +
                                             "USB port</b> on your computer to enable licensing?<br><br>" +
                                             "If you <b>get your license from another machine or use an ethernet " +
                                             "address</b> for your license, you should <b>choose \"No\"</b>.  If you " +
                                             "do have a HW security key it requires a software driver.<br><br>" +
                                             "<b>Choose \"Yes\" to install the drivers for the hardware keys</b> " +
                                             "that can be used with " + product + ". We recommend you choose \"Yes\" " +
                                             "if you are not certain that your driver is up-to-date.<br><br>" +
                                             "<b>If you choose \"Yes\", you will need to RESTART your computer after " +
                                             "completing " + product + " installation.</b><br><br>" +
                                             "<b>NOTES:</b><br>If you already have older drivers installed on this computer then the " +
                                             "installation program will uninstall those and will automatically " +
                                             "install the new drivers after you reboot your computer." +
                                             "<br><br>    <b>If prompted, please select the default responses.</b>");

          if (!installDriver) {
            showFinish("Setup for " + product + " is now complete.");
          } else { // start driver install process
            //Close out the dialog
            DirectorHelper.dismiss();
            Process pleaseWaitWindow = null;
            try {
              // This process is not waited on, so the please-wait dialog stays up while the driver
              // setup below runs, and it is destroyed afterwards. If the launch fails, the
              // variable stays null and the destroy step is skipped.
              pleaseWaitWindow = Runtime.getRuntime().exec(installDirectory + "JRE/bin/java.exe -jar \"" +
                                                   installDirectory + "/tmp/" + (procID == null ? "" : procID) +
                                                   "/MSI_Director.jar\" -wait");
              } catch (Throwable t) {
                try {
                  DirectorHelper.interceptError(t);
                } catch (Throwable tt) {
                  //Unable to show error dialog, trash the installer
                }
              }
            // This blocks until dongle_setup.exe exits, so the wait window stays up for the whole
            // driver setup.
            execute(installDirectory + "pcls/dongle_setup.exe -type 9", true);
            if (isRunningOnVista()) {
              // register the drivers only on 32-bit machines
              if (!isRunningOn64BitMachine()) {	      
                // Only an OS named exactly "Windows Vista" that is also reported as 32-bit reaches
                // this step.
                execute("msiexec.exe /i " + sessionTarget + "\\drivers\\dallas401.msi /qn /norestart", true);
              }
            }            
            if (pleaseWaitWindow != null) {
              pleaseWaitWindow.destroy();
            }
            //Ensure that msi_reboot isn't run twice
            removeRunOnceRegistrySetting();
            if (!checkYesNo("modelsim_win/outputDialog.html", "Reboot Needed",
              "You need to perform a reboot before you can continue the rest of " +
              "the setup process.<br><br><br><br><br>" +
              "<div align=center>Reboot now?</div>")) {
              showFinish("Setup for " + product + " will be complete after reboot.");
            } else {
            //Restart the system
            execute(installDirectory + "bin/msi_rb32.exe -silent", false);
        	  }
          }
        } else {
          showFinish("Setup for " + product + " is now complete.");
        }
      System.exit(0);
	}

	/**
	 * Launch and wait failures go to interceptError. If that throws too, the error is swallowed so
	 * the caller carries on.
	 */
	private static void execute(String cmd, boolean waitFor) {
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			if (waitFor) p.waitFor();
		} catch (Throwable t) {
        try {
          DirectorHelper.interceptError(t);
        } catch (Throwable tt) {
          //Unable to show error dialog, trash the installer
        }
		}
	}

	private static int showWelcome() {
          String rPath = "modelsim_win/outputDialog.html";
          if (productType.equals("VS-64"))
            rPath = "visualizer_win/outputDialog.html";

          // This returns the dialog's raw button code; main treats 4 as proceed and 64 as cancel.
          return DirectorHelper.showDialog(rPath,
                                           new HashMap() {{ put(DirectorHelper.PROPERTY_HEADER, "Welcome to " + productFullName);
                                           put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
                                           put("messagePrompt",
                                             "This program will install " + product + " on your computer.\t\t\t\t" +
			"<br><br>\t\t\t\tIt is strongly recommended that you exit all Windows programs before " +
			"running this Setup program.<br>\t\t\t\t<br>\t\t\t\tClick Cancel to quit Setup and then " +
			"close any programs you have running. Click Next to continue with the Setup " +
			"program.<br>\t\t\t\t<br>\t\t\t\t<br>\t\t\t\t\t<br>\t\t\t\t<br>\t\t\t\tWARNING: This program is protected by " +
			"copyright laws and international treaties.<br>\t\t\t\t<br>\t\t\t\tUnauthorized reproduction " +
			"or distribution of this program, or any portion of it, may result in severe " +
			"civil and criminal penalities, and will be prosecuted to the maximum extent " +
			"possible under law.");
			put(DirectorHelper.PROPERTY_BTN_SET,
	    Integer.toString(68));
			put(DirectorHelper.PROPERTY_BTN_SET_FOCUS,
				Integer.toString(4));
			}});
	}

	private static boolean checkYesNo(String resource, final String header, final String body) {
		int ret = DirectorHelper.showDialog(resource, new HashMap() {{ put(DirectorHelper.PROPERTY_HEADER, header);
			put("messagePrompt", body);
			put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
			put(DirectorHelper.PROPERTY_BTN_SET,
			Integer.toString(24));
		}});
		return ret == 8;
	}

  	private static void showFinish(final String body) {
          String rPath = "modelsim_win/outputDialog.html";
          if (productType.equals("VS-64"))
            rPath = "visualizer_win/outputDialog.html";

        DirectorHelper.showDialog(rPath, new HashMap() {{
			put(DirectorHelper.PROPERTY_HEADER, product + " Setup Complete");
			put("messagePrompt", body);
			put("messageIcon", product.toLowerCase() + "_win/splashSmall.png");
			put(DirectorHelper.PROPERTY_HEADER, product + " Setup Complete");
			put(DirectorHelper.PROPERTY_BTN_SET,
	      		Integer.toString(128));
		}});

	}

  // determine the absolute path to MSI_Commander later used to execute registry access commands
  public static String getMSICommander()
  {
    URL root = ClassLoader.getSystemResource("installData.xml.gz");
    String msiCommander = null;
    try {
      msiCommander = (new URL(root, "../bin/msi_cmd.exe")).toURI().getPath();
    } catch (Exception ex) {
        ex.printStackTrace();
    }
    msiCommander = msiCommander.replace('/', '\\');
    return msiCommander.substring(1, msiCommander.length());
  }

  // Get processor architecture and PROCESSOR_ARCHITEW6432 value to determine processor bit width
  public static boolean isRunningOn64BitMachine()
  {
    // The environment is read from the output of "cmd.exe /c set", which is written to a temp
    // file, rather than from the JVM. Both temp files are removed only when the JVM exits.
    StringBuffer envVarBuffer = new StringBuffer();
    Properties envVarProps = null ;

    getMSICommander();

	// read the native environment variables through a temporary text file
	try {

	  // create temp file for the environment variable listing
	  File tempEnvFile = File.createTempFile("env", "log");
	  // mark it to be deleted when the JVM shuts down down
	  tempEnvFile.deleteOnExit();

	  // quickly created text file of native environment variables
	  Process envCmd = Runtime.getRuntime().exec("cmd.exe /c set > " + tempEnvFile.getAbsolutePath());

	  // wait for the command to complete
	  envCmd.waitFor();

	  // use sequential read of the text file containin environment variables
	  BufferedReader responseFileReader = new BufferedReader(new FileReader(tempEnvFile));

	  String read_line = null;
	  while ((read_line = responseFileReader.readLine()) != null) {
        envVarBuffer.append(read_line);
		envVarBuffer.append(System.getProperty("line.separator"));
	      }

	  // done reading the file - close filedescriptor
	  if(responseFileReader != null) {
	    responseFileReader.close();
	  }
    } catch (Exception ex) {
        ex.printStackTrace();
    }

	File tempModEnvFile = null;
	BufferedWriter responseFileModWriter;
    try {
	  // create temp file for the edited environment variable listing
	  tempModEnvFile = File.createTempFile("env_Mod", "log");
	  // mark it to be deleted when the JVM shuts down down
	  tempModEnvFile.deleteOnExit();

      responseFileModWriter = new BufferedWriter(new FileWriter(tempModEnvFile));
	  // use different seperator character to generate a file that could later be used with Properties::Load()
	  String editedBuffer = envVarBuffer.toString().replace('\\','/');
	  responseFileModWriter.write(editedBuffer);

      // done writing the file - close filedescriptor
      if(responseFileModWriter != null) {
      responseFileModWriter.close();
      }

      // now use Properties::Load() to extract the environment variables into a properties object
      envVarProps = new Properties();
	  envVarProps.load(new FileInputStream(tempModEnvFile));

      Enumeration keys = envVarProps.keys();
      while (keys.hasMoreElements()) {
	    Object key = keys.nextElement();
	    // Keys are compared without regard to case because cmd keeps each variable's own casing.
	    // These values go into static fields, so a variable missing on a later call leaves the
	    // earlier value in place.
	    if ( key.toString().compareToIgnoreCase("PROCESSOR_ARCHITECTURE") == 0 ) {
       	      procArch = envVarProps.getProperty(key.toString());
	    }
	    if ( key.toString().compareToIgnoreCase("PROCESSOR_ARCHITEW6432") == 0 ) {
       	      procArch64 = envVarProps.getProperty(key.toString());
	    }
	  }

    } catch (Exception ex) {
        ex.printStackTrace();
    }

	// This is false only for an x86 process with no PROCESSOR_ARCHITEW6432. Windows sets that
	// variable for a 32-bit process running on a 64-bit OS, so such a case returns true.
	if ((procArch.compareToIgnoreCase("x86") == 0) && (procArch64 == null) ) {
      return false;
    } else {
      return true;
    }
  }

  public static boolean isRunningOnVista()
  {
	  String OsName  = System.getProperty("os.name");
	  // Only an exact, case-insensitive match counts; every other Windows version returns false.
	  if (OsName.compareToIgnoreCase("Windows Vista") == 0) {
	    return true;
	  } else {
	    return false;
	  }
  }

  public static void removeRunOnceRegistrySetting() {
    System.out.println(getMSICommander());
    // Each "\\\\" in the literal puts two backslash characters into the command given to
    // msi_cmd.exe. The process is started but not waited on.
    String regCommand = getMSICommander() + " -unsetRegistry SOFTWARE\\\\Microsoft\\\\Windows\\\\CurrentVersion\\\\RunOnce DongleDriverWrapper  HKEY_LOCAL_MACHINE";
	try {
	   Runtime.getRuntime().exec(regCommand);
	} catch( Exception ex ) {
	   ex.printStackTrace();
	}
  }
}
