/*
 * Holds a record's metadata: recording method, id, data origin, last modified time, client record
 * id and version, and an optional Device. The constructor is internal and marked PublishedApi, so
 * instances come from this module or from its public inline functions. equals, hashCode and
 * toString all cover the same seven fields. Two instances with equal fields therefore behave as
 * the same key in hash-based collections.
 */
package metadata

import androidx.health.connect.client.records.metadata.DataOrigin
import java.time.Instant

public class Metadata
    @PublishedApi
    internal constructor(
        public val recordingMethod: Int,
        public val id: String,
        public val dataOrigin: DataOrigin,
        public val lastModifiedTime: Instant,
        public val clientRecordId: String?,
        public val clientRecordVersion: Long,
        public val device: Device?,
    ) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Metadata) return false
        return id == other.id &&
            dataOrigin == other.dataOrigin &&
            lastModifiedTime == other.lastModifiedTime &&
            clientRecordId == other.clientRecordId &&
            clientRecordVersion == other.clientRecordVersion &&
            device == other.device &&
            recordingMethod == other.recordingMethod
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + dataOrigin.hashCode()
        result = 31 * result + lastModifiedTime.hashCode()
        // A null client id or device contributes 0, consistent with equals, which treats two nulls
        // as equal.
        result = 31 * result + (clientRecordId?.hashCode() ?: 0)
        result = 31 * result + clientRecordVersion.hashCode()
        result = 31 * result + (device?.hashCode() ?: 0)
        result = 31 * result + recordingMethod.hashCode()
        return result
    }

    override fun toString(): String =
        "Metadata(id='$id', dataOrigin=$dataOrigin, lastModifiedTime=$lastModifiedTime, clientRecordId=$clientRecordId, clientRecordVersion=$clientRecordVersion, device=$device, recordingMethod=$recordingMethod)"
}
