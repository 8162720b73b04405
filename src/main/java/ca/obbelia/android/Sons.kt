package ca.obbelia.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock

/**
 * Les sons des conversations, du jeu choisi ([Marques.sonsConversation] : « bulle », « bois »,
 * « verre » ; « aucun » se tait), seulement dans la conversation ouverte et visible, et jamais
 * sonnerie coupée.
 */
object Sons {
    private var pool: SoundPool? = null
    private var audio: AudioManager? = null
    /** Ressource raw → son chargé dans le SoundPool. */
    private val charges = HashMap<Int, Int>()
    private var dernierRecu = 0L
    /** Quand les « … » de chaque conversation ont disparu. */
    private val partis = HashMap<String, Long>()

    fun init(ctx: Context) {
        if (pool != null) return
        val app = ctx.applicationContext
        audio = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val p = SoundPool.Builder().setMaxStreams(3).setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
        ).build()
        for (r in listOf(R.raw.envoye_bulle, R.raw.recu_bulle, R.raw.envoye_bois, R.raw.recu_bois,
            R.raw.envoye_verre, R.raw.recu_verre, R.raw.ecrit, R.raw.emoji)) {
            try { charges[r] = p.load(app, r, 1) } catch (_: Exception) {}
        }
        pool = p
    }

    /** Le son [r] (ou celui du jeu, envoi ou réception), si la conversation est à l'écran. */
    private fun jouer(conv: String, envoi: Boolean?, r: Int? = null) {
        val jeu = Marques.sonsConversation
        if (jeu == "aucun" || !Depot.visible || Depot.ouverte != conv) return
        if (audio?.ringerMode != AudioManager.RINGER_MODE_NORMAL) return
        val son = r ?: when (jeu) {
            "bois" -> if (envoi == true) R.raw.envoye_bois else R.raw.recu_bois
            "verre" -> if (envoi == true) R.raw.envoye_verre else R.raw.recu_verre
            else -> if (envoi == true) R.raw.envoye_bulle else R.raw.recu_bulle
        }
        charges[son]?.let { pool?.play(it, 0.5f, 0.5f, 1, 0, 1f) }
    }

    /** Mon message part ; [emojiRapide] : c'est l'émoji rapide. */
    fun envoi(conv: String, emojiRapide: Boolean) = jouer(conv, true, if (emojiRapide) R.raw.emoji else null)

    /** Un nouveau message reçu à [temps] : pas un vieux (rattrapage), au plus un par 400 ms. */
    fun recu(conv: String, temps: Long) {
        if (temps < System.currentTimeMillis() - 120_000) return
        val t = SystemClock.elapsedRealtime()
        if (t - dernierRecu < 400) return
        dernierRecu = t
        jouer(conv, false)
    }

    /** Les « … » paraissent ; ils ne resonnent pas s'ils viennent de partir (moins de 3 s). */
    fun ecrit(conv: String) {
        val parti = partis[conv]
        if (parti == null || SystemClock.elapsedRealtime() - parti >= 3_000) jouer(conv, null, R.raw.ecrit)
    }

    /** Les « … » disparaissent. */
    fun ecritParti(conv: String) {
        val t = SystemClock.elapsedRealtime()
        partis.entries.removeAll { t - it.value >= 3_000 }
        partis[conv] = t
    }
}
