/*
 * Holds one snapshot file: its server-given path and full text content.
 */
package dev.cyvavio.plugin;

record RemoteFile(String path, String content) {
}
