// Stand-in for the Play licensing library's policy (licence server, not served here).
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
