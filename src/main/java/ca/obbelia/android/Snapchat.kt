package ca.obbelia.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/**
 * La passerelle Snapchat.
 *
 * On expose :
 *   - `blocage` observé par l'UI
 *   - `moitie(texte, anglais)` pour recadrer un texte bilingue
 *   - `recevoir(v)` pour alimenter le blocage
 */
object Snapchat {

    /** Blocage Snapchat en cours, ou null. */
    var blocage: Blocage? by mutableStateOf<Blocage?>(null)

    /** Ingère un envoi de l'hôte. Renvoie vrai si c'est un blocage (consommé). */
    fun recevoir(v: JSONObject): Boolean {
        return when (chaine(v, "ev")) {
            "state" -> {
                val etat = chaine(v, "state")
                when (etat) {
                    "relogin_required", "locked", "unavailable" -> {
                        // These states replace any current blocage, and the event counts as
                        // consumed.
                        blocage = Blocage(
                            etat = etat,
                            raison = chaine(v, "reason"),
                            texte = chaine(v, "text")
                        )
                        true
                    }
                    "pairing", "connecting", "unpaired", "ready" -> {
                        // Progress and ready states clear the blocage. Any other state leaves the
                        // blocage as it was.
                        blocage = null
                        false
                    }
                    else -> false
                }
            }
            "error" -> {
                val texte = chaine(v, "text")
                if (texte.isNotEmpty()) {
                    // The caller's object is changed in place, so later readers of v see only one
                    // language half.
                    v.put("text", moitie(texte, Langue.anglais))
                }
                false
            }
            // Traduit le texte de substitution des médias.
            "messages", "conversation", "message", "conversations" -> {
                // Placeholders are rewritten in place, and the event is still reported as not
                // consumed.
                traduireMedia(v)
                false
            }
            else -> false
        }
    }

    data class Blocage(val etat: String, val raison: String, val texte: String) {
        /** Texte affiché, recadré sur notre langue. */
        val texteAffiche: String
            get() {
                val half = moitie(texte, Langue.anglais)
                // The etat fallback is used when texte is empty or the chosen half is blank.
                return if (half.isNotEmpty()) half else {
                    when (etat) {
                        "locked" -> t("Snapchat a bloqué l'accès : Obbelia s'est arrêté.")
                        "relogin_required" -> t("Snapchat demande de vous reconnecter.")
                        else -> t("Snapchat est indisponible.")
                    }
                }
            }

        /** Intitulé de la raison quand le service est indisponible. */
        val raisonAffichee: String?
            get() {
                if (etat != "unavailable") return null
                // An unknown reason gives null, so ligne shows the text alone.
                return when (raison) {
                    "node_missing" -> t("Node.js manquant")
                    "bundle_download" -> t("téléchargement de Snapchat Web impossible")
                    "bundle_incompatible" -> t("Snapchat Web a changé (mise à jour de Obbelia requise)")
                    "bundle_missing" -> t("Snapchat Web incomplet")
                    "helper" -> t("module Snapchat introuvable")
                    "instance" -> t("déjà ouvert ailleurs")
                    else -> null
                }
            }

        /** Ligne à afficher telle quelle. */
        val ligne: String
            get() {
                val r = raisonAffichee
                return if (r != null) "$texteAffiche ($r)" else texteAffiche
            }
    }

    // MARK: - Texte bilingue « français / English » (recadrage)

    /**
     * Isole la moitié de la langue choisie d'un texte bilingue
     * « français / English ».
     *
     * Un texte sans séparateur est rendu tel quel.
     */
    fun moitie(texte: String, anglais: Boolean): String {
        val separateur = " / "
        val pos = texte.indexOf(separateur)
        // Text with no separator, or with nothing before or after it, comes back untrimmed. Only
        // the first separator counts: "Oui / Yes" with anglais gives "Yes", and "a / b / c" gives
        // "b / c".
        if (pos <= 0 || pos + separateur.length >= texte.length) {
            return texte
        }
        val choisie = if (anglais) {
            texte.substring(pos + separateur.length)
        } else {
            texte.substring(0, pos)
        }
        return choisie.trim()
    }

    /**
     * traduireMedia replaces only values equal to this exact string.
     */
    const val TEXTE_MEDIA = "📷 Média Snapchat — ouvrez Snapchat pour le voir / Snapchat media — open Snapchat to see it"

    // MARK: - Types MIME autorisés

    fun photoPermise(mime: String): Boolean {
        // Only these two exact strings pass, so uppercase forms or added parameters are rejected.
        return mime == "image/jpeg" || mime == "image/png"
    }

    // MARK: - Texte de substitution

    /**
     * Remplace le texte de substitution des médias partout dans l'objet
     * par la moitié de la langue choisie.
     */
    private fun traduireMedia(x: Any?) {
        when (x) {
            is JSONObject -> {
                // The keys are copied first because put runs during the loop.
                for (k in x.keys().asSequence().toList()) {
                    when (val v = x.opt(k)) {
                        // Only exact matches are replaced. Other values are searched recursively,
                        // and non-containers are ignored.
                        TEXTE_MEDIA -> x.put(k, moitie(TEXTE_MEDIA, Langue.anglais))
                        else -> traduireMedia(v)
                    }
                }
            }
            is JSONArray -> {
                for (i in 0 until x.length()) {
                    when (val v = x.opt(i)) {
                        TEXTE_MEDIA -> x.put(i, moitie(TEXTE_MEDIA, Langue.anglais))
                        else -> traduireMedia(v)
                    }
                }
            }
            else -> {
                // Ignoré silencieusement
            }
        }
    }
}
