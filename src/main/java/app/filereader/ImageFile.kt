package app.filereader

/** A checked image: its bytes, file name and MIME type. */
class ImageFile(val bytes: ByteArray, val fileName: String, val mimeType: String)
