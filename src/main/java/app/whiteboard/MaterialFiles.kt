/*
 * Caps how many bytes a stream yields, and deletes a file tree without following symbolic links.
 */
package app.whiteboard

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Reads at most [limit] bytes of [input]; closing it closes [input]. */
class LimitedInputStream(input: InputStream, private var limit: Long) : FilterInputStream(input) {
    override fun read(): Int = if (limit <= 0L) -1 else super.read().also { if (it >= 0) limit-- }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (limit <= 0L) return -1
        // The request is cut to the bytes left, compared as Long so a huge limit cannot overflow:
        // with limit 5 and length 8192, at most 5 bytes are read.
        return super.read(buffer, offset, minOf(length.toLong(), limit).toInt()).also { if (it > 0) limit -= it }
    }

    /**
     * Only bytes actually skipped are taken off the limit.
     */
    override fun skip(count: Long): Long = super.skip(minOf(count, limit)).also { limit -= it }

    override fun available(): Int = minOf(super.available().toLong(), limit).toInt()
}

/** Deletes [root] and what is under it; links are deleted, never followed. */
fun deleteTreeWithoutFollowingLinks(root: File) {
    if (!Files.exists(root.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) return
    Files.walkFileTree(root.toPath(), object : SimpleFileVisitor<Path>() {
        // The walk does not follow links, so a link reaches here as a file and only the link is
        // removed.
        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult { Files.deleteIfExists(file); return FileVisitResult.CONTINUE }

        // Runs after the directory's entries are gone, since a non-empty directory cannot be
        // deleted.
        override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult { Files.deleteIfExists(dir); return FileVisitResult.CONTINUE }
    })
}
