/*
 * Maps plugin UUIDs to PluginStarter objects and uses them to look up a plugin's display name,
 * launch its process, list the zip packages a run needs, and find its install folder. Every lookup
 * rebuilds the full starter list and takes the first starter whose getPluginId equals the
 * requested UUID. An id that no starter reports leaves the Optional empty, and get() throws
 * NoSuchElementException. Starting a plugin passes the Java path and version into the starters,
 * while name and folder lookups pass null and -1.
 */
package com.valdetro.plugin;

import com.valdetro.DTOs.SpockPluginCommunicationDTO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PluginInvocation {
	/**
	 * Fixed identifiers that the starters return from getPluginId and that getRequiredPluginNames
	 * compares with incoming PluginId values; changing one breaks the match for that plugin.
	 */
	public static final UUID PLUGIN_ID_WEBDRIVER = UUID.fromString("1f970044-13ce-4728-8593-c52377f21c64");
	public static final UUID PLUGIN_ID_Web = UUID.fromString("2626b33a-a06c-408c-8f69-f8f1490a49bb");
	public static final UUID PLUGIN_ID_APPIUM = UUID.fromString("ed060d45-4235-4f04-9aa8-6ce4fb435c39");
	public static final UUID PLUGIN_ID_OPKEY_MOBILITY_Android = UUID.fromString("decd20f9-ab27-4d39-97f9-79de1e9425e8");
	public static final UUID PLUGIN_ID_ORACLE_EBS = UUID.fromString("61c281bb-edf2-482b-82a8-441a3057a8fa");
	public static final UUID PLUGIN_ID_VisualScript = UUID.fromString("677e472d-c601-42ab-8d99-02d2bee029d5");
	public static final UUID PLUGIN_ID_OPKEY_DESKTOP = UUID.fromString("e833cf6b-6f93-419d-a530-bc8b2490a6e8");
	public static final UUID PLUGIN_ID_SALESFORCE = UUID.fromString("602f8bc5-5f20-42ba-a9ee-f4d782fb7812");
	public static final UUID PLUGIN_ID_WORKDAY = UUID.fromString("22da8823-7cf5-480c-bbb0-919877071cea");
	public static final UUID PLUGIN_ID_OpKey_IE_Plugin = UUID.fromString("262fdf24-c3fa-400b-8959-4eb5a462090f");
	public static final UUID PLUGIN_ID_Utility_Plugin = UUID.fromString("b7fbee14-25f5-4442-a3c0-9988370e47c9");
	public static final UUID PLUGIN_ID_ORACLE_FUSION = UUID.fromString("e6d6118f-e995-49dc-a003-53a120143739");
	public static final UUID PLUGIN_ID_OPKEY_MOBILITY_IOS = UUID.fromString("961b2410-5824-47f5-8c91-7d8b5657b576");
	public static final UUID PLUGIN_ID_PEOPLE_SOFT = UUID.fromString("47d6b9dc-f195-4227-a293-a5ef0530d28f");
	public static final UUID PLUGIN_ID_KRONOS = UUID.fromString("573a52ae-56ad-41d5-a084-f4b00395baa2");
	public static final UUID PLUGIN_ID_MSDYNAMICS = UUID.fromString("95bb42b5-9dab-4cd2-b783-13579e522519");
	public static final UUID PLUGIN_ID_SAP_Fiori_Plugin = UUID.fromString("d75db3af-4372-45f9-ac13-dd9ec3c72e6b");
	public static final UUID PLUGIN_ID_SAPNetWeaver = UUID.fromString("306790d8-1ea0-45ec-a3d9-50fde744736d");
	public static final UUID PLUGIN_ID_MSDynamics_FSO = UUID.fromString("5206e7d0-09ec-4c15-aa07-07c613dad916");
	public static final UUID PLUGIN_ID_Veeva_Vault = UUID.fromString("327bef2e-a23c-42d9-b5de-c6477d4ab199");
	
	
	
	/**
	 * Creates a new instance of each of the 19 starters on every call, so no starter state carries
	 * over between lookups; if two starters ever reported the same id, the earlier one in this
	 * list would win.
	 */
	private static List<PluginStarter> getPluginStarters(String javaPath, int javaVersion)
	{
		List<PluginStarter> lst = new ArrayList<PluginStarter>();
		lst.add(new WebStarter(javaPath, javaVersion));
		lst.add(new UtilityStarter(javaPath, javaVersion));
		lst.add(new OpkeyDesktopStarter(javaPath, javaVersion));
		lst.add(new SalesForceStarter(javaPath, javaVersion));
		lst.add(new WorkdayStarter(javaPath, javaVersion));
		lst.add(new OpKeyIEStarter(javaPath, javaVersion));
		lst.add(new OracleFusionStarter(javaPath, javaVersion));
		lst.add(new OracleEBSStarter(javaPath, javaVersion));
		lst.add(new VisualScriptStarter(javaPath, javaVersion));
		lst.add(new OpKeyMobility_AndroidStarter(javaPath, javaVersion));
		lst.add(new OpKeyMobility_IOSStarter(javaPath, javaVersion));
		lst.add(new AppiumStarter(javaPath, javaVersion));
		lst.add(new PeopleSoftStarter(javaPath, javaVersion));
		lst.add(new KronosStarter(javaPath, javaVersion));
		lst.add(new MSDynamicsStarter(javaPath, javaVersion));
		lst.add(new SAPFioriStarter(javaPath, javaVersion));
		lst.add(new SAPNetWeaverStarter(javaPath, javaVersion));
		lst.add(new VeevaVaultStarter(javaPath, javaVersion));
		lst.add(new MSDynamicsFSOStarter(javaPath, javaVersion));
		
		return lst;
	}
	
	public static String getPluginName(UUID pluginID)
	{
		// The filter compares with equals, so a different UUID object with the same value still
		// matches; an id that no starter reports makes get() throw NoSuchElementException.
		PluginStarter ps = getPluginStarters(null, -1).stream().filter(itm->itm.getPluginId().equals(pluginID)).findFirst().get();
		return ps.getPluginName();
	}
	
	public static Process startPlugin(UUID pluginID, String javaPath, int javaVersion, String settingsXml, String localPluginCommEndpoint, int localPluginLogPort, Long timeDifferenceBetweenAgentAndPlugin, Map<String,String> driverExecutables, File customLibraryFolderPath,  UUID sessionID, String jdkHomeDirPath, File pCloudy_Capabilities, File pcloudyScreenshotsDir) throws Exception
	{
		// Only this path builds the starters with the real Java path and version, which the
		// starters place in their command line; the other arguments go to PluginStarter.start
		// unchanged.
		PluginStarter ps = getPluginStarters(javaPath,javaVersion).stream().filter(itm->itm.getPluginId().equals(pluginID)).findFirst().get();
		return ps.start(settingsXml, localPluginCommEndpoint, localPluginLogPort, timeDifferenceBetweenAgentAndPlugin, driverExecutables, customLibraryFolderPath, sessionID, jdkHomeDirPath, pCloudy_Capabilities, pcloudyScreenshotsDir);
	}
	
	/**
	 * Builds the list of archives a run needs: one per requested plugin, Web.zip after each plugin
	 * in the Web-based group, and libs.zip last. Duplicates are kept, so two Salesforce entries
	 * give Salesforce.zip, Web.zip, Salesforce.zip, Web.zip, libs.zip; an empty array gives only
	 * libs.zip.
	 */
	public static String[] getRequiredPluginNames(SpockPluginCommunicationDTO[] spockPluginCommunication)
	{
		List<String> requiredPlugins = new ArrayList<String>();
		for (SpockPluginCommunicationDTO itm : spockPluginCommunication)
		{
			// The archive name comes from getPluginName, so one entry with an unknown PluginId
			// aborts the whole call with NoSuchElementException.
			requiredPlugins.add(getPluginName(itm.PluginId) + ".zip");
			// These plugins run on top of the Web plugin
			if (itm.PluginId.equals(PLUGIN_ID_SALESFORCE) || itm.PluginId.equals(PLUGIN_ID_WORKDAY) || itm.PluginId.equals(PLUGIN_ID_ORACLE_EBS) || itm.PluginId.equals(PLUGIN_ID_ORACLE_FUSION) || itm.PluginId.equals(PLUGIN_ID_PEOPLE_SOFT) || itm.PluginId.equals(PLUGIN_ID_KRONOS) || itm.PluginId.equals(PLUGIN_ID_MSDYNAMICS) || itm.PluginId.equals(PLUGIN_ID_SAP_Fiori_Plugin) || itm.PluginId.equals(PLUGIN_ID_MSDynamics_FSO) || itm.PluginId.equals(PLUGIN_ID_Veeva_Vault))
			{
				requiredPlugins.add("Web.zip");
			}
		}
		requiredPlugins.add("libs.zip");
		
		
		
		System.out.println("Required Plugins: " + String.join(", ", requiredPlugins));
		
		return requiredPlugins.toArray(new String[requiredPlugins.size()]);
	}
	
	public static String getPluginInstallationDirectory(UUID pluginID) throws IOException 
	{
		// Same first-match lookup as getPluginName; returning the absolute path makes the result
		// independent of the agent's working directory.
		PluginStarter ps = getPluginStarters(null, -1).stream().filter(itm->itm.getPluginId().equals(pluginID)).findFirst().get();
		return ps.getPluginInstallationDirectory().getAbsolutePath();
	}
}
