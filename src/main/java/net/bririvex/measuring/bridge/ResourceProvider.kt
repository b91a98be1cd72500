/*
 * A singleton of replaceable function slots for exporting measurements, opening a web activity and
 * checking the network, plus the metrics provider. The export defaults return failing Rx streams,
 * while the other two slots throw when called, so each slot must be assigned before use.
 */
package net.bririvex.measuring.bridge

import android.graphics.Bitmap
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File

object ResourceProvider {
    var exportMeasurementAsPhoto: (String, Bitmap, String) -> Single<Unit> = { _, _, _ ->
        Single.error(IllegalStateException("Default exportMeasurementAsPhoto shouldn't be used"))
    }
    var exportMeasurementAsPdf: (String, String, String) -> Single<Unit> = { _, _, _ ->
        Single.error(IllegalStateException("Default exportMeasurementAsPdf shouldn't be used"))
    }
    /**
     * Returns an Observable of Int values rather than a one-shot Single like the photo and PDF
     * exports.
     */
    var exportMeasurementAsVwx: (File, String) -> Observable<Int> = { _, _ ->
        Observable.error(IllegalStateException("Default exportMeasurementAsVwx shouldn't be used"))
    }

    var startServiceSelectWebActivity: () -> Unit = {
        throw IllegalStateException("startServiceSelectWebActivity lambda is not set.")
    }

    /**
     * Throws instead of returning false, so an unassigned slot fails loudly rather than looking
     * offline.
     */
    var isNetworkAvailable: () -> Boolean = {
        throw IllegalStateException("isNetworkAvailable lambda is not set.")
    }

    /**
     * trackMetric reads this on every call, so replacing it redirects later metrics.
     */
    var measureMetricsProvider: MeasureMetricsProvider = MeasureMetricsProvider()
}
