/*
 * Plain data holder describing one library file by its ID, name, extension, owning plugin ID and
 * MD5 check string.
 */
package com.valdetro.DTOs;

import java.util.UUID;

public class LibraryFileDTO {
	public UUID F_ID;
	public String FileName;
	public String Extension;
	public UUID PluginID;
	public String MD5_Check;	
}
