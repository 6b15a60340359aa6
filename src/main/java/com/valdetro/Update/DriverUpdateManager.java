/*
 * Fetches the browser driver that matches the installed browser version and puts it where the
 * agent expects it. updateDriver finds the OS and the browser version, picks the driver file name,
 * and downloads the file once into a per-version cache directory. It then copies the file to a
 * flat libs/Drivers path, which the driver field records. One shared instance holds that field, so
 * each call overwrites what the previous call set. Safari requests and Linux return at once
 * without touching driver.
 */
package com.valdetro.Update;

import com.valdetro.Exceptions.BrowserNotFoundException;
import com.valdetro.Exceptions.IncompatibleBrowserVersionException;
import com.valdetro.Logging.LogConfiguration;
import com.valdetro.TokenParser;
import com.valdetro.util.Configuration;
import com.valdetro.util.Enums;
import com.valdetro.util.MyFile;
import com.valdetro.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriverUpdateManager {
    /**
     * Flat copy of the last prepared driver, null until updateDriver gets past its early return.
     * It is assigned before the copy, so it names that path even when the copy was denied.
     */
    public File driver;
    public static DriverUpdateManager _instance = new DriverUpdateManager();


    private DriverUpdateManager() {
        driver = null;

    }

    public static DriverUpdateManager getInstance() {
        return _instance;
    }

    public void updateDriver(String requestedBrowser, TokenParser tokenParser) throws Exception {
        String prefix = "https://cdn.vendor.example/Updates/Drivers/";
        // The enum's toString must give Windows, Mac or Linux for the switches in this class to
        // match.
        String os = Utils.getOperatingSystemType().toString();
        if (requestedBrowser.equalsIgnoreCase("safari") || os.equalsIgnoreCase("linux")){
            return;
        }
        String version = getBrowserVersion(requestedBrowser , os);

        String driverFile = GetDriverFileName(requestedBrowser,os);
        URL url;
        Enums.EnvironmentType environment = tokenParser.getEnvironment();
        // A Local environment fetches through the token's server attachment API with a backslash
        // resource path. Every other environment uses the fixed prefix with the same values as
        // slash-separated segments.
        if(environment == Enums.EnvironmentType.Local)
            url = new URL(tokenParser.url.toString() + "/api/SpockAttachmentApi/GetFile?resourcePath=\\Downloads\\Updates\\Drivers\\" + os+"\\" + requestedBrowser + "\\" + version + "&fileName=" + driverFile + "");
        else
            url = new URL( prefix + os+"/" + requestedBrowser + "/" + version + "/"+ driverFile);

        File baseDir = Configuration.getAgentDataDir();
        // Example on Mac for chrome version 115: the cache file is <agent
        // data>/libs/Drivers/Mac/chrome/115/chromedriver, and driver becomes <agent
        // data>/libs/Drivers/chromedriver.
        String pathToDownload = baseDir.getAbsolutePath() + File.separator  + "libs"+File.separator + "Drivers" + File.separator + os + File.separator + requestedBrowser + File.separator + version + File.separator + driverFile;

        LogConfiguration.getLogger().info("Driver Download URL : " + url.toString());
        LogConfiguration.getLogger().info("Destination Driver Path : " + pathToDownload);
        File dest = new File(pathToDownload);
        // An existing cache file is reused as it is; only a missing one triggers a download.
        if(!dest.exists()) {
            MyFile.CreateDirectory(dest.getParent());
            try {

                UpdateManager.DownloadFile(url, dest);
            } catch (FileNotFoundException ex) {
                // A FileNotFoundException from the download is reported to the caller as an
                // unsupported browser version.
                throw new IncompatibleBrowserVersionException("Sorry, your browser version is not supported for execution !\n Please contact support@vendor.example for further details.");
            }
        }
        driver = new File(baseDir.getAbsolutePath() + File.separator  + "libs"+File.separator + "Drivers" +File.separator + driverFile);
        LogConfiguration.getLogger().info("Final Driver Path : " + driver.toString());
        try {
            // REPLACE_EXISTING lets the flat copy follow whichever browser and version was
            // requested last. If the target cannot be written, a warning is logged and the old
            // file stays in place.
            Files.copy(dest.toPath(), driver.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }catch(AccessDeniedException ex) {
            LogConfiguration.getLogger().warning("Ignoring error: " + ex.getMessage());
        }
        if(!driver.exists())
            LogConfiguration.getLogger().info("Final Driver Path does not exists");
        else
            LogConfiguration.getLogger().info("Final Driver Path exists ");

        if(Utils.getOperatingSystemType() == Enums.OSType.Mac)
            Utils.giveFileExecutablePermissioninMAC(driver.getAbsolutePath());
    }

    /**
     * Dispatches on the os string. Windows lowercases the browser name first, while Mac passes it
     * as given because its checks ignore case.
     */
    private String getBrowserVersion(String browser, String os) throws Exception {

        switch(os){
            case "Windows":
                return GetBrowserVersionInWindows(browser.toLowerCase());
            case "Mac":
                return GetBrowserVersionInMac(browser);
            default:
                throw new Exception("Not Implemented for OS : " + os);
        }
    }

    /**
     * Runs the version finder tool with the arguments Read and the browser name, and returns the
     * first line it prints, or null if it prints nothing. The process is not waited for;
     * try-with-resources closes its three streams.
     */
    private String GetBrowserVersionInWindows(String browser) throws Exception {
        final String path = Configuration.getTeleportingTunnelVersionFinder().getAbsolutePath();
        ProcessBuilder pb = new ProcessBuilder(path,"Read",browser);
        Process p = pb.start();
        try (BufferedReader br = new BufferedReader(new InputStreamReader( p.getInputStream())); java.io.OutputStream in = p.getOutputStream(); java.io.InputStream err = p.getErrorStream()) {
        String line = br.readLine();
        return line;
        }
    }

    private String GetBrowserVersionInMac(String browser) throws Exception {
        if(! isBrowserInstalledinMac(browser))
            throw new BrowserNotFoundException("Sorry," + browser + " browser is not installed in your machine!\n Please contact support@vendor.example for further details.");
        // Returned when the command prints nothing or the output has no digits.
        String version = "Latest";
        String[] command;
        if(browser.equalsIgnoreCase("chrome")){
            command = new String[] {"/Applications/Google Chrome.app/Contents/MacOS/Google Chrome", "--version"};
        }

        else if(browser.equalsIgnoreCase("firefox")){
            command = new String[] {"/Applications/Firefox.app/Contents/MacOS/firefox", "--version"};
        }

        else if(browser.equalsIgnoreCase("safari")){
            // Safari is queried with PlistBuddy, which prints the bundle's short version string
            // from its Info.plist.
            command = new String[] {"/usr/libexec/PlistBuddy",  "-c", "print :CFBundleShortVersionString", "/Applications/Safari.app/Contents/Info.plist"};
        }
        else
            throw new Exception("Not Implemented for browser : " + browser);

        ProcessBuilder pb = new ProcessBuilder(command);
        Process p = pb.start();
        String line;
        try (BufferedReader br = new BufferedReader(new InputStreamReader( p.getInputStream())); java.io.OutputStream in = p.getOutputStream(); java.io.InputStream err = p.getErrorStream()) {
        line = br.readLine();
        }
        if(line != null) {
            // first run of digits in the output is the major version
            String patternString = "(?<=)\\d+";

            // For output such as "Browser 115.0.5790.102" the match is 115, so only the major
            // version reaches the URL and the cache path.
            Pattern pattern = Pattern.compile(patternString);

            Matcher matcher = pattern.matcher(line);
            if(matcher.find())
                version = matcher.group();
        }
        LogConfiguration.getLogger().info("Browser Version : " + version);
        return version;
    }

    /**
     * Maps browser and OS to the driver binary name. On Windows, the ProgramFiles(X86) variable,
     * present on 64-bit Windows, chooses between the _64 and _32 builds for firefox and edge.
     * Unknown browsers or OS values throw.
     */
    private String GetDriverFileName(String browser, String os) throws Exception {
        switch(os){
            case "Windows":
                if(browser.equalsIgnoreCase("chrome"))
                    return "chromedriver.exe";
                else if(browser.equalsIgnoreCase("firefox")) {
                    if(System.getenv("ProgramFiles(X86)") != null)
                        return "geckodriver_64.exe";
                    else
                        return "geckodriver_32.exe";
                }
                else if(browser.equalsIgnoreCase("ie")){
                    if(System.getenv("ProgramFiles(X86)") != null)
                        return "IEDriverServer_32.exe";
                    else
                        return "IEDriverServer_32.exe";
                }else if(browser.equalsIgnoreCase("edge")){
                    if(System.getenv("ProgramFiles(X86)") != null)
                        return "msedgedriver_64.exe";
                    else
                        return "msedgedriver_32.exe";
                }
                else
                    throw new Exception("Not Implemented for browser : " + browser);
            case "Linux":
                if(browser.equalsIgnoreCase("chrome"))
                    return "chromedriver";
                else if(browser.equalsIgnoreCase("firefox")) {
                    return "geckodriver";
                }
                else
                    throw new Exception("Not Implemented for browser : " + browser);
            case "Mac":
                if(browser.equalsIgnoreCase("chrome"))
                    return "chromedriver";
                else if(browser.equalsIgnoreCase("firefox")) {
                    return "geckodriver";
                }
                else if(browser.equalsIgnoreCase("safari")) {
                    return  "safaridriver";
                }
                else
                    throw new Exception("Not Implemented for browser : " + browser);
            default:
                throw new Exception("Not Implemented for OS : " + os);

        }
    }

    /**
     * Checks only for the executable inside the standard /Applications bundle, so a browser
     * installed elsewhere counts as missing. Unknown browser names throw.
     */
    private Boolean isBrowserInstalledinMac(String browser) throws Exception {
        String executableFilePath = null;
        if(browser.equalsIgnoreCase("chrome")){
            executableFilePath = "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome";
        }

        else if(browser.equalsIgnoreCase("firefox")){
            executableFilePath = "/Applications/Firefox.app/Contents/MacOS/firefox";
        }

        else if(browser.equalsIgnoreCase("safari")){
            executableFilePath = "/Applications/Safari.app/Contents/MacOS/Safari";
        }
        else
            throw new Exception("Not Implemented for browser : " + browser);

        File excutableFile = new File(executableFilePath);

        return excutableFile.exists();

    }

}
