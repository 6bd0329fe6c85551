/*
 * Runs TaskWidgetProvider.refreshAll from WorkManager on a schedule. schedule registers one unique
 * periodic request every 30 minutes that runs only while a network is connected and the battery is
 * not low; cancel removes it by the same name.
 */
package com.daldaza.board2widget

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic worker that refreshes all widgets.
 */
class RefreshWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    /**
     * Returns success unconditionally, so WorkManager is never asked to retry or back off.
     */
    override fun doWork(): Result {
        TaskWidgetProvider.refreshAll(applicationContext)
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "board2_widget_refresh"

        private const val INTERVAL_MINUTES = 30L

        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build()

            val req = PeriodicWorkRequest.Builder(RefreshWorker::class.java,
                INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build()

            // KEEP leaves an already enqueued request as it is, so calling schedule again neither
            // resets the 30-minute period nor changes the constraints.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }
    }
}
