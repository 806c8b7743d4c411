/*
 * Builds slash-joined repository paths for Conan recipes and their binary packages from name,
 * version, user and channel, and reads parts of such paths back. Recipe files sit under
 * name/version/user/channel/export, and packages under
 * name/version/user/channel/package/<packageId>, each with its own conanmanifest.txt. The two
 * parsing methods split a path on "/" and pick tokens by position, so they assume this layout.
 */
package org.jalrenor.repomd.conan.common;

/**
 * Helper class for generating paths in different phases of the indexing process.
 */

public class ConanPaths {
	public static final String CONANINFO = "conaninfo.txt";
	public static final String CONANFILE = "conanfile.py";
	public static final String CONANMANIFEST = "conanmanifest.txt";

	/**
	 * Matches by suffix only, so a conaninfo.txt at any depth qualifies.
	 */
	public static boolean isConanInfoFile(String path) {
		return path.endsWith(CONANINFO);
	}

	public static boolean isPackageRecipe(String path) {
		// True for a conanfile.py directly inside an export folder, e.g.
		// "zlib/1.2.11/conan/stable/export/conanfile.py".
		return path.endsWith("export/" + CONANFILE);
	}

	public static String getRecipePath(String packageName, String version, String user, String channel) {
		return String.join("/", packageName, version, user, channel);
	}

	public static String getPackagesPath(String packageName, String version, String user, String channel) {
		return String.join("/", packageName, version, user, channel, "package");
	}

	public static String getPackagePath(String packageName, String version, String user, String channel, String packageId) {
		return String.join("/", packageName, version, user, channel, "package", packageId);
	}

	public static String getExportPath(String packageName, String version, String user, String channel) {
		return String.join("/", packageName, version, user, channel, "export");
	}

	public static String getConanFilePath(String packageName, String version, String user, String channel) {
		return String.join("/", packageName, version, user, channel, "export", CONANFILE);
	}

	public static String getRecipeManifestPath(String packageName, String version, String user, String channel) {
		return String.join("/", packageName, version, user, channel, "export", CONANMANIFEST);
	}

	public static String getPackageManifestPath(String packageName, String version, String user, String channel, String packageId) {
		return String.join("/", packageName, version, user, channel, "package", packageId, CONANMANIFEST);
	}

	/**
	 * Parses the recipe path and returns the recipe reference
	 *
	 * @param path recipe reference in the format of package/version/user/channel
	 * @return recipe reference in the format of package/version@user/channel
	 */
	public static String getRecipeReference(String path) {
		// The limit of 5 leaves everything after the fourth slash in tokens[4], so the first four
		// tokens are the recipe segments; e.g. "zlib/1.2.11/conan/stable/package/abc" gives
		// "zlib/1.2.11@conan/stable".
		String[] tokens = path.split("/", 5);
		return tokens[0] + "/" + tokens[1] + "@" + tokens[2] + "/" + tokens[3];
	}

	public static String getPackageId(String path) {
		// tokens[5] is the segment after "package"; e.g.
		// "zlib/1.2.11/conan/stable/package/abc/conaninfo.txt" gives "abc", with the file name
		// left in tokens[6].
		String[] tokens = path.split("/", 7);
		return tokens[5];
	}
}
