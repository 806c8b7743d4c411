/*
 * Stand-in for the repository manager's plug-in API (the host cannot be had here): only the
 * members the Conan plug-in calls, and the getters the host stand-in reads back.
 */
package org.jalrenor.repomd;

public interface PackageMetadata {
}
