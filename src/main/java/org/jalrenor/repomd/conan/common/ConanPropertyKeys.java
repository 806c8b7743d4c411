/*
 * Defines property key names under a shared "conan." namespace, built by joining prefixes, so
 * PACKAGE is "conan.package.name", OS is "conan.settings.os" and RECIPE_HASH is
 * "conan.recipe_hash".
 */
package org.jalrenor.repomd.conan.common;

public final class ConanPropertyKeys {
	/**
	 * Private so the class only serves as a holder of constants.
	 */
	private ConanPropertyKeys() {
	}

	public static final String CONAN_PREFIX = "conan.";
	public static final String PACKAGE_PREFIX = CONAN_PREFIX + "package.";
	public static final String PACKAGE = PACKAGE_PREFIX + "name";
	public static final String VERSION = PACKAGE_PREFIX + "version";
	public static final String USER = PACKAGE_PREFIX + "user";
	public static final String CHANNEL = PACKAGE_PREFIX + "channel";
	public static final String AUTHOR = PACKAGE_PREFIX + "author";
	public static final String LICENSE = PACKAGE_PREFIX + "license";
	public static final String URL = PACKAGE_PREFIX + "url";
	public static final String SETTINGS_PREFIX = CONAN_PREFIX + "settings.";
	public static final String OS = SETTINGS_PREFIX + "os";
	public static final String ARCH = SETTINGS_PREFIX + "arch";
	public static final String BUILD_TYPE = SETTINGS_PREFIX + "build_type";
	public static final String REQUIRES = CONAN_PREFIX + "requires";
	/**
	 * A prefix ending in a dot, so an option name can be appended to form a full key.
	 */
	public static final String OPTIONS_PREFIX = CONAN_PREFIX + "options.";
	public static final String RECIPE_HASH = CONAN_PREFIX + "recipe_hash";

}
