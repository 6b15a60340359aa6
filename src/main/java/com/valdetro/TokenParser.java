/*
 * Parses a Base64-encoded launch token taken from a command-line argument or a downloaded file
 * name. The decoded text yields the token, the server URL trimmed to its base, an environment
 * prefix and a utility mode. Both constructors send the encoded part to
 * ExtractValuesFromEncodedToken, which fills the public fields. The getters then read those
 * fields.
 */
package com.valdetro;

import com.valdetro.Exceptions.UnableToFindTokenException;
import com.valdetro.util.EncodeDecode;
import com.valdetro.util.Enums;
import com.valdetro.util.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class TokenParser {

	public String environment = null;
	public Enums.UtilityMode mode = null;
	public String base64EncodedToken = null;
	public String token = null;
	public URL url = null;

	public TokenParser(String arg) throws MalformedURLException {
		// Only the text after the first colon is decoded, so "prefix:QUJD" yields "QUJD". An
		// argument without a colon is treated as the encoded token itself.
		if (arg.contains(":")) {
			String[] argValues = arg.split(":", 2);
			ExtractValuesFromEncodedToken(argValues[1]);
		} else {
			ExtractValuesFromEncodedToken(arg);
		}
	}

	public TokenParser(File file) throws Exception {
		String fileName = file.getName();
		String fileNameWithOutExt = Utils.removeExtension(fileName);
		// After the extension is removed, everything past the first underscore is the encoded
		// token. For example, "run_QUJD" yields "QUJD". A name with no underscore throws
		// UnableToFindTokenException.
		String[] values = fileNameWithOutExt.split("_",2);
		if (values.length==2)
			ExtractValuesFromEncodedToken(values[1]);		
		else {
			throw new UnableToFindTokenException("Unable to parse Token from FileName. Is this downloaded from OpKey RunNow window?");
		}		
	}

	// Decoded token layout: token@#@serverUrl[@#@mode]
	private void ExtractValuesFromEncodedToken(String base64EncodedToken) throws MalformedURLException {
		 System.out.println("Encoded Token Recived :: " + base64EncodedToken);
		this.base64EncodedToken = base64EncodedToken;
		String decodedValue = EncodeDecode.base64Decode(base64EncodedToken);
		// The limit of 3 keeps any further separators inside the mode part. A decoded value with
		// no separator makes argValues[1] throw ArrayIndexOutOfBoundsException.
		String[] argValues = decodedValue.split("@#@",3);
		url = Utils.getOpKeyServerUrl(new URL(argValues[1]));
		 token = argValues[0];
		 // The environment is the token text before its first underscore, or the whole token if it
		 // has none. getEnvironment later converts it with valueOf, which throws if the text
		 // matches no EnvironmentType name.
		 environment = token.split("_",2)[0];
		 if (argValues.length==3)
			 mode = Enums.UtilityMode.valueOf(argValues[2]);
		 else {
			 mode = Enums.UtilityMode.Execution;
		 }

	}

	public Enums.EnvironmentType getEnvironment() {
		return Enums.EnvironmentType.valueOf(this.environment);
	}

	public Enums.UtilityMode getMode() {
		return this.mode;
	}
}
