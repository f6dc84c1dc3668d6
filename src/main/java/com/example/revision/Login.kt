/*
 * Runs the login screen. It fills a user spinner, a company spinner and a scanner spinner from
 * Database fetch callbacks, and lets the company choice narrow the user list. On submit it
 * resolves the picked user and scanner into the shared loggedInUser and device values, saves the
 * login data, loads cached scans and navigates to the main screen. The chosen scanner name is kept
 * as plain text in scanner.txt and mirrored in fileContent. When fileContent is non-empty it
 * becomes entry 0 of each scanner list, and assignDevice matches it against device names. Users
 * are always fetched before devices, so workers is filled before the company list is built from
 * it.
 */
package com.example.revision

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import unnamed.Database

/**
 * The suppression covers the deprecated fragment APIs used below: setHasOptionsMenu, the
 * options-menu callbacks and requestPermissions.
 */
@Suppress("DEPRECATION")
class Login : Fragment() {
    /**
     * One Database instance serves every fetch. Its callbacks can arrive after the fragment is
     * detached, which is why the handlers in readFile, onViewCreated and reloadLoginData check
     * isAdded before touching views.
     */
    private val database = Database()
    lateinit var userTypeSpinner: Spinner
    lateinit var companyTypeSpinner: Spinner
    lateinit var loginButton: Button
    /**
     * Holds the last list returned by fetchDevices, and the login button matches fileContent
     * against it. Until the first fetch returns, the list is empty, so no device can be resolved
     * from the saved name.
     */
    var devices: List<Device> = ArrayList()
    lateinit var toolTypeSpinner: Spinner
    private val fileName = "scanner.txt"
    /**
     * Holds the text of scanner.txt. It is loaded in onViewCreated and readFile and stays empty
     * when the file is missing. An empty value means no scanner has been saved, and both
     * devicesToNameList and the login button test for that.
     */
    private var fileContent: String = ""
    /**
     * Assigned in onViewCreated. reloadLoginData can only run after that, because it is triggered
     * by this view's refresh listener.
     */
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private val PERMISSION_REQUEST_CODE = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true) // 🔥 SVARBU! Kad fragmentas galėtų naudoti meniu
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_login, menu) // 🔹 Įkeliame menu failą
        super.onCreateOptionsMenu(menu, inflater)
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_change_scanner -> {
                // The dialog needs the fragment's context, so it is shown only while a view
                // exists. The item is reported as handled either way, so it never reaches the
                // superclass.
                val rootView = view
                if (rootView != null) {
                    showScannerDialog()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The missing permissions are asked for in one request, as only one request can be pending at
     * a time.
     */
    private fun checkAndRequestPermissions() {
        // Only permissions not yet granted are collected. If all three are granted, no runtime
        // request is made.
        val missing = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missing += android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            missing += android.Manifest.permission.READ_EXTERNAL_STORAGE
        }

        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            missing += Manifest.permission.CAMERA
        }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST_CODE)
        // On Android 11 (API R) and later, all-files access is a special permission that
        // requestPermissions cannot grant, so the user is sent to its settings screen. This runs
        // whether or not the runtime request above was made.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) && !Environment.isExternalStorageManager()) {
            requestManageStoragePermission()
        }

    }

    private fun requestManageStoragePermission() {
        // Repeats the caller's version check, so the Settings action, which exists only from API
        // R, is never used on older systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
                intent.data = Uri.parse("package:${requireContext().packageName}")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun showScannerDialog() {
        // setPadding takes raw pixels, so this is 40 px on each side, not dp.
        val spinner = Spinner(requireContext()).apply {
            setPadding(40, 40, 40, 40)
        }

        // The positive button is created with a null listener so that it exists. Its real listener
        // is attached later through getButton, and that replaces AlertDialog's automatic
        // dismiss-on-click.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("Pasirinkite skanerį")
            .setView(spinner)
            .setPositiveButton("Išsaugoti", null)
            .setNegativeButton("Atšaukti", null)
            .setCancelable(false)
            .create()

        // Devices are fetched each time the dialog appears, and Save gets its handler only inside
        // the success callback. Until the fetch returns, the button has only the builder's null
        // listener.
        dialog.setOnShowListener {
            database.fetchDevices(
                { fetchedDevices ->
                    val deviceNames = devicesToNameList(fetchedDevices)
                    val adapter = CustomSpinnerAdapter(requireContext(), deviceNames)
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spinner.adapter = adapter

                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                        // If the user never leaves position 0, this is the entry-0 text itself:
                        // the saved name or the header.
                        val selectedDevice = spinner.selectedItem.toString()
                        // The file must be written before readFile, because readFile reloads
                        // fileContent from it. devicesToNameList uses fileContent as entry 0 of the
                        // tool list.
                        saveToFile(selectedDevice, requireContext())
                        // Atnaujinti read failą
                        readFile(requireContext())

                        // Uses the same substring match as the login button, against the list
                        // fetched for this dialog, and leaves the result in the shared device.
                        assignDevice(fetchedDevices, selectedDevice)

                        // The dismiss must be explicit, because the listener set through getButton
                        // removes AlertDialog's own dismissal.
                        dialog.dismiss()
                    }
                },
                { error ->
                    Toast.makeText(requireContext(), "Klaida: $error", Toast.LENGTH_LONG).show()
                    // On a fetch failure the dialog closes without saving anything.
                    dialog.dismiss()
                }
            )
        }
        dialog.show()
    }

    /**
     * writeText replaces any previous content, so the file holds only the latest choice. The
     * callback runs only when the write did not throw. An IOException is logged, and the callback
     * is then skipped.
     */
    fun saveToFile(content: String, context: Context, callback: (() -> Unit)? = null) {
        try {
            val file = File(context.getExternalFilesDir(null), fileName)
            file.writeText(content)

            callback?.invoke()

        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Reloads fileContent from disk, then refetches devices so toolTypeSpinner is rebuilt with the
     * new entry 0. If the file does not exist, nothing changes, fileContent included.
     */
    fun readFile(context: Context) {
        val file = File(context.getExternalFilesDir(null), fileName)

        if (file.exists()) {
            try {
                fileContent = file.readText() // Nuskaitomas failas
                database.fetchDevices(
                    { fetchedDevices ->
                        if (!isAdded) return@fetchDevices
                        // Replacing devices here means the next login click matches against this
                        // newest list.
                        devices = fetchedDevices

                        val deviceNames = devicesToNameList(fetchedDevices)
                        val adapter = CustomSpinnerAdapter(requireContext(), deviceNames)
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        toolTypeSpinner.adapter = adapter
                    },
                    { error ->
                    }
                )
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Treats entries[0] as a header. isEnabled returns false for position 0, so the header cannot
     * be picked from the dropdown, yet a new adapter still starts on it. Every other position is
     * selectable.
     */
    class CustomSpinnerAdapter(context: Context, private val entries: List<String>) :
        ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, entries) {
        override fun isEnabled(position: Int) = position >= 1

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The cast holds because every caller sets simple_spinner_dropdown_item as the
            // dropdown layout, and that layout is a single CheckedTextView.
            val view = super.getDropDownView(position, convertView, parent) as TextView
            if (position < 1) {
                view.isEnabled = false
                view.text = entries[position]
                view.isClickable = false
            } else {
                // Rows are recycled through convertView, so real rows must be re-enabled.
                // Otherwise a view reused from the header row would stay greyed out.
                view.isEnabled = true
            }
            return view
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Inicializuojame komponentus
        loginButton = view.findViewById(R.id.submit_button)
        userTypeSpinner = view.findViewById(R.id.spinner_employee)
        companyTypeSpinner = view.findViewById(R.id.spinner_company)
        toolTypeSpinner = view.findViewById(R.id.spinner_tool)
        // The spinner is disabled, so the scanner is chosen through the options-menu dialog. This
        // spinner only shows the list.
        toolTypeSpinner.isEnabled = false

        // Prisijungimas: pozicija 0 yra antraštė, ne pasirinkimas
        loginButton.setOnClickListener {
            // Re-resolves device from the saved name on every click. If devices is still empty or
            // nothing matches, device keeps the value set in the scanner dialog, or null.
            if (fileContent != "") assignDevice(devices, fileContent)
            // Position 0 of the user spinner is the header, so a real user must be picked. device
            // must already be resolved, either just above or in the scanner dialog.
            if (userTypeSpinner.selectedItemPosition < 1 || device == null) {
                Toast.makeText(context, "Pasirinkite vartotoją ir skanerį", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The selected text came from workers, so setLoggedInUser finds a worker with that
            // fullname, and the !! below relies on this.
            setLoggedInUser(userTypeSpinner.selectedItem.toString())
            userCacheManager = UsersCacheManager(requireContext())
            userCacheManager!!.saveLoginData(loggedInUser!!.fullname, device!!.name)
            // Cached scans are loaded before navigating, so the main screen starts with them.
            loadCachedScans()
            findNavController().navigate(R.id.action_login_to_main)
        }

        // Runs on every view creation. Only missing permissions are requested, so granted ones
        // cause no new prompt.
        checkAndRequestPermissions()
        // Inicializuojame SwipeRefreshLayout
        swipeRefresh = view.findViewById(R.id.swipe_refresh)

        // Nustatome SwipeRefresh gestų klausytoją
        swipeRefresh.setOnRefreshListener {
            reloadLoginData() // Iškviečiame reload funkciją
        }

        // Reads the same file as readFile but does not fetch devices. The fetch chain below
        // rebuilds the scanner spinner after the users arrive.
        val file = File(requireContext().getExternalFilesDir(null), fileName)

        if (file.exists()) {  // Jei failas egzistuoja
            try {
                // The nested use blocks close the reader and the stream, even when readText
                // throws.
                FileInputStream(file).use { inputStream ->
                    InputStreamReader(inputStream).use { isr ->
                        fileContent = isr.readText()
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }


        // Užkrauname pradinius duomenis
        loggedInUser = null
        // Both shared selections are cleared each time this view is created, so coming back to
        // login requires picking a user and scanner again.
        device = null

        // Pirmiausia nuskaitome vartotojus
        database.fetchUsers({ fetchedWorkers ->
            if (!isAdded) return@fetchUsers
            // An empty result is shown as a toast but still flows on, leaving spinners that hold
            // only their header entries.
            if (fetchedWorkers.isEmpty()) {
                Toast.makeText(context, "Nera vykdomu projektu", Toast.LENGTH_SHORT).show()
            }
            // The shared workers list is replaced in place. usersToNameList,
            // usersToNameListFiltered, userCompaniesToList and setLoggedInUser all read it.
            workers.clear()
            workers.addAll(fetchedWorkers)

            // Tik po to, kai vartotojai nuskaityti, užkrauname kitus duomenis
            val companies = userCompaniesToList()
            // names is a var because the company listener below replaces it with a filtered list.
            var names = usersToNameList()

            var userSpinnerAdapter = CustomSpinnerAdapter(requireContext(), names)
            userSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            userTypeSpinner.adapter = userSpinnerAdapter

            val companyAdapter = CustomSpinnerAdapter(requireContext(), companies)
            companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            companyTypeSpinner.adapter = companyAdapter

            companyTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    // Spinner position and list index line up because the adapter was built from
                    // companies. Picking the header leaves the current user list as it is, even a
                    // filtered one.
                    if (position == 0) {
                        // Pirmas elementas yra antraštė, nieko nedaryti
                    } else {
                        // Gauname kompanijos pavadinimą iš dropdown
                        val selectedCompany = companies[position]

                        // Filtruojame vartotojus pagal pasirinktą kompaniją
                        names = usersToNameListFiltered(selectedCompany)

                        // Atnaujiname spinnerį su filtruotais vartotojų vardais
                        userSpinnerAdapter = CustomSpinnerAdapter(requireContext(), names)
                        userSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        // Setting a new adapter moves the user spinner back to position 0, the
                        // header, so any earlier user pick must be made again.
                        userTypeSpinner.adapter = userSpinnerAdapter
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Jei nieko nepasirinkta
                }
            }

            // Kraunamas irankis tik tada kai jau nuskaitytas vartotojas
            database.fetchDevices(
                { fetchedDevices ->
                    if (!isAdded) return@fetchDevices
                    devices = fetchedDevices
                    // Entry 0 is fileContent when set, so the saved scanner name sits at the top,
                    // followed by every fetched device.
                    val deviceNames = devicesToNameList(fetchedDevices)

                    val toolSpinnerAdapter = CustomSpinnerAdapter(requireContext(), deviceNames)
                    toolSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    toolTypeSpinner.adapter = toolSpinnerAdapter

                    toolTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            // Each time position 0 is selected, the closed spinner's view is
                            // recoloured grey and given the prompt text in place of entry 0. view
                            // can be null in this callback, hence the safe call.
                            if (position == 0) {
                                view?.let {
                                    it as TextView
                                    it.setTextColor(Color.LTGRAY)
                                    it.text = "Pasirinkite įrankį"
                                }
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {
                            // Atsišaukiama, jei nieko nepasirinkta
                        }
                    }
                },
                { error -> }
            )
        }, {})
    }

    /**
     * Repeats the users-then-devices chain of onViewCreated for the swipe gesture. Unlike
     * onViewCreated, it neither rereads scanner.txt nor clears loggedInUser and device.
     */
    private fun reloadLoginData() {
        // The indicator is cleared when the devices have arrived, or when either fetch fails.
        swipeRefresh.isRefreshing = true

        // Pirmiausia nuskaitome vartotojus
        database.fetchUsers({ fetchedWorkers ->
            if (!isAdded) return@fetchUsers
            if (fetchedWorkers.isEmpty()) {
                Toast.makeText(context, "Nera vykdomu projektu", Toast.LENGTH_SHORT).show()
            }
            workers.clear()
            workers.addAll(fetchedWorkers)

            // Tik po to, kai vartotojai nuskaityti, užkrauname kitus duomenis
            val companies = userCompaniesToList()
            var names = usersToNameList()

            var userSpinnerAdapter = CustomSpinnerAdapter(requireContext(), names)
            userSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            userTypeSpinner.adapter = userSpinnerAdapter

            val companyAdapter = CustomSpinnerAdapter(requireContext(), companies)
            companyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            companyTypeSpinner.adapter = companyAdapter

            companyTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    if (position == 0) {
                        // Pirmas elementas yra antraštė, nieko nedaryti
                    } else {
                        // Gauname kompanijos pavadinimą iš dropdown
                        val selectedCompany = companies[position]

                        // Filtruojame vartotojus pagal pasirinktą kompaniją
                        names = usersToNameListFiltered(selectedCompany)

                        // Atnaujiname spinnerį su filtruotais vartotojų vardais
                        userSpinnerAdapter = CustomSpinnerAdapter(requireContext(), names)
                        userSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        userTypeSpinner.adapter = userSpinnerAdapter
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // Jei nieko nepasirinkta
                }
            }

            // Kraunamas irankis tik tada kai jau nuskaitytas vartotojas
            database.fetchDevices(
                { fetchedDevices ->
                    if (!isAdded) return@fetchDevices
                    // The indicator is cleared before the spinners are rebuilt, once both fetches
                    // have succeeded.
                    swipeRefresh.isRefreshing = false
                    devices = fetchedDevices
                    val deviceNames = devicesToNameList(fetchedDevices)

                    val toolSpinnerAdapter = CustomSpinnerAdapter(requireContext(), deviceNames)
                    toolSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    toolTypeSpinner.adapter = toolSpinnerAdapter

                    toolTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                            if (position == 0) {
                                view?.let {
                                    it as TextView
                                    it.setTextColor(Color.LTGRAY)
                                    it.text = "Pasirinkite įrankį"
                                }
                            }
                        }

                        override fun onNothingSelected(parent: AdapterView<*>) {
                            // Atsišaukiama, jei nieko nepasirinkta
                        }
                    }
                },
                { error -> swipeRefresh.isRefreshing = false }
            )
        }, { swipeRefresh.isRefreshing = false })
    }

    /**
     * Uses the same substring rule as assignDevice, but returns the id of the first match, or 0
     * when no device name contains the text.
     */
    private fun getDeviceId(devices: List<Device>, name: String): Int {
        return devices.find { it.name.contains(name) }?.id ?: 0
    }

    /**
     * Takes the first worker whose fullname equals the argument exactly. With null or no match,
     * loggedInUser keeps its previous value.
     */
    fun setLoggedInUser(fullname: String?) {
        for(item in workers) {
            if(item.fullname == fullname) {
                loggedInUser = item
                return
            }
        }
    }
    /**
     * The header comes first, then every worker in list order with duplicates kept, so spinner
     * position i maps to workers[i - 1].
     */
    private fun usersToNameList(): List<String> {
        val names: MutableList<String> = mutableListOf()
        names.add("Pasirinkite vartotoją")
        for(user in workers) {
            names.add(user.fullname)
        }
        return names
    }

    /**
     * Matches the company by exact equality. The header is always present, so the list is never
     * empty. For example, workers in companies A, B, A filtered by A give the header plus two
     * names.
     */
    fun usersToNameListFiltered(filter: String): List<String> {
        val names: MutableList<String> = mutableListOf()
        names.add("Pasirinkite vartotoją")
        for(user in workers) {
            if(user.company == filter) {
                names.add(user.fullname)
            }
        }
        return names
    }

    /**
     * Keeps distinct companies in first-seen order after the header. For example, workers with
     * companies A, B, A give [header, A, B].
     */
    private fun userCompaniesToList(): List<String> {
        val companies: MutableList<String> = mutableListOf()
        companies.add("Pasirinkite įmonę")
        for(user in workers) {
            if(!companyExists(companies, user.company)) {
                companies.add(user.company)
            }
        }
        return companies
    }

    /**
     * A linear scan that uses string equality, the same result as companies.contains(company).
     */
    private fun companyExists(companies: List<String>, company: String): Boolean {
        for(item in companies) {
            if(item == company) return true
        }
        return false
    }

    /**
     * Entry 0 is the saved name or the header, and each fetched device follows in order. With
     * fileContent X and devices [X, Y], the result is [X, X, Y], where the first X is the disabled
     * header row.
     */
    fun devicesToNameList(devices: List<Device>): List<String> {
        val deviceNames: MutableList<String> = mutableListOf()
        if(fileContent != "") {
            deviceNames.add(fileContent)
        }
        else {
            deviceNames.add("Pasirinkite skanerį")
        }
        for(item in devices) {
            deviceNames.add(item.name)
        }
        return deviceNames
    }

    /**
     * contains means an empty name matches every device. If nothing matches, device keeps its
     * previous value.
     */
    fun assignDevice(devices: List<Device>, name: String) {
        // The loop never breaks, so later matches overwrite earlier ones. With name A1 and devices
        // A1 and A10, device ends up as A10. A new Device is built from the matched id and name.
        for(item in devices) {
            if(item.name.contains(name)) {
                device = Device(item.id, item.name) // the last device whose name matches wins
            }
        }
    }

    fun loadCachedScans() {
        // Does nothing unless a user is logged in.
        loggedInUser?.let { user ->
            // Įkeliame cache skenavimus
            val scanCacheManager = ScanCacheManager(requireContext())
            val cachedScans = scanCacheManager.loadScans()
            // Scans are replaced only when the cache holds at least one scan. A null or empty
            // cache leaves scans unchanged, and a null scans list takes nothing.
            if (cachedScans != null && cachedScans.isNotEmpty()) {
                scans?.clear()
                scans?.addAll(cachedScans)
            }
        }
    }
}
