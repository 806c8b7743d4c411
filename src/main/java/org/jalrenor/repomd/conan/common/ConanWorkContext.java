package org.jalrenor.repomd.conan.common;

import javax.annotation.Nonnull;

import org.jalrenor.repomd.WorkContext;

/**
 * Interface to specify Conan-specific work context used throughout the indexing process
 */

public interface ConanWorkContext extends WorkContext {
	/**
	 * Base URL of the repository used for download paths
	 *
	 * @return base URL
	 */
	@Nonnull
	String getBaseURL();

	/**
	 * Retrieves an implementation of ArtifactAttributesProvider compatible with the caller
	 *
	 * @return the artifact attributes provider compatible with the caller
	 */
	@Nonnull
	ArtifactAttributesProvider getArtifactAttributesProvider();

	/**
	 * @return Returns true if client supports the checksum response header while uploading
	 */
	boolean isChecksumDeploySupported();
}
