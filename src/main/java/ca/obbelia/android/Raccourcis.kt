package ca.obbelia.android

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.net.Uri

/**
 * Les raccourcis du lanceur : les conversations récentes de la Boîte (jamais une privée), chacune
 * ouvrant MainActivity avec l'extra « conv ».
 */
object Raccourcis {
    /** Ce qui est publié (id et nom) : rien n'est republié tant que rien ne change. */
    private var publies: List<Pair<String, String>> = emptyList()

    private fun gestionnaire() = CacheConvs.appli?.getSystemService(ShortcutManager::class.java)

    /** Publie les conversations récentes comme raccourcis. */
    fun noter() {
        val ctx = CacheConvs.appli ?: return
        val sm = gestionnaire() ?: return
        val max = try { sm.maxShortcutCountPerActivity.coerceIn(1, 4) } catch (_: Exception) { 4 }
        val recentes = Depot.boite.take(max).map { it.id to nomAffiche(it).ifEmpty { t("Message") } }
        if (recentes == publies) return
        publies = recentes
        val infos = recentes.map { (id, nom) ->
            val i = Intent(Intent.ACTION_VIEW, Uri.fromParts("obbelia", id, null))
                .setClassName(ctx, "ca.obbelia.android.MainActivity").putExtra("conv", id)
            ShortcutInfo.Builder(ctx, id).setShortLabel(nom).setIntent(i).build()
        }
        // A conversation that is no longer private gets its disabled shortcut back.
        try { sm.enableShortcuts(recentes.map { it.first }); sm.dynamicShortcuts = infos } catch (e: Exception) { publies = emptyList() }
    }

    /** Les conversations devenues privées perdent leurs raccourcis, épinglés compris. */
    fun privees() {
        val sm = gestionnaire() ?: return
        val ids = Marques.privees.toList()
        if (ids.isNotEmpty()) try {
            sm.removeDynamicShortcuts(ids)
            sm.disableShortcuts(ids)
        } catch (_: Exception) {}
        publies = emptyList()
        noter()
    }
}
