package com.raldarex.vpn

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.core.AppRow
import app.core.BypassClickListener
import app.core.FilterWatcher
import app.core.LoadAppsCoroutine
import app.core.SwitchSupplier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lets the user pick installed apps whose traffic stays outside the tunnel. The ticked set starts
 * from [Prefs.bypassApps] and is written only by the save button; back leaves the saved set as it was.
 */
class AppsBypassActivity : AppCompatActivity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val titleFont: Typeface by lazy { SwitchSupplier(this, 0).invoke() as Typeface }
    private val bodyFont: Typeface by lazy { SwitchSupplier(this, 1).invoke() as Typeface }

    /** Ticked packages; kept while the filter hides their rows. */
    val checked: MutableSet<String> = mutableSetOf()

    /** Every listed app, filled once loadApps has run off the main thread. */
    var apps: List<AppRow> = emptyList()
        private set

    private lateinit var search: EditText
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.apps_bypass)
        checked.addAll(Prefs.bypassApps(this))
        findViewById<TextView>(R.id.bypassTitle)!!.typeface = titleFont
        search = findViewById<EditText>(R.id.bypassSearch)!!
        list = findViewById<LinearLayout>(R.id.bypassList)!!
        search.typeface = bodyFont
        search.addTextChangedListener(FilterWatcher(this))
        findViewById<Button>(R.id.bypassBack)!!.setOnClickListener(BypassClickListener(this, 0))
        findViewById<Button>(R.id.bypassSave)!!.setOnClickListener(BypassClickListener(this, 1))
        scope.launch {
            @Suppress("UNCHECKED_CAST")
            val load = LoadAppsCoroutine(this@AppsBypassActivity, null) as suspend CoroutineScope.() -> Any?
            @Suppress("UNCHECKED_CAST")
            apps = withContext(Dispatchers.IO, load) as List<AppRow>
            renderFiltered()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Installed apps that have a launcher entry or ask for INTERNET, without this app, sorted by
     * label. Runs on a background thread.
     */
    fun loadApps(): List<AppRow> {
        val pm = packageManager
        val launchable = pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0
        ).mapNotNull { it.activityInfo?.packageName }.toSet()
        return pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
            .filter { it.packageName != packageName }
            .filter {
                it.packageName in launchable ||
                    it.requestedPermissions?.contains(android.Manifest.permission.INTERNET) == true
            }
            .map { info ->
                // A blank label falls back to the package name.
                val label = info.applicationInfo?.loadLabel(pm)?.toString()?.trim().orEmpty()
                AppRow(info.packageName, label.ifBlank { info.packageName })
            }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
    }

    /** Redraws the rows whose label or package contains the search text, ignoring case. */
    fun renderFiltered() {
        val q = search.text.toString().trim()
        val shown = if (q.isEmpty()) apps else apps.filter {
            it.label.contains(q, ignoreCase = true) || it.pkg.contains(q, ignoreCase = true)
        }
        list.removeAllViews()
        for (app in shown) {
            val row = layoutInflater.inflate(R.layout.app_row, list, false) as CheckBox
            row.text = "${app.label}\n${app.pkg}"
            row.tag = app.pkg
            row.typeface = bodyFont
            row.isChecked = app.pkg in checked
            row.setOnCheckedChangeListener { _, on ->
                if (on) checked.add(app.pkg) else checked.remove(app.pkg)
            }
            list.addView(row)
        }
    }

    companion object {
        @JvmStatic
        fun onBackClick(a: AppsBypassActivity, v: View) {
            a.finish()
        }

        @JvmStatic
        fun onSaveClick(a: AppsBypassActivity, v: View) {
            Prefs.saveBypassApps(a, a.checked.toSet())
            a.setResult(Activity.RESULT_OK)
            a.finish()
        }

        @JvmStatic
        fun fontTitleFor(a: AppsBypassActivity): Any = Typeface.create("sans-serif-medium", Typeface.BOLD)

        @JvmStatic
        fun fontBodyFor(a: AppsBypassActivity): Any = Typeface.DEFAULT
    }
}
