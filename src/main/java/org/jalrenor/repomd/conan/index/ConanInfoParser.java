/*
 * Turns conaninfo.txt text into a ConanPackageMetadata. A regex walks the text as "[section]"
 * headers, each followed by its content, and every recognized section is handed to a line,
 * key=value or option parser whose result is stored through a setter. Once all sections are read,
 * the six settings, options and requires sections must all have been set, or a ConanInfoException
 * is thrown; recipe_hash and scope are optional.
 */
package org.jalrenor.repomd.conan.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalrenor.repomd.conan.ConanInfoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to specify how to parse conaninfo.txt files for required fields.
 * <p>
 * Very simple implementation, because the format in the conaninfo.txt is known and follows the following example:
 * [settings]
 * os=Macos
 * arch=x86_64
 * build_type=Release
 * [options]
 * shared=False
 * fPIC=True
 * header_only=False
 * [requires]
 * [full_settings]
 * os=Macos
 * arch=x86_64
 * build_type=Release
 * compiler=apple-clang
 * compiler.version=11.0
 * compiler.libcxx=libc++
 * [full_options]
 * shared=False
 * fPIC=True
 * header_only=False
 * [full_requires]
 * [recipe_hash]
 * 858417f9c2cd6cc93b997876348af47e
 */

public class ConanInfoParser {
	private static final Logger log = LoggerFactory.getLogger(ConanInfoParser.class);

	/**
	 * Content runs up to the next '[' and needs at least one character, so an empty section such
	 * as "[requires]" still matches through the newline after it.
	 */
	private static final Pattern CONFIG_FILE_PATTERN = Pattern.compile(
			"\\[(?<section>.+)\\](?<content>[^\\[]+)"
	);

	/**
	 * Keeps each non-blank line, trimmed, in file order.
	 */
	private static List<String> parseFullRequires(String text) {
		List<String> result = new ArrayList<>();
		try (Scanner scanner = new Scanner(text)) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				line = line.trim();

				if (line.isEmpty()) {
					// Ignoring empty lines
					continue;
				}

				result.add(line);
			}
		}
		return result;
	}

	public static ConanPackageMetadata parseMetadata(String text) throws ConanInfoException {
		ConanPackageMetadata data = new ConanPackageMetadata();
		Matcher matcher = CONFIG_FILE_PATTERN.matcher(text);
		while (matcher.find()) {
			// A repeated section overwrites the earlier value through its setter.
			String section = matcher.group("section").trim();
			String content = matcher.group("content");

			switch (section) {
				case "settings":
					data.setSettings(parseSettings(content));
					break;
				case "full_settings":
					data.setFullSettings(parseSettings(content));
					break;
				case "options":
					data.setOptions(parseOptions(content));
					break;
				case "full_options":
					data.setFullOptions(parseOptions(content));
					break;
				case "requires":
					// The content of this section is not read; an empty map is stored so the
					// completeness check below passes.
					data.setRequires(new HashMap<>());
					break;
				case "full_requires":
					data.setFullRequires(parseFullRequires(content));
					break;
				case "scope":
					//Ignore section
					break;
				case "recipe_hash":
					// Stays at the metadata default of "" when the file has no recipe_hash
					// section.
					data.setRecipeHash(content.trim());
					break;
				default:
					// Unknown sections are only logged, not rejected.
					log.error("UNRECOGNIZED SECTION in conaninfo.txt '{}'", section);
			}
		}
		// Make sure all sections are included and are not null
		if (data.getSettings() == null || data.getOptions() == null || data.getRequires() == null ||
				data.getFullSettings() == null || data.getFullOptions() == null || data.getFullRequires() == null) {
			// recipe_hash is not among the checked sections.
			throw new ConanInfoException("Missing section in conaninfo.txt");
		}
		return data;
	}

	/**
	 * Settings use the same key=value parsing.
	 */
	private static List<ConanPackageMetadata.Pair> parseSettings(String text) throws ConanInfoException {
		return parseKeyValues(text);
	}

	private static List<ConanPackageMetadata.Pair> parseKeyValues(String text) throws ConanInfoException {
		List<ConanPackageMetadata.Pair> result = new ArrayList<>();
		try (Scanner scanner = new Scanner(text)) {
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				line = line.trim();

				if (line.isEmpty()) {
					// Ignoring empty lines
					continue;
				}

				// String.split drops trailing empty tokens, so "key=" yields one token and fails
				// like "a=b=c" does; "compiler.version=11.0" yields the pair (compiler.version,
				// 11.0).
				String[] tokens = line.split("=");
				if (tokens.length != 2) {
					throw new ConanInfoException("Invalid conaninfo.txt format: " + line);
				}
				result.add(new ConanPackageMetadata.Pair(tokens[0].trim(), tokens[1].trim()));

			}
		}
		return result;
	}

	private static ConanPackageMetadata.Options parseOptions(String text) throws ConanInfoException {
		ConanPackageMetadata.Options options = new ConanPackageMetadata.Options();
		for (ConanPackageMetadata.Pair option : parseKeyValues(text)) {
			// "zlib:shared=True" goes to reqOptions under "zlib" as (shared, True), "fPIC=True"
			// goes to the plain list, and a key with two colons is rejected.
			String[] subTokens = option.getKey().split(":");
			if (subTokens.length == 1) {
				options.options.add(option);
			} else if (subTokens.length == 2) {
				ConanPackageMetadata.Pair pkgOption = new ConanPackageMetadata.Pair(subTokens[1].trim(), option.getValue());
				String pkgName = subTokens[0].trim();
				// Groups requirement options by package name, keeping file order within each list.
				if (options.reqOptions.containsKey(pkgName)) {
					options.reqOptions.get(pkgName).add(pkgOption);
				} else {
					ArrayList<ConanPackageMetadata.Pair> newList = new ArrayList<>();
					newList.add(pkgOption);
					options.reqOptions.put(pkgName, newList);
				}
			} else {
				throw new ConanInfoException("Invalid option format: " + option.getKey());
			}
		}
		return options;
	}

}
