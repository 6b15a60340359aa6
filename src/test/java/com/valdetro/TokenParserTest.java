/*
 * Checks how TokenParser reads a base64 token, taken after the launcher prefix or from a jar file
 * name, into token, environment, server URL and utility mode.
 */
package com.valdetro;

import static org.junit.Assert.assertEquals;

import com.valdetro.Exceptions.UnableToFindTokenException;
import com.valdetro.util.EncodeDecode;
import com.valdetro.util.Enums;

import java.io.File;

import org.junit.Test;

public class TokenParserTest {

	@Test
	public void readsTokenServerAndModeAfterTheLauncherPrefix() throws Exception {
		// Three fields joined by @#@: token, server URL and mode; the expected environment Stg is
		// the token's text before its first underscore.
		String encoded = EncodeDecode.base64Encode("Stg_x_y@#@https://host.test:8443/a/b@#@ServiceRepositoryPreview");
		TokenParser parser = new TokenParser("OpKeyTeleportingTunnel:" + encoded);
		assertEquals(encoded, parser.base64EncodedToken);
		assertEquals("Stg_x_y", parser.token);
		assertEquals(Enums.EnvironmentType.Stg, parser.getEnvironment());
		// Only protocol, host and port remain; the path /a/b is dropped.
		assertEquals("https://host.test:8443", parser.url.toString());
		assertEquals(Enums.UtilityMode.ServiceRepositoryPreview, parser.getMode());
	}

	@Test
	public void jarNameCarriesTheTokenAfterItsFirstUnderscoreAndModeDefaultsToExecution() throws Exception {
		String encoded = EncodeDecode.base64Encode("Local_id@#@http://127.0.0.1");
		// The name Tunnel.v2_ has a dot before its underscore, so the token is cut after the first
		// underscore and before the final .jar.
		TokenParser parser = new TokenParser(new File("/x/Tunnel.v2_" + encoded + ".jar"));
		assertEquals(encoded, parser.base64EncodedToken);
		assertEquals("Local_id", parser.token);
		assertEquals(Enums.UtilityMode.Execution, parser.getMode());
	}

	@Test(expected = UnableToFindTokenException.class)
	public void jarNameWithoutUnderscoreHasNoToken() throws Exception {
		new TokenParser(new File("OpkeyTeleportingTunnel.jar"));
	}
}
