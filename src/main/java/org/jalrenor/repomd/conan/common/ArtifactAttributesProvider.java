/*
 * Supplies an MD5 checksum string for a given repository artifact.
 */
package org.jalrenor.repomd.conan.common;

import org.jalrenor.repomd.Artifact;

public interface ArtifactAttributesProvider {
	String getMd5(Artifact artifact);
}
