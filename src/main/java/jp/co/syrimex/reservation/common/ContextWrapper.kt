/*
 * Gives a context whose resources resolve for a chosen locale: wrap copies the base configuration,
 * sets the locale on the copy and wraps the resulting configuration context, leaving the base
 * context unchanged.
 */
package jp.co.syrimex.reservation.common

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * 指定した言語のリソースを読むコンテキスト
 */
class ContextWrapper(base: Context) : android.content.ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, locale: Locale): ContextWrapper {
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            return ContextWrapper(context.createConfigurationContext(config))
        }
    }
}
