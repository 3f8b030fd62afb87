package com.normetix.api;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for SIP URIs and contacts such as "Name" &lt;sip:user@domain&gt;.
 */
public final class SipUri {

	/**
	 * Optional display name (quoted or not), optional angle brackets, scheme, user part, optional
	 * domain and optional parameters.
	 */
	private static final Pattern SIP_CONTACT = Pattern.compile(
			"^\\s*(?:\"?([^\"<]*?)\"?\\s*)?<?(sips?):([^@>;]*)@?([^>;]*)(?:;[^>]*)?>?\\s*$");

	private SipUri() {
	}

	/**
	 * Parts of a parsed SIP contact; fields are empty strings when absent. userName is decoded.
	 */
	public static class ParsedSipContactInfos {
		public String displayName = "";
		public String scheme = "sip";
		public String userName = "";
		public String domain = "";
	}

	/**
	 * Percent-encodes a user part; characters RFC 3261 allows there (and * # for service codes
	 * such as *43) stay as they are.
	 */
	public static String encodeUser(String user) {
		return Uri.encode(user, "&=+$,;?/");
	}

	/**
	 * Parses "Name" &lt;sip:user@domain&gt;, Name&lt;sip:user@domain&gt;, sip:user@domain,
	 * user@domain or a plain user / number. Null gives empty infos.
	 */
	public static ParsedSipContactInfos parseSipContact(String contact) {
		ParsedSipContactInfos infos = new ParsedSipContactInfos();
		if (contact == null) {
			return infos;
		}
		Matcher m = SIP_CONTACT.matcher(contact);
		if (m.matches()) {
			infos.displayName = m.group(1) == null ? "" : m.group(1).trim();
			infos.scheme = m.group(2);
			infos.userName = Uri.decode(m.group(3));
			infos.domain = m.group(4);
		} else {
			String plain = contact.trim();
			int at = plain.indexOf('@');
			if (at >= 0) {
				infos.userName = Uri.decode(plain.substring(0, at));
				infos.domain = plain.substring(at + 1);
			} else {
				infos.userName = Uri.decode(plain);
			}
		}
		return infos;
	}

	/**
	 * The number of a parsed contact: its user part, without scheme, domain or display name.
	 */
	public static String getPhoneNumber(ParsedSipContactInfos infos) {
		return infos.userName;
	}
}
