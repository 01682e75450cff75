/*
 * Caches artwork bytes on disk, naming each file after a hash of the account, url and size so that
 * any combination maps to one fixed file. read returns null until write has stored that
 * combination, and write replaces an earlier copy.
 */
package tv.firstwave.player;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/** Artwork bytes from the browse service, one file per account, url and size under cacheDir/prepared-artwork. */
final class PreparedArtworkStore {
    final File root;

    PreparedArtworkStore(File cacheDir) { root = new File(cacheDir, "prepared-artwork"); }

    File file(String account, String url, String size) throws Exception {
        // The newlines keep the parts apart, so "ab","c" and "a","bc" hash differently.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((account + "\n" + url + "\n" + size).getBytes(StandardCharsets.UTF_8));
        // %064x zero-pads, since BigInteger drops leading zero bytes; the name is always 64 hex
        // digits.
        return new File(root, String.format("%064x", new BigInteger(1, digest))); }
    byte[] read(String account, String url, String size) throws Exception { File f = file(account, url, size); return f.isFile() ? Files.readAllBytes(f.toPath()) : null; }
    /** Written to a temporary file and moved into place, so a reader on another thread never sees half a file. */
    void write(String account, String url, String size, byte[] data) throws Exception {
        // The temporary file is created in the same directory as the target, so the atomic move
        // stays on one file system.
        File f = file(account, url, size); root.mkdirs(); File part = File.createTempFile("part", null, root);
        // After a successful move the part file no longer exists and the delete in finally does
        // nothing; after a failure it removes the leftover.
        try { Files.write(part.toPath(), data); Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
        finally { part.delete(); } }
}
