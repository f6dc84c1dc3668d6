/*
 * Hands the fetched device list to onSuccess unchanged.
 */
package unnamed

import com.example.revision.Device

fun fetchDevicesSuccess(
    onSuccess: (List<Device>) -> Unit,
    fetchedDevices: List<Device>
) {
    onSuccess(fetchedDevices)
}
