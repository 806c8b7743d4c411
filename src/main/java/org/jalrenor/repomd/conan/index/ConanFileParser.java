package org.jalrenor.repomd.conan.index;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to specify how to parse conanfile.py files for required fields.
 * <p>
 * Unstructured data is parsed with simple Regex patterns.
 */

public class ConanFileParser {
	/**
	 * The value is taken greedily between the first and last quote on the line, and a trailing
	 * comment containing a quote is included. Only the first match in the file is used.
	 */
	private static final Pattern AUTHOR_PATTERN = Pattern.compile(
			"^\\s*author\\s*=\\s*['\"](?<value>.+)['\"]",
			Pattern.MULTILINE
	);
	private static final Pattern URL_PATTERN = Pattern.compile(
			"^\\s*url\\s*=\\s*['\"](?<value>.+)['\"]",
			Pattern.MULTILINE
	);
	private static final Pattern LICENSE_PATTERN = Pattern.compile(
			"^\\s*license\\s*=\\s*\\(?\\s*['\"](?<value>.+)['\"]",
			Pattern.MULTILINE
	);

	public static ConanRecipeMetadata parseMetadata(String text) {
		ConanRecipeMetadata result = new ConanRecipeMetadata();

		Matcher matcher = AUTHOR_PATTERN.matcher(text);
		if (matcher.find()) {
			result.setAuthor(matcher.group("value"));
		}

		matcher = URL_PATTERN.matcher(text);
		if (matcher.find()) {
			result.setUrl(matcher.group("value"));
		}

		matcher = LICENSE_PATTERN.matcher(text);
		if (matcher.find()) {
			String value = matcher.group("value");
			// conanfile can contain `license = ("MPL-2.0", "GPL-3.0")` structure
			value = value.replace("\"", "").replace("'", "");
			result.setLicense(value);
		}

		return result;
	}
}
