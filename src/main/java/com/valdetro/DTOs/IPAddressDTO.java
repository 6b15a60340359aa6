/*
 * Plain data holder pairing a host name and its list of IP address strings with a session UUID.
 */
package com.valdetro.DTOs;

import java.util.List;
import java.util.UUID;

public class IPAddressDTO {
	public String HostName;
	public List<String> lstIPAddress;
	public UUID sessionID;
}
