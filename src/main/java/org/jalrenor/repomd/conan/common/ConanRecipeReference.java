package org.jalrenor.repomd.conan.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for parsing Conan recipe references.
 * <p>
 * A conan recipe reference is a string that uniquely identifies a recipe with
 * the format of `<pkg_name>/<version>@<user>/<channel>`
 */
public class ConanRecipeReference {
	/**
	 * Each part must hold at least one character and no '*' or '?', so wildcard references are
	 * rejected. A part may still contain '/' or '@', which makes the split ambiguous.
	 */
	private static final Pattern CONAN_RECIPE_REF_PATTERN = Pattern.compile(
			"^(?<package>[^*?]+)/(?<version>[^*?]+)@(?<user>[^*?]+)/(?<channel>[^*?]+)$"
	);

	private final String name;
	private final String version;
	private final String user;
	private final String channel;

	private ConanRecipeReference(String name, String version, String user, String channel) {
		this.name = name;
		this.version = version;
		this.user = user;
		this.channel = channel;
	}

	/**
	 * @param name    Package name
	 * @param version Package version
	 * @param user    Package user
	 * @param channel Package channel
	 * @return ConanRecipeReference
	 */
	public static ConanRecipeReference fromIdentifiers(String name, String version, String user, String channel) {
		// Empty or null parts are rejected; whitespace-only parts pass.
		requireNonBlank(name, "name is required");
		requireNonBlank(version, "version is required");
		requireNonBlank(user, "user is required");
		requireNonBlank(channel, "channel is required");

		return new ConanRecipeReference(name, version, user, channel);
	}

	/**
	 * @param path Conan recipe or package path
	 * @return ConanRecipeReference
	 */
	public static ConanRecipeReference fromPath(String path) {
		// Only the first four segments are used, so recipe, export and package paths all resolve
		// to the same reference.
		String[] parts = path.split("/", 5);
		if (parts.length < 4) {
			throw new IllegalArgumentException("Invalid conan recipe path: " + path);
		}
		return fromIdentifiers(parts[0], parts[1], parts[2], parts[3]);
	}

	/**
	 * @param recipeReference The recipe reference name to parse
	 * @return ConanRecipeReference
	 */
	public static ConanRecipeReference fromReference(String recipeReference) {
		Matcher matcher = CONAN_RECIPE_REF_PATTERN.matcher(recipeReference);
		// The pattern is anchored with ^ and $, so find() here accepts exactly what matches()
		// accepts in isValidReference.
		if (matcher.find()) {
			return fromIdentifiers(
					matcher.group("package"),
					matcher.group("version"),
					matcher.group("user"),
					matcher.group("channel")
			);
		}
		throw new IllegalArgumentException("Invalid conan recipe reference: " + recipeReference);
	}

	public static boolean isValidReference(String recipeReference) {
		return CONAN_RECIPE_REF_PATTERN.matcher(recipeReference).matches();
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getUser() {
		return user;
	}

	public String getChannel() {
		return channel;
	}

	@Override
	public String toString() {
		// Gives the same text form fromReference parses, so a reference round-trips.
		return String.format("%s/%s@%s/%s", name, version, user, channel);
	}

	private static void requireNonBlank(String value, String message) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}
}
