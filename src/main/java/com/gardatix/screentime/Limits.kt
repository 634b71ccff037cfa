/*
 * Turns the day's usage events into per-app foreground time and openings, then checks them against
 * per-app minute limits. computeUsage feeds evaluate, whose statuses drive toWarn and canExtend.
 * Callers keep all state, such as warned apps and today's extension.
 */
package com.gardatix.screentime

/**
 * Todas las reglas de cuotas/apelación como funciones puras sobre valores.
 */
object Limits {

    const val WARN_FRACTION = 0.8            // avisar al 80% de la cuota
    const val EXTENSION_MS = 5L * 60_000     // una apelación concede 5 minutos
    const val EXTENSION_WAIT_MS = 30_000L    // 30 s

    /**
     * Del flujo de eventos de hoy deriva el tiempo por app (en [dayStart, now]) y
     * la app en primer plano ahora mismo. Marcha de intervalos: un RESUMED de otra app
     * cierra el intervalo anterior y abre uno nuevo; PAUSED de la app actual y
     * SCREEN_OFF cierran el actual. Una app en primer plano desde antes del día cuenta
     * solo sus minutos de hoy porque el intervalo se recorta a dayStart.
     */
    fun computeUsage(events: List<UsageEvent>, dayStart: Long, now: Long): UsageSummary {
        val totals = HashMap<String, Long>()
        val opens = HashMap<String, Int>()
        var fgPkg: String? = null
        var fgStart = 0L
        // Last resumed app, used to tell a new opening from a return to the same app; cleared on
        // SCREEN_OFF.
        var prevPkg: String? = null

        // Adds the open interval, clipped to [dayStart, now], to its app's total; an app opened 10
        // minutes before dayStart and closed 5 minutes after it adds 5 minutes.
        fun close(end: Long) {
            fgPkg?.let { pkg ->
                val s = maxOf(fgStart, dayStart)
                val e = minOf(end, now)
                if (e > s) totals[pkg] = (totals[pkg] ?: 0L) + (e - s)
            }
            fgPkg = null
        }

        for (ev in events) {
            // The walk relies on time order: the first event after now stops it.
            if (ev.time > now) break
            when (ev.kind) {
                UsageEvent.Kind.RESUMED -> {
                    // Re-entrada a la misma app no cierra el rango.
                    if (fgPkg != ev.pkg) {
                        close(ev.time)
                        fgPkg = ev.pkg
                        fgStart = ev.time
                    }
                    // Events before dayStart still open intervals but are not counted as openings.
                    if (ev.pkg != prevPkg && ev.time >= dayStart) {
                        opens[ev.pkg] = (opens[ev.pkg] ?: 0) + 1
                    }
                    prevPkg = ev.pkg
                }
                // A PAUSED from another app is ignored, so it cannot end the current app's
                // interval.
                UsageEvent.Kind.PAUSED -> if (fgPkg == ev.pkg) close(ev.time)
                UsageEvent.Kind.SCREEN_OFF -> {
                    close(ev.time)
                    // Tras apagar la pantalla, volver a la misma app cuenta como nueva apertura.
                    prevPkg = null
                }
            }
        }
        // Read before close(now) clears it, so an app still open is reported as foreground while
        // its time up to now is counted.
        val foreground = fgPkg
        close(now)
        // Apps with time but no opening today get 0 opens, and apps with an opening but no time
        // get 0 ms.
        val all = totals.keys + opens.keys
        return UsageSummary(
            apps = all.associateWith { AppUsage(totals[it] ?: 0L, opens[it] ?: 0) },
            foreground = foreground,
        )
    }

    fun evaluate(
        usage: Map<String, AppUsage>,
        limitsMinutes: Map<String, Int>,
        extension: Extension?,
    ): Map<String, LimitStatus> = limitsMinutes.mapValues { (pkg, minutes) ->
        val extended = extension?.pkg == pkg
        // Example: 30 minutes plus this package's extension gives 1,800,000 + 300,000 = 2,100,000
        // ms; only packages with a limit get a status.
        val limitMs = minutes * 60_000L + if (extended) EXTENSION_MS else 0L
        LimitStatus(pkg, limitMs, usage[pkg]?.foregroundMs ?: 0L, extended)
    }

    /** Apps a las que toca avisar (≥80 %, sin alcanzar el límite, aún no avisadas). */
    fun toWarn(status: Map<String, LimitStatus>, alreadyWarned: Set<String>): List<LimitStatus> =
        status.values.filter { it.fraction >= WARN_FRACTION && !it.reached && it.pkg !in alreadyWarned }

    /**
     * Any extension today blocks another, even for a different app; otherwise only an app with a
     * limit that has reached it gets Available.
     */
    fun canExtend(pkg: String, status: Map<String, LimitStatus>, todaysExtension: Extension?): ExtensionCheck = when {
        todaysExtension != null -> ExtensionCheck.AlreadyUsed(todaysExtension.pkg)
        else -> {
            val s = status[pkg] ?: return ExtensionCheck.NoLimit
            if (!s.reached) ExtensionCheck.LimitNotReached else ExtensionCheck.Available
        }
    }

    /** Compara la frase tecleada con la esperada, ignorando espacios en los extremos. */
    fun sentenceMatches(typed: String, sentence: String) = typed.trim() == sentence.trim()

    /** Acepta la edición solo si añade como mucho 2 caracteres respecto al texto anterior. */
    fun acceptEdit(old: String, new: String) = (new.length - old.length) <= 2
}
