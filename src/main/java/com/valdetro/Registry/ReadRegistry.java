/*
 * Reads Windows registry values in two ways: by running reg query and parsing its text output, and
 * by calling WinRegistry.readString for browser version lookups. Both reg-query methods share
 * getValue, which drains the child's output on a StreamReader thread, and both turn any failure
 * into null. Each browser-version method walks a fixed list of hive, key path and value name, and
 * stops at the first non-null result. When every location comes back null, it throws.
 */
package com.valdetro.Registry;

import com.valdetro.Logging.LogConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class ReadRegistry {

	public static final String readRegistry(String location, String key) {
		try {
			Process process = Runtime.getRuntime().exec("reg query \"" + location + "\" /v " + key);
			String result = getValue(process);
			// The result is the last whitespace-separated token, so an output line like "Version
			// REG_SZ 1.2" yields "1.2", and a value containing spaces yields only its final word.
			String[] parsed = result.split("\\s+");
			// Empty output splits into one empty string, so a length of 1 or less means there is
			// nothing to return.
			if (parsed.length <= 1) {
				return null;
			}
			return (parsed[parsed.length - 1]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The reader starts before waitFor so stdout is drained while the child runs and cannot stall
	 * on a full pipe. join then ensures the whole output is buffered before getResult is called.
	 * Only stdout is captured.
	 */
	private static String getValue(Process process) throws InterruptedException {
		StreamReader reader = new StreamReader(process.getInputStream());
		reader.start();
		process.waitFor();
		reader.join();
		// A failed close is ignored because the output has already been collected.
		try { process.getInputStream().close(); process.getOutputStream().close(); process.getErrorStream().close(); } catch (IOException e) { }
		return reader.getResult();
	}



	/**
	 * Queries the key's default value (/ve) instead of a named value and returns the
	 * second-to-last token. With exactly two tokens it returns the first, which is an empty string
	 * when the output starts with whitespace.
	 */
	public static final String readSSHClientRegistry(String location) {
		try {
			Process process = Runtime.getRuntime().exec("reg query \"" + location + "\" /ve " );
			String result = getValue(process);
			String[] parsed = result.split("\\s+");
			if (parsed.length <= 1) {
				return null;
			}
			return (parsed[parsed.length - 2]);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies the stream byte by byte into a StringWriter. Each byte becomes one char with no
	 * charset decoding, so only single-byte text comes through unchanged. getResult is complete
	 * only after the thread has been joined.
	 */
	static class StreamReader extends Thread {
		private InputStream is;
		private StringWriter sw = new StringWriter();

		public StreamReader(InputStream is) {
			this.is = is;
		}

		public void run() {
			try {
				int c;
				while ((c = is.read()) != -1)
					sw.write(c);
			} catch (IOException e) {
				// A read error ends the loop and keeps whatever was read so far.
				;
			}
		}

		public String getResult() {
			return sw.toString();
		}
	}

	// Hive handles: -2147483647 is HKEY_CURRENT_USER, -2147483646 is HKEY_LOCAL_MACHINE
	public static String getDefaultGoogleChromeVersion() throws Exception {
		// Tries five locations in order: the current-user uninstall entry, its Wow6432Node twin,
		// the same two under the local-machine hive, then the current-user BLBeacon key. The first
		// non-null value is logged and returned; otherwise an exception with a message is thrown.
		String installedVersion = null;
		
	    installedVersion = WinRegistry.readString(-2147483647,
				"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", 512);
				
		
		if(installedVersion == null) {
			installedVersion = WinRegistry.readString(-2147483647,
			"Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", 512);
		}
		
		    if(installedVersion == null) {
				installedVersion = WinRegistry.readString(-2147483646,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", 512);
		    }
		    
    		if(installedVersion == null) {
    			installedVersion = WinRegistry.readString(-2147483646,
    			"Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", 512);
    		}


	 	if(installedVersion == null) {
	 		installedVersion = WinRegistry.readString(-2147483647,
                    "Software\\Google\\Chrome\\BLBeacon", "Version", 512);
        }

		if (installedVersion != null) {	
			LogConfiguration.getLogger().info("Installed Google Chrome version: " + installedVersion);
			return installedVersion;
		}
		else throw new Exception("Chrome Version not found.");
	}
	
	/**
	 * Tries four hive/path pairs with the 512 argument. Only if all four give null does it repeat
	 * them with 256, for at most eight lookups. The exception thrown on failure carries no
	 * message.
	 */
	public static String getDefaultMozillaFirefoxVersion() throws Exception {
        String defaultMozillaVersion = null;
        defaultMozillaVersion = WinRegistry.readString(-2147483647,
                "Software\\Mozilla\\Mozilla Firefox", "CurrentVersion", 512);
       
        if(defaultMozillaVersion == null) {
            defaultMozillaVersion = WinRegistry.readString(-2147483647,
            "Software\\Wow6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", 512);
        }
        if(defaultMozillaVersion ==null) {
            defaultMozillaVersion = WinRegistry.readString(-2147483646,
                     "Software\\Mozilla\\Mozilla Firefox", "CurrentVersion", 512);
        }
        if(defaultMozillaVersion ==null) {
            defaultMozillaVersion = WinRegistry.readString(-2147483646,
                     "Software\\Wow6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", 512);
        }
        
        
        if(defaultMozillaVersion ==null) {
            defaultMozillaVersion = WinRegistry.readString(-2147483647,
                    "Software\\Mozilla\\Mozilla Firefox", "CurrentVersion", 256);
           
            if(defaultMozillaVersion == null) {
                defaultMozillaVersion = WinRegistry.readString(-2147483647,
                "Software\\Wow6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", 256);
            }
            if(defaultMozillaVersion ==null) {
                defaultMozillaVersion = WinRegistry.readString(-2147483646,
                         "Software\\Mozilla\\Mozilla Firefox", "CurrentVersion", 256);
            }
            if(defaultMozillaVersion ==null) {
                defaultMozillaVersion = WinRegistry.readString(-2147483646,
                         "Software\\Wow6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", 256);
            }
        }
        
        if(defaultMozillaVersion != null) {
            return defaultMozillaVersion;
        }
        else throw new Exception();  
    }


	
   /**
    * svcVersion is checked before Version at each path, and every current-user path before any
    * local-machine one, so a current-user Version beats a local-machine svcVersion.
    */
   public static String getDefaultInternetExplorerVersion() throws Exception {
        String installedVersion = null;
        
        installedVersion = WinRegistry.readString(-2147483647,
                "SOFTWARE\\Microsoft\\Internet Explorer", "svcVersion", 512);
                
        
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(-2147483647,
            "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer", "svcVersion", 512);
        }
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(-2147483647,
                    "SOFTWARE\\Microsoft\\Internet Explorer", "Version", 512);
        }
        
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(-2147483647,
            "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer", "Version", 512);
        }

        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(-2147483646,
                    "SOFTWARE\\Microsoft\\Internet Explorer", "svcVersion", 512);
        }
        
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(-2147483646,
            "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer", "svcVersion", 512);
        }
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(-2147483646,
                    "SOFTWARE\\Microsoft\\Internet Explorer", "Version", 512);
        }
        
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(-2147483646,
            "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer", "Version", 512);
        }
        
        if (installedVersion != null) { 
            return installedVersion; 
        }
        else throw new Exception();
    }
   
   /**
    * Reads the per-user BLBeacon "version" first, then falls back to the "pv" value of the
    * machine-wide update client entry under WOW6432Node.
    */
   public static String getDefaultChroiumEdgeVersion() throws Exception {
		String installedVersion = null;
		
		installedVersion = WinRegistry.readString(-2147483647,
				"Software\\Microsoft\\Edge\\BLBeacon", "version", 512);

		if (installedVersion == null) {
			installedVersion = WinRegistry.readString(-2147483646,
					"SOFTWARE\\WOW6432Node\\Microsoft\\EdgeUpdate\\Clients\\{56EB18F8-B008-4CBD-B6D2-8C97FE7E9062}",
					"pv", 512);
		}
		if (installedVersion != null) {
			return installedVersion;
		} else
			throw new Exception();
	}

}
