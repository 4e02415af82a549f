/*
 * An immutable holder for a SIP account with its password and domain, built from a getProvision
 * reply. SipController stores it keyed account@domain. Fields missing from the reply arrive as
 * empty strings.
 */
package com.rallerio.mydialbox.webapi.result;

/**
 * A SIP account handed out by the web API's getProvision.
 */
public class Provision {

	private String account;
	private String password;
	private String domain;

	public Provision(String account, String password, String domain) {
		this.account = account;
		this.password = password;
		this.domain = domain;
	}

	public String getAccount() {
		return account;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}
}
