/*
 * Checks that the login screen comes first, with its three spinners and submit button shown, and
 * that the spinners fill from the server's companies, workers and devices.
 */
package com.example.revision

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun opensOnLoginWithItsSpinnersAndButton() {
        waitForScreen<Login>()
        assertEquals("Prisijungti", find<Button>(R.id.submit_button).text)
        assertEquals(3, listOf(R.id.spinner_company, R.id.spinner_employee, R.id.spinner_tool).count { find<android.view.View>(it).isShown })
    }

    @Test
    fun loginScreenListsTheServersCompaniesWorkersAndDevices() {
        waitForScreen<Login>()
        // Waits until the device spinner holds more than one entry, that is, until the devices
        // have arrived.
        waitFor("devices") { spinnerItems(R.id.spinner_tool).size > 1 }
        assertEquals(listOf("Pasirinkite įmonę", "UAB Inventorius", "UAB Apskaita"), spinnerItems(R.id.spinner_company))
        assertEquals(listOf("Pasirinkite vartotoją", "Jonas Jonaitis", "Ona Onaitė", "Petras Petraitis"), spinnerItems(R.id.spinner_employee))
        assertEquals(listOf("Skeneris A", "Skeneris A", "Skeneris B", "Skeneris C"), spinnerItems(R.id.spinner_tool))
        assertTrue(store.devices.isNotEmpty())
    }
}
