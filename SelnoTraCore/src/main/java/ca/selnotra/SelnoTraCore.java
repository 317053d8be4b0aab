package ca.selnotra;

import ca.selnotra.boot.Configure;
import ca.selnotra.boot.CoreBoot;
import ca.selnotra.boot.web.BCText;
import ca.selnotra.boot.web.BootConfig;
import ca.selnotra.log.Logger;
import ca.selnotra.sys.Install;
import ca.selnotra.test.pjCoreTest;
import ca.selnotra.test.hasGUI;

import java.awt.GraphicsEnvironment;
import java.lang.management.ManagementFactory;

public class SelnoTraCore {
    
	public static String Version = "Plan-J Core Library 0.15.10 2023-10-29";
	public static String[] RequiredLibs = null;
	public static String[][] RequiredItems = null;
	public static boolean debug = false;
	boolean headless = false;
	hasGUI gui = null;

	public void feed(String text) {
		if (headless) {
			System.out.println(text);
		} else {
			gui.append(text);
		}
	}


	/**
	*
	* <br>A builtin test to be used for testing the class
	*
	*/
	
	public static void main(String[] args) {
		
		Logger.log("Initiate " + Version);
		Logger.log("ProcessID " + ManagementFactory.getRuntimeMXBean().getName());
		
		//Recall Arguments
		if (args != null)
			for (int i=0; i < args.length; i++) {
				//Have a chance to install
				if (args[i].toLowerCase().startsWith("install=")) {
					Install.setup(args);
				}
			}
		
		boolean hadOp = CoreBoot.boot(args);

		// take care of debug
		debug = Configure.debug;
		
		// Stop here if the boot already handled an operation
		if (! hadOp) {

			//call the init of Boot
			String bootInfo = BootConfig.init() + "\n";
			
			SelnoTraCore core = new SelnoTraCore();
			String[] feed = { Version + bootInfo,
					BCText.getText("/ca/selnotra/boot/web/pjcore.txt"),
					"\nStarting Unit/Compatbility Tests on Java " + System.getProperty("java.version")
			};
			boolean doTest = true;
			boolean sumTest = true;

			for (int i=0; i < args.length; i++) {
				String lower = args[i].toLowerCase();
				if (lower.equals("notest"))
					doTest = false;
				if (lower.equals("nogui"))
					core.headless = true;
			}
			
			// CoreBoot settings take precedence
			doTest = CoreBoot.unitTest;
			core.headless = CoreBoot.noGui;

			//If no GUI is possible
			if (GraphicsEnvironment.isHeadless())
				core.headless = true;
			
			if (core.headless) {
				for (int i=0; i < feed.length; i++)
					core.feed(feed[i]);
				if (doTest) {
					pjCoreTest.launch(core, sumTest);
					core.feed("Tests Completed");
				} else
					core.feed("Tests Skipped");
				
				if (CoreBoot.autoQuit)
					System.exit(0); // <---- End of processing here

			} else {
				try {
					//This will throw an error if no GUI is possible
					core.gui = hasGUI.test();

					try { Thread.sleep(250); } catch (Exception e) {}
					
					for (int i=0; i < feed.length; i++)
						core.feed(feed[i]);
					try { Thread.sleep(250); } catch (Exception e) {}
	
					if (doTest) {
						pjCoreTest.launch(core, sumTest);
						core.feed("GUI Tests Completed");
					} else
						core.feed("Tests Skipped");
	
				} catch (Error err) {
					Logger.log("GUI Error " + err );
				}
			}
		
		}

	}
}
