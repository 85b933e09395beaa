/*
 * Builds log text for a metadata write, showing the map's entry count, success, status and the
 * metadata's own string form.
 */
package io.telvatec.presence

import io.telvatec.Response
import io.telvatec.presence.models.SetUserDataResponse

internal class UpdateMetadataResultMessage(
    private val metadata: UserMetadata,
    private val response: Response<SetUserDataResponse>
) : () -> String by(
    {
        "SetUserDataRequest| map size:  ${metadata.map.size} | " +
            "success : ${response.success} | " +
            "status : ${response.status} | " +
            "metadata: $metadata"
    }
)
