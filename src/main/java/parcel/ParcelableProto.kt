package parcel

import android.os.Parcel
import android.os.Parcelable
import android.os.SharedMemory
import android.system.OsConstants
import androidx.health.platform.client.proto.MessageLite

/**
 * A base for a [Parcelable] that is internally represented as a Protocol Buffer.
 *
 * Payloads of up to 16 KiB are written in-line; larger ones are written into a [SharedMemory]
 * that is passed through the Parcel.
 */
public abstract class ParcelableProto : Parcelable {

    /** The payload of this proto that needs to be sent to the other side. */
    public abstract fun encodeProto(): MessageLite

    /** Cached encoded payload (thread-safe lazy via `synchronized`). */
    private val cache: Lazy<ByteArray> = lazy { encodeProto().toByteArray() }

    override fun describeContents(): Int {
        val bytes = cache.value
        // Up to 16 KiB the data is transferred in-line (no FileDescriptor).
        val bytesOutOfBandThreshold = 16 * 1024
        // Must use the same 16 KiB threshold as writeToParcel, so that a file descriptor is
        // reported exactly when a SharedMemory is written.
        return if (bytes.size <= bytesOutOfBandThreshold) 0 else Parcelable.CONTENTS_FILE_DESCRIPTOR
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact runtime classes must match, so two different subclasses that encode equal protos
        // are still unequal. Equality and hashing re-encode the proto instead of using the cache.
        if (other?.javaClass != this.javaClass) return false
        return this.encodeProto() == (other as ParcelableProto).encodeProto()
    }

    override fun hashCode(): Int {
        return this.encodeProto().hashCode()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val bytes = cache.value
        val bytesOutOfBandThreshold = 16 * 1024
        // The leading int tells the reader which form follows: 0 means an in-line byte array, 1
        // means a SharedMemory.
        if (bytes.size <= bytesOutOfBandThreshold) {
            // In-line: 0 == inline marker
            parcel.writeInt(0)
            parcel.writeByteArray(bytes)
        } else {
            // Out-of-band using SharedMemory: 1 == fd marker
            parcel.writeInt(1)
            SharedMemory.create("ProtoParcelable", bytes.size).use { shm ->
                shm.setProtect(OsConstants.PROT_READ or OsConstants.PROT_WRITE)
                shm.mapReadWrite().put(bytes)
                // Write access is dropped after the copy, so the region sent across is read-only.
                shm.setProtect(OsConstants.PROT_READ)
                shm.writeToParcel(parcel, flags)
            }
        }
    }
}
