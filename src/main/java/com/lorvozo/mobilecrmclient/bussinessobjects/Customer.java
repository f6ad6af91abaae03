package com.lorvozo.mobilecrmclient.bussinessobjects;

import java.io.Serializable;

/**
 * The customer's personal details, as last sent to the server.
 */
public class Customer implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String _name;
	public String _phone;
	public String _email;
}
