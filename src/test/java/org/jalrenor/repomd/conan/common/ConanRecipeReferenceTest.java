/*
 * Checks that a reference of the form name/version@user/channel maps to the slash path
 * name/version/user/channel and parses back to the same text. It also checks that wildcards are
 * refused both by the validity check and by parsing, and that a file path inside a package folder
 * yields its recipe reference and its package id.
 */
package org.jalrenor.repomd.conan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConanRecipeReferenceTest {
	@Test
	public void referenceRoundTripsThroughItsPath() {
		ConanRecipeReference reference = ConanRecipeReference.fromReference("zlib/1.2.13@demo/stable");
		String path = ConanPaths.getRecipePath(reference.getName(), reference.getVersion(),
				reference.getUser(), reference.getChannel());

		assertEquals("zlib/1.2.13/demo/stable", path);
		assertEquals("zlib/1.2.13@demo/stable", ConanRecipeReference.fromPath(path).toString());
	}

	@Test
	public void wildcardReferenceIsRejected() {
		assertFalse(ConanRecipeReference.isValidReference("zlib/*@demo/stable"));
		assertThrows(IllegalArgumentException.class, () -> ConanRecipeReference.fromReference("zlib*"));
	}

	@Test
	public void packagePathGivesRecipeReferenceAndPackageId() {
		// Appending the CONANINFO file name checks that both extractions also work on a file path
		// inside the package folder, not just on the folder itself.
		String path = ConanPaths.getPackagePath("zlib", "1.2.13", "demo", "stable", "abc123") + "/" + ConanPaths.CONANINFO;

		assertEquals("zlib/1.2.13@demo/stable", ConanPaths.getRecipeReference(path));
		assertEquals("abc123", ConanPaths.getPackageId(path));
	}
}
