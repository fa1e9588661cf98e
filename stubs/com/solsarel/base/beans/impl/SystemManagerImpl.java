// Stand-in for the platform's system manager; only the engine user's name is used.
package com.solsarel.base.beans.impl;

public class SystemManagerImpl {
	public static final String DEFAULT_ENGINE_USER = "engine";
}
