package cn.com.synonor.pki.core.util;

import cn.com.synonor.pki.core.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

public class BasePKICore {

	static {
		// Subclasses look the provider up by the name SYNONOR; registering it a second time is
		// skipped.
		if (null == Security.getProvider("SYNONOR")) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}
}
