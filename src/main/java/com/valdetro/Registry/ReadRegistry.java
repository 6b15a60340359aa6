/*
 * Reads Windows registry values, both for browser version lookups and for checking a protocol
 * handler entry. Two helpers run the reg query command in a child process, collect its standard
 * output through getValue, and pick one whitespace-separated token from the text, returning null
 * on any failure. The browser methods instead try a fixed sequence of key paths through
 * WinRegistry.readString, keep the first non-null value, and throw when every path misses.
 */
package com.valdetro.Registry;

import com.valdetro.Logging.LogConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class ReadRegistry {

	/**
	 * Queries one named value under location. The output is split on runs of whitespace and the
	 * last token is taken, so a result line like "Version REG_SZ 1.2.3" gives 1.2.3, and a value
	 * containing spaces gives only its last word. Empty output splits to a single empty string,
	 * which the length check turns into null.
	 */
	public static final String readRegistry(String location, String key) {
		try {
			Process process = Runtime.getRuntime().exec("reg query \"" + location + "\" /v " + key);
			String result = getValue(process);
			String[] parsed = result.split("\\s+");
			if (parsed.length <= 1) {
				return null;
			}
			return (parsed[parsed.length - 1]);
		} catch (Exception e) {
			// Any failure, including the process not starting, becomes null, so callers cannot
			// tell a missing value from an error.
			return null;
		}
	}

	/**
	 * The reader thread drains the pipe while waitFor blocks, so a large output cannot stall the
	 * child. join then makes sure every byte is in the writer before getResult is read. Only
	 * standard output is captured.
	 */
	private static String getValue(Process process) throws InterruptedException {
		StreamReader reader = new StreamReader(process.getInputStream());
		reader.start();
		process.waitFor();
		reader.join();
		// Close failures are ignored because the output has already been read in full.
		try { process.getInputStream().close(); process.getOutputStream().close(); process.getErrorStream().close(); } catch (IOException e) { }
		return reader.getResult();
	}



	/**
	 * Reads the default (unnamed) value of location through /ve and returns the second-to-last
	 * token, not the last. RegistryManager treats any non-null result as proof that the key
	 * exists.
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
	 * Copies an input stream into a string until end of stream. Each byte read is written as one
	 * char, so no charset decoding happens, and a read error ends the loop quietly while keeping
	 * what was already captured.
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
				;
			}
		}

		public String getResult() {
			return sw.toString();
		}
	}

	/**
	 * Tries five places and stops at the first hit: the per-user uninstall entry, its Wow6432Node
	 * twin, the same two under the machine hive, and then a per-user BLBeacon key. Every read uses
	 * the 32-bit view. A found value is logged and returned; otherwise an Exception is thrown.
	 */
	public static String getDefaultGoogleChromeVersion() throws Exception {
		String installedVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
				"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", WinRegistry.KEY_WOW64_32KEY);
				
		
		if(installedVersion == null) {
			installedVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
			"Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", WinRegistry.KEY_WOW64_32KEY);
		}
		
		    if(installedVersion == null) {
				installedVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
						"Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", WinRegistry.KEY_WOW64_32KEY);
		    }
		    
    		if(installedVersion == null) {
    			installedVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
    			"Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\Google Chrome", "Version", WinRegistry.KEY_WOW64_32KEY);
    		}


	 	if(installedVersion == null) {
	 		installedVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                    "Software\\Google\\Chrome\\BLBeacon", "Version", WinRegistry.KEY_WOW64_32KEY);
        }

		if (installedVersion != null) {	
			LogConfiguration.getLogger().info("Installed Google Chrome version: " + installedVersion);
			return installedVersion;
		}
		else throw new Exception("Chrome Version not found.");
	}
	
	/**
	 * Tries four paths (user and machine hive, each plain and under Wow6432Node) in the 32-bit
	 * view. Only if all four miss does it repeat the same four in the 64-bit view. The exception
	 * thrown when nothing is found carries no message.
	 */
	public static String getDefaultMozillaFirefoxVersion() throws Exception {
        String defaultMozillaVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                "Software\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_32KEY);
       
        if(defaultMozillaVersion == null) {
            defaultMozillaVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
            "Software\\Wow6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_32KEY);
        }
        if(defaultMozillaVersion ==null) {
            defaultMozillaVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                     "Software\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_32KEY);
        }
        if(defaultMozillaVersion ==null) {
            defaultMozillaVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                     "Software\\Wow6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_32KEY);
        }
        
        
        if(defaultMozillaVersion ==null) {
            defaultMozillaVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                    "Software\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_64KEY);
           
            if(defaultMozillaVersion == null) {
                defaultMozillaVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                "Software\\Wow6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_64KEY);
            }
            if(defaultMozillaVersion ==null) {
                defaultMozillaVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                         "Software\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_64KEY);
            }
            if(defaultMozillaVersion ==null) {
                defaultMozillaVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                         "Software\\Wow6432Node\\Mozilla\\Mozilla Firefox", "CurrentVersion", WinRegistry.KEY_WOW64_64KEY);
            }
        }
        
        if(defaultMozillaVersion != null) {
            return defaultMozillaVersion;
        }
        else throw new Exception();  
    }


	
   /**
    * Makes eight lookups, the user hive before the machine hive. Within each hive svcVersion is
    * tried before Version, and each plain path comes before its Wow6432Node twin, so svcVersion
    * wins over Version inside a hive.
    */
   public static String getDefaultInternetExplorerVersion() throws Exception {
        String installedVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                "SOFTWARE\\Microsoft\\Internet Explorer", "svcVersion", WinRegistry.KEY_WOW64_32KEY);
                
        
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
            "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer", "svcVersion", WinRegistry.KEY_WOW64_32KEY);
        }
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
                    "SOFTWARE\\Microsoft\\Internet Explorer", "Version", WinRegistry.KEY_WOW64_32KEY);
        }
        
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
            "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer", "Version", WinRegistry.KEY_WOW64_32KEY);
        }

        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Internet Explorer", "svcVersion", WinRegistry.KEY_WOW64_32KEY);
        }
        
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
            "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer", "svcVersion", WinRegistry.KEY_WOW64_32KEY);
        }
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Internet Explorer", "Version", WinRegistry.KEY_WOW64_32KEY);
        }
        
        if(installedVersion == null) {
            installedVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
            "SOFTWARE\\Wow6432Node\\Microsoft\\Internet Explorer", "Version", WinRegistry.KEY_WOW64_32KEY);
        }
        
        if (installedVersion != null) { 
            return installedVersion; 
        }
        else throw new Exception();
    }
   
   /**
    * Reads the per-user BLBeacon "version" value first, then the machine-wide update client key's
    * "pv" value, and throws if both are absent.
    */
   public static String getDefaultChroiumEdgeVersion() throws Exception {
		String installedVersion = WinRegistry.readString(WinRegistry.HKEY_CURRENT_USER,
				"Software\\Microsoft\\Edge\\BLBeacon", "version", WinRegistry.KEY_WOW64_32KEY);

		if (installedVersion == null) {
			installedVersion = WinRegistry.readString(WinRegistry.HKEY_LOCAL_MACHINE,
					"SOFTWARE\\WOW6432Node\\Microsoft\\EdgeUpdate\\Clients\\{56EB18F8-B008-4CBD-B6D2-8C97FE7E9062}",
					"pv", WinRegistry.KEY_WOW64_32KEY);
		}
		if (installedVersion != null) {
			return installedVersion;
		} else
			throw new Exception();
	}

}
