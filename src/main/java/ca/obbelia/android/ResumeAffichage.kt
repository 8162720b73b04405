package ca.obbelia.android

/** L'aperçu canonique d'une bulle, pièces jointes comprises (Resume.canonique). */
fun Msg.apercuCanonique() =
    Resume.canonique(text, attachments.map { it.mime to it.name }, media, Service.de(conv) == Service.SNAPCHAT)

/** Le résumé d'une bulle ; les messages « admin » sont traités à part. */
fun Msg.resume(): String = Resume.texte(apercuCanonique(), fromMe, kind == "admin")

/**
 * L'aperçu d'une conversation sur une seule ligne. Si l'aperçu est vide, on reprend la dernière
 * bulle connue ; à défaut, `vide` rend une ligne vide.
 */
fun Conv.ligneApercu(vousAvant: Boolean = true, vide: Boolean = false): String {
    val bulle = if (preview.isBlank())
        // The last bubble only stands in when it is at least as recent as the conversation and
        // gives a non-empty preview. Otherwise the preview is used.
        Depot.messages[id]?.lastOrNull()?.takeIf { it.time >= time && it.apercuCanonique().isNotEmpty() }
    else null
    // « Vous : » seulement pour nos messages dont l'aperçu n'est pas reconnu par Resume.
    return if (bulle != null) {
        ((if (vousAvant && bulle.fromMe && Resume.reconnaitre(bulle.apercuCanonique()) == null)
            t("Vous : ") else "") + bulle.resume()).replace('\n', ' ')
    } else if (vide && preview.isBlank()) {
        ""
    } else {
        ((if (vousAvant && fromMe && preview.isNotBlank() && Resume.reconnaitre(preview) == null)
            t("Vous : ") else "") + Resume.conversation(preview, fromMe, Service.de(id) == Service.SNAPCHAT)).replace('\n', ' ')
    }
}
