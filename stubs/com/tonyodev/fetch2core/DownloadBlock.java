// Part of a small replacement for the Fetch download library (not served as a build).
// A piece of a download; the replacement fetches each file in one piece and keeps no pieces.
package com.tonyodev.fetch2core;

/**
 * Empty here; the library's blocks give their byte ranges and progress.
 */
public interface DownloadBlock {
}
