/*
 * Fills a dashboard with counts and times for the worker's locations and shift, read from the
 * shared workerLocations list and the loggedInUser object. onViewCreated looks up its text views
 * and calls the private counters. Each counter walks workerLocations and treats a location as
 * finished when its status equals "Baigta". Times are carried in the nested Time class, which
 * stores hours, minutes and seconds and normalises sums through a total in seconds. Both shared
 * objects are dereferenced with !!, so they must be set before the view is created, or an
 * exception is thrown.
 */
package com.example.revision

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class Time_Dashboard_Fragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment

        return inflater.inflate(R.layout.fragment_time__dashboard_, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val countLocations = view.findViewById<TextView>(R.id.textView1_1)
        val countLocationsDone = view.findViewById<TextView>(R.id.textView1_2)
        val countLocationsLeft = view.findViewById<TextView>(R.id.textView1_3)
        val countTimeAvg = view.findViewById<TextView>(R.id.textView1_4)
        val countTimeElapsed = view.findViewById<TextView>(R.id.textView1_5)
        val workStart = view.findViewById<TextView>(R.id.textView2_1)
        val workEnd = view.findViewById<TextView>(R.id.textView2_2)
        val workRemaining = view.findViewById<TextView>(R.id.textView2_3)
        val pause = view.findViewById<TextView>(R.id.textViewPause)


        // Done plus left always equals the total, because left is the total minus the count of
        // "Baigta" locations.
        countLocations.text = workerLocations!!.size.toString()
        countLocationsDone.text = countByStatus("Baigta").toString()
        countLocationsLeft.text = (workerLocations!!.size - countByStatus("Baigta")).toString()
        countTimeAvg.text = "Vid. lok. laikas:" + countAverageTime().format()
        countTimeElapsed.text= "Pral. laikas:" + countElapsed().format()
        // Remaining time is the average finished-location time multiplied by the number of
        // locations whose status is not "Baigta".
        workRemaining.text = countRemaining().format()
        // The shift times are compared with the literal string "null", not with a null reference,
        // so a real null fails at the !! dereference. Otherwise only the last eight characters of
        // the stored string are shown.
        if(loggedInUser!!.startTime == "null"){
            workStart.text = "Nepradeta"
        }
        else workStart.text= loggedInUser!!.startTime!!.takeLast(8)

        if(loggedInUser!!.endTime == "null"){
            workEnd.text = "Nebaigta"
        }
        else workEnd.text= loggedInUser!!.endTime!!.takeLast(8)

        if(loggedInUser!!.pauseTime == "null"){
            pause.text = "00:00:00"
        }
        else pause.text= loggedInUser!!.pauseTime.toString()
    }

    // Count the number of locations with the specified status
    private fun countByStatus(status: String): Int {
        var count = 0
            for (location in workerLocations!!){
                if(location.status == status){
                    count++
                }
            }


        return count
    }

    /**
     * Averages the time spent on finished locations that have both a start and an end. Each
     * duration is built from the hour, minute and second fields alone, so components may be
     * negative and are fixed up by plus: a start of 10:50:00 and an end of 11:10:20 give Time(1,
     * -40, 20), which is 1220 seconds. With no such locations the result is 00:00:00.
     */
    private fun countAverageTime(): Time {
        var totalElapsedTime = Time(0, 0, 0)
        var completedCount = 0

        for (location in workerLocations!!) {
            if (location.status == "Baigta" && location.locationStart != null && location.locationEnd != null) {
                val startTime = location.locationStart?.toTime()
                val endTime = location.locationEnd?.toTime()

                if (endTime != null && startTime != null) {
                    // Difference between the time-of-day components
                    val timeSpent = Time(
                        hours = endTime.hours - startTime.hours,
                        minutes = endTime.minutes - startTime.minutes,
                        seconds = endTime.seconds - startTime.seconds
                    )

                    totalElapsedTime += timeSpent
                    completedCount++
                }
            }
        }

        if (completedCount > 0) {
            // Calculate average in seconds then convert back to hours, minutes, seconds
            val averageSeconds = totalElapsedTime.toSeconds() / completedCount
            return Time.fromSeconds(averageSeconds)
        }

        return Time(0, 0, 0)
    }

    /**
     * Sums the durations of finished locations from their full date-times, so, unlike
     * countAverageTime, the date part counts. Durations of zero or less are ignored. A location
     * whose strings fail to parse is skipped after its stack trace is printed.
     */
    private fun countElapsed(): Time {
        var totalSeconds = 0L

        workerLocations?.forEach { location ->
            if (location.status == "Baigta" && location.locationStart != null && location.locationEnd != null) {
                try {
                    // Convert string dates to LocalDateTime directly
                    val startDate = LocalDateTime.parse(location.locationStart!!)
                    val endDate = LocalDateTime.parse(location.locationEnd!!)

                    // Calculate duration in seconds
                    val duration = Duration.between(startDate, endDate)
                    val seconds = duration.seconds
                    if (seconds > 0) { // Only add positive durations
                        totalSeconds += seconds
                    }
                } catch (e: Exception) {
                    // If parsing or duration calculation fails, just skip this location
                    e.printStackTrace()
                }
            }
        }

        // For example, 3725 seconds splits into 1 hour, 2 minutes and 5 seconds.
        val hours = (totalSeconds / 3600).toInt()
        val minutes = ((totalSeconds % 3600) / 60).toInt()
        val seconds = (totalSeconds % 60).toInt()
        return Time(hours, minutes, seconds)
    }

    private fun countRemaining(): Time {
        var totalRemainingTime = Time(0, 0, 0)

        for (location in workerLocations!!) {
            if (location.status != "Baigta") {
                // Add the average time once per unfinished location
                totalRemainingTime += countAverageTime()
            }
        }

        return totalRemainingTime
    }

    private fun String.toTime(): Time {
        // Throws a DateTimeParseException when the string is not an ISO local date-time, and
        // countAverageTime does not catch it.
        val dateTime = LocalDateTime.parse(this, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        return Time(
            hours = dateTime.hour,
            minutes = dateTime.minute,
            seconds = dateTime.second
        )
    }
        data class Time(
            val hours: Int,
            val minutes: Int,
            val seconds: Int
        ) {
            operator fun plus(other: Time): Time {
                val totalSeconds = toSeconds() + other.toSeconds()
                return fromSeconds(totalSeconds)
            }

            fun toSeconds(): Int = hours * 3600 + minutes * 60 + seconds

            fun format(): String {
                // Each field is padded to at least two digits, and hours above 99 print in full.
                return String.format("%02d:%02d:%02d", hours, minutes, seconds)
            }

            companion object {
                fun fromSeconds(totalSeconds: Int): Time {
                    val hours = totalSeconds / 3600
                    val minutes = (totalSeconds % 3600) / 60
                    val seconds = totalSeconds % 60
                    return Time(hours, minutes, seconds)
                }
            }
        }

    }
