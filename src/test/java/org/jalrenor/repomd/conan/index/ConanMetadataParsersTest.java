/*
 * Runs the two metadata parsers on inline text. The conaninfo parser gets a sample with seven
 * bracketed sections; the test checks pair order, the split of dependency options, the full lists
 * and the recipe hash, and that it rejects bad input. The conanfile parser gets a small recipe
 * class. The CONANINFO sample is public because the REST test reuses it and swaps its os value for
 * each upload.
 */
package org.jalrenor.repomd.conan.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;

import org.jalrenor.repomd.conan.ConanInfoException;
import org.junit.Test;

public class ConanMetadataParsersTest {
	/**
	 * Entries sit four spaces in under each bracketed header; a line of the form name:key=value
	 * under options is a dependency option.
	 */
	public static final String CONANINFO = "[settings]\n    os=Linux\n    arch=x86_64\n"
			+ "[requires]\n    zlib/1.Y.Z\n"
			+ "[options]\n    shared=False\n    zlib:shared=True\n"
			+ "[full_settings]\n    os=Linux\n    arch=x86_64\n    compiler=gcc\n"
			+ "[full_requires]\n    zlib/1.2.13@demo/stable:abc123\n"
			+ "[full_options]\n    shared=False\n"
			+ "[recipe_hash]\n    858417f9c2cd6cc93b997876348af47e\n";

	/**
	 * Flattens pairs to key=value strings, so that one assertEquals compares a whole list,
	 * including its order.
	 */
	private static List<String> pairs(List<ConanPackageMetadata.Pair> list) {
		return list.stream().map(p -> p.getKey() + "=" + p.getValue()).collect(java.util.stream.Collectors.toList());
	}

	@Test
	public void parsesEverySectionAndSplitsDependencyOptions() throws Exception {
		ConanPackageMetadata data = ConanInfoParser.parseMetadata(CONANINFO);

		assertEquals(Arrays.asList("os=Linux", "arch=x86_64"), pairs(data.getSettings()));
		// shared=False stays a package option, while zlib:shared=True is filed under reqOptions
		// keyed zlib, with the prefix removed from the key.
		assertEquals(Arrays.asList("shared=False"), pairs(data.getOptions().options));
		assertEquals(Arrays.asList("shared=True"), pairs(data.getOptions().reqOptions.get("zlib")));
		assertEquals(3, data.getFullSettings().size());
		assertEquals(Arrays.asList("zlib/1.2.13@demo/stable:abc123"), data.getFullRequires());
		assertEquals("858417f9c2cd6cc93b997876348af47e", data.getRecipeHash());
	}

	@Test
	public void rejectsMissingSectionAndMalformedLine() {
		// Renaming full_options to scope leaves a required section missing, and the second
		// replacement turns both os=Linux lines into a bare os; each case must throw
		// ConanInfoException.
		assertThrows(ConanInfoException.class,
				() -> ConanInfoParser.parseMetadata(CONANINFO.replace("[full_options]", "[scope]")));
		assertThrows(ConanInfoException.class,
				() -> ConanInfoParser.parseMetadata(CONANINFO.replace("os=Linux\n    arch", "os\n    arch")));
	}

	@Test
	public void readsRecipeFieldsAndLicenseTuple() {
		// Single- and double-quoted values are both read, and a license tuple comes back joined
		// with a comma and a space.
		ConanRecipeMetadata recipe = ConanFileParser.parseMetadata("class Zlib(ConanFile):\n"
				+ "    name = \"zlib\"\n    author = \"Jean-loup Gailly\"\n"
				+ "    url = 'https://example.org/zlib'\n    license = (\"MPL-2.0\", \"GPL-3.0\")\n");

		assertEquals("Jean-loup Gailly", recipe.getAuthor());
		assertEquals("https://example.org/zlib", recipe.getUrl());
		assertEquals("MPL-2.0, GPL-3.0", recipe.getLicense());
	}
}
