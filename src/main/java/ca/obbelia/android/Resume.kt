package ca.obbelia.android

/**
 * Le texte d'aperçu d'une conversation ou d'un message. Les jetons sont tenus en français et traduits à l'affichage.
 */
object Resume {

    /** Un jeton brut de la machine : un média, une pièce jointe, un appel, un contenu en repli. */
    private val EXACTS = listOf(
        Triple("\uD83D\uDCF7 Photo", "\uD83D\uDCF7", "une photo"),
        Triple("\uD83C\uDFAC Vidéo", "\uD83C\uDFA5", "une vidéo"),
        Triple("\uD83C\uDFA5 Vidéo", "\uD83C\uDFA5", "une vidéo"),
        Triple("\uD83C\uDFAC Video", "\uD83C\uDFA5", "une vidéo"),
        Triple("GIF", "\uD83C\uDF9E\uFE0F", "un GIF"),
        Triple("\uD83C\uDF9E\uFE0F GIF", "\uD83C\uDF9E\uFE0F", "un GIF"),
        Triple("Autocollant", "\uD83E\uDE77", "un autocollant"),
        Triple("(autocollant)", "\uD83E\uDE77", "un autocollant"),
        Triple("autocollant", "\uD83E\uDE77", "un autocollant"),
        Triple("Sticker", "\uD83E\uDE77", "un autocollant"),
        Triple("(sticker)", "\uD83E\uDE77", "un autocollant"),
        Triple("\uD83C\uDFA4 Message vocal", "\uD83C\uDFA4", "un message vocal"),
        Triple("\uD83C\uDFA4 Voice message", "\uD83C\uDFA4", "un message vocal"),
        Triple("\uD83C\uDFA4 Audio", "\uD83C\uDFA4", "un message vocal"),
        Triple("message vocal", "\uD83C\uDFA4", "un message vocal"),
        Triple("\uD83D\uDCCE Pièce jointe", "\uD83D\uDCCE", "un fichier"),
        Triple("\uD83D\uDCCE Attachment", "\uD83D\uDCCE", "un fichier"),
        Triple("pièce jointe", "\uD83D\uDCCE", "un fichier"),
        Triple("(pièce jointe non prise en charge)", "\uD83D\uDCCE", "un fichier"),
        Triple("\uD83D\uDCCE Fichier", "\uD83D\uDCCE", "un fichier"),
        Triple("\uD83D\uDCCE File", "\uD83D\uDCCE", "un fichier"),
        Triple("\uD83D\uDCCD Position", "\uD83D\uDCCD", "une position"),
        Triple("\uD83D\uDCCD Location", "\uD83D\uDCCD", "une position"),
        Triple("\uD83D\uDCCD Position en direct", "\uD83D\uDCCD", "une position en direct"),
        Triple("\uD83D\uDCCD Partage de position en direct (visible dans Messenger)", "\uD83D\uDCCD", "une position en direct"),
        Triple("\uD83D\uDC64 Fiche de contact (visible dans Messenger)", "\uD83D\uDC64", "un contact"),
        Triple("\uD83D\uDCDE Appel", "\uD83D\uDCDE", "un appel"),
        Triple("\uD83D\uDCDE Call", "\uD83D\uDCDE", "un appel"),
        Triple("\uD83D\uDCDE Appel Signal : réponds sur le téléphone", "\uD83D\uDCDE", "un appel"),
        Triple("\uD83D\uDCDE Appel de groupe Signal", "\uD83D\uDCDE", "un appel de groupe"),
        Triple("(photo éphémère : ouvre Messenger)", "\uD83D\uDCF7", "une photo éphémère"),
        Triple("\uD83D\uDCF7 Photo éphémère : ouvre Instagram pour la voir", "\uD83D\uDCF7", "une photo éphémère"),
        Triple("\uD83C\uDFAC Vidéo éphémère : ouvre Instagram pour la voir", "\uD83C\uDFA5", "une vidéo éphémère"),
        Triple("\uD83D\uDC41 Média à vue unique : ouvre Signal sur le téléphone pour le voir", "\uD83D\uDC41", "un média à vue unique"),
        Triple("\uD83D\uDC41 Message à vue unique : ouvre WhatsApp sur le téléphone", "\uD83D\uDC41", "un message à vue unique"),
        Triple("(contenu partagé : ouvre Messenger)", "\uD83D\uDD17", "un contenu partagé"),
        Triple("\uD83D\uDCB8 Paiement Signal : ouvre Signal sur le téléphone", "\uD83D\uDCB8", "un paiement"),
        Triple("\uD83C\uDF81 Badge cadeau : ouvre Signal sur le téléphone", "\uD83C\uDF81", "un badge cadeau"),
    )

    /** Des comptes : « 📷 3 photos ». Le nombre s'y glisse au milieu. */
    private val COMPTES = listOf(
        listOf("\uD83D\uDCF7 ", " photos", "\uD83D\uDCF7", "{n} photos"),
        listOf("\uD83C\uDFAC ", " vidéos", "\uD83C\uDFA5", "{n} vidéos"),
        listOf("\uD83D\uDCCE ", " pièces jointes", "\uD83D\uDCCE", "{n} fichiers"),
        listOf("\uD83D\uDCCE ", " fichiers", "\uD83D\uDCCE", "{n} fichiers"),
    )

    /** L'en-tête d'une demande de message, en français et en anglais. */
    val DEMANDE: Pair<String, String> =
        "\uD83D\uDC4B Voudrait discuter avec vous" to "\uD83D\uDC4B Would like to chat with you"

    /**
     * Ce qu'un message a dans les mains.
     *
     * @param n le nombre, quand le jeton d'origine en portait un.
     * @param detail ce que le jeton avait de particulier à dire. Vide, on ne dit que le genre.
     */
    data class Sorte(val emoji: String, val nom: String, val n: Int = 1, val detail: String = "")

    /** Une sorte avec son détail, rogné. */
    private fun avec(emoji: String, nom: String, detail: String): Sorte =
        Sorte(emoji, nom, detail = detail.trim())

    /**
     * Reconnaît le jeton, entier ou en tête d'un texte ; null si le texte n'en est pas un.
     */
    fun reconnaitre(texte: String): Sorte? {
        val s = texte.trim()
        if (s.isEmpty()) return null

        // Un snap, ou une photo ou une vidéo de Snapchat.
        if ("ouvrez Snapchat pour le voir" in s || "open Snapchat to see it" in s) {
            // Both kinds share the same hint text. Only the leading marker tells a snap apart.
            return if (s.startsWith("\uD83D\uDC7B")) {
                Sorte("\uD83D\uDC7B", "un snap")
            } else {
                Sorte("\uD83D\uDCF7", "une photo ou une vidéo")
            }
        }

        /**
         * The match is exact and case-sensitive against the trimmed text, and it is tried before
         * the counts and prefixes below.
         */
        EXACTS.firstOrNull { it.first == s }?.let { return Sorte(it.second, it.third) }
        for (cpt in COMPTES) {
            val tete = cpt[0]
            val pied = cpt[1]
            // The length test requires at least one character between the two ends. For example,
            // "📷 3 photos" gives n = 3.
            if (s.startsWith(tete) && s.endsWith(pied) && s.length > tete.length + pied.length) {
                // A middle that is not a number, or overflows Int, tries the next pattern instead
                // of failing. The two "📎 " patterns differ only by their ending.
                val n = s.substring(tete.length, s.length - pied.length).toIntOrNull() ?: continue
                if (n >= 0) return Sorte(cpt[2], cpt[3], n = n)
            }
        }

        // Un jeton suivi d'un détail, sur la première ligne.
        val lignes = s.lines()
        /**
         * lines() on a non-empty string always yields at least one line, so first() cannot fail.
         */
        val tete = lignes.first().trim()
        when {
            tete.startsWith("\uD83D\uDCCA Sondage : ") ->
                return avec("\uD83D\uDCCA", "un sondage", tete.removePrefix("\uD83D\uDCCA Sondage : "))
            tete.startsWith("\uD83D\uDC64 Contact : ") ->
                return avec("\uD83D\uDC64", "un contact", tete.removePrefix("\uD83D\uDC64 Contact : "))
            tete.startsWith("\uD83D\uDC65 Contacts : ") ->
                return avec("\uD83D\uDC64", "un contact", tete.removePrefix("\uD83D\uDC65 Contacts : "))
            // Une position n'est reconnue que si l'une des lignes suivantes est une adresse.
            tete.startsWith("\uD83D\uDCCD") -> {
                // Without an address on a later line nothing below matches a text starting with
                // this marker, so reconnaitre returns null.
                val place = lignes.drop(1).firstOrNull { estAdresse(it.trim()) }
                if (place != null) {
                    val lieu = tete.removePrefix("\uD83D\uDCCD").trim()
                    // A plain "Position" gets no detail. Any other label is kept as the detail.
                    return when (lieu) {
                        "Position en direct" -> Sorte("\uD83D\uDCCD", "une position en direct")
                        "Position" -> avec("\uD83D\uDCCD", "une position", "")
                        else -> avec("\uD83D\uDCCD", "une position", lieu)
                    }
                }
            }
        }

        // Une pièce jointe nommée, sur une seule ligne ; le nom en détail seulement s'il est court.
        if (s.startsWith("\uD83D\uDCCE ") && '\n' !in s && s.removePrefix("\uD83D\uDCCE ").isNotBlank()) {
            val nom = s.removePrefix("\uD83D\uDCCE ").trim()
            // Code points are counted, so an emoji counts as one character. Names longer than 40
            // keep only the kind.
            return avec("\uD83D\uDCCE", "un fichier", if (nom.codePointCount(0, nom.length) <= 40) nom else "")
        }

        // Une adresse d'un seul tenant.
        if (estAdresse(s)) return lien(s)

        return null
    }

    /**
     * Un texte qui n'est qu'une adresse : sans espace, et commençant par un préfixe connu.
     */
    private fun estAdresse(t: String): Boolean =
        t.isNotEmpty() && t.none { it.isWhitespace() } &&
            listOf("https://", "http://", "www.").any { t.length > it.length && t.startsWith(it, ignoreCase = true) }

    /** L'hôte et le chemin d'une adresse nue, sans le vernis du « www ». */
    private fun hoteChemin(url: String): Pair<String, String> {
        val nu = url.lowercase().substringAfter("://")
        val fin = nu.indexOfFirst { it == '/' || it == '?' || it == '#' }.let { if (it < 0) nu.length else it }
        val hote = nu.take(fin).substringAfterLast('@').substringBefore(':').removePrefix("www.")
        return hote to nu.substring(fin)
    }

    /** L'hôte d'une adresse nue, sans le vernis du « www ». */
    fun domaine(url: String): String = hoteChemin(url).first

    /** L'hôte est le domaine, ou l'un de ses sous-domaines. */
    private fun sur(hote: String, d: String) = hote == d || hote.endsWith(".$d")

    /**
     * La sorte d'un lien, d'après son hôte et son chemin.
     */
    fun lien(url: String): Sorte {
        val (hote, chemin) = hoteChemin(url)
        return when {
            // fb.watch is checked before facebook.com, so its links are always Reels.
            sur(hote, "fb.watch") -> Sorte("\uD83C\uDFAC", "un Reel Facebook")
            // The inner when always returns, so no Facebook host reaches the later rules.
            sur(hote, "facebook.com") || sur(hote, "fb.com") -> when {
                chemin.startsWith("/reel") || chemin.startsWith("/share/r/") -> Sorte("\uD83C\uDFAC", "un Reel Facebook")
                chemin.startsWith("/watch") || "/videos/" in chemin || chemin.startsWith("/share/v/") -> Sorte("\uD83C\uDFA5", "une vidéo Facebook")
                else -> Sorte("\uD83D\uDD17", "une publication Facebook")
            }
            // Instagram paths other than these three fall through to the generic link with the
            // host as detail.
            sur(hote, "instagram.com") && chemin.startsWith("/reel") -> Sorte("\uD83C\uDFAC", "un Reel Instagram")
            sur(hote, "instagram.com") && chemin.startsWith("/p/") -> Sorte("\uD83D\uDDBC\uFE0F", "une publication Instagram")
            sur(hote, "instagram.com") && chemin.startsWith("/stories/") -> Sorte("\uD83D\uDCD6", "une story Instagram")
            sur(hote, "youtu.be") -> Sorte("\u25B6\uFE0F", "une vidéo YouTube")
            sur(hote, "youtube.com") && (chemin.startsWith("/watch") || chemin.startsWith("/live/")) -> Sorte("\u25B6\uFE0F", "une vidéo YouTube")
            sur(hote, "youtube.com") && chemin.startsWith("/shorts/") -> Sorte("\u25B6\uFE0F", "un Short YouTube")
            sur(hote, "tiktok.com") -> Sorte("\uD83C\uDFB5", "un TikTok")
            (sur(hote, "x.com") || sur(hote, "twitter.com")) && chemin.contains("/status/") -> Sorte("\uD83D\uDC26", "une publication X")
            sur(hote, "reddit.com") || sur(hote, "redd.it") -> Sorte("\uD83D\uDD17", "une publication Reddit")
            sur(hote, "spotify.com") || sur(hote, "spotify.link") -> Sorte("\uD83C\uDFA7", "un lien Spotify")
            // Un lieu : Google Maps, goo.gl/maps, Apple Plans, OpenStreetMap.
            hote.split('.').any { it == "google" } && (hote.startsWith("maps.") || chemin.startsWith("/maps")) -> Sorte("\uD83D\uDCCD", "un lieu")
            // && binds tighter than ||, so a bare goo.gl host counts as a place only with a /maps
            // path, while maps.app.goo.gl counts with any path.
            sur(hote, "maps.app.goo.gl") || hote == "goo.gl" && chemin.startsWith("/maps") || sur(hote, "maps.apple.com") || sur(hote, "openstreetmap.org") -> Sorte("\uD83D\uDCCD", "un lieu")
            // Le repli : le domaine en détail.
            else -> avec("\uD83D\uDD17", "un lien", hote)
        }
    }

    /**
     * La phrase d'un jeton, selon qui l'a envoyé et la langue d'affichage.
     */
    fun phrase(s: Sorte, fromMe: Boolean, anglais: Boolean): String {
        // Index 0 is for the other side, 2 for one's own calls (group calls included), and 1 for
        // anything else one sent.
        val verbe = RESUME_VERBES[when {
            !fromMe -> 0
            s.nom.startsWith("un appel") -> 2
            else -> 1
        }]
        // Le nom anglais, s'il y en a un ; sinon le nom français.
        val nom = if (anglais) RESUME_NOMS.firstOrNull { it.first == s.nom }?.second ?: s.nom else s.nom
        // {n} is filled in first, then the noun replaces {x} in the verb pair (French first,
        // English second). For example, n = 3 turns "{n} photos" into "3 photos".
        val expose = nom.replace("{n}", s.n.toString()).let { (if (anglais) verbe.second else verbe.first).replace("{x}", it) }
        return if (s.detail.isEmpty()) "${s.emoji} $expose" else "${s.emoji} $expose \u00B7 ${s.detail}"
    }

    /**
     * Une demande de message, dans la langue d'affichage et ses liens raccourcis ; null si le texte n'en est pas une.
     */
    fun demande(texte: String, anglais: Boolean): String? {
        val s = texte.trim()
        // Les deux formes sont reconnues ; la suite doit être vide ou commencer par « · ».
        val suite = when {
            // The full header is tried before the short French form.
            s.startsWith(DEMANDE.first) -> s.removePrefix(DEMANDE.first)
            s.startsWith("Demande de message") -> s.removePrefix("Demande de message")
            else -> return null
        }
        // The remainder must be empty or start with " · ". A text such as "Demande de messages" is
        // therefore not a request.
        if (suite.isNotEmpty() && !suite.startsWith(" \u00B7 ")) return null
        // The header is always replaced by the display-language one. Only the remainder is kept,
        // with its links shortened.
        return (if (anglais) DEMANDE.second else DEMANDE.first) + raccourcirLiens(suite)
    }

    /** Remplace chaque adresse d'un seul tenant par son domaine, sans toucher aux espaces. */
    fun raccourcirLiens(texte: String): String {
        val sortie = StringBuilder(texte.length)
        val mot = StringBuilder()
        fun vider() {
            val t = mot.toString()
            sortie.append(if (estAdresse(t)) domaine(t) else t)
            mot.setLength(0)
        }
        for (c in texte) {
            // Whitespace is copied unchanged, and only the runs between whitespace are tested as
            // addresses.
            if (c.isWhitespace()) { vider(); sortie.append(c) } else mot.append(c)
        }
        // This flushes the last word, which has no whitespace after it.
        vider()
        return sortie.toString()
    }

    /**
     * Le texte d'un message, au point de vue de qui l'a envoyé.
     *
     * @param service transmis à la traduction anglaise du texte.
     * @param anglais la langue d'affichage.
     */
    fun texte(
        texteFr: String, fromMe: Boolean, service: Boolean = false,
        anglais: Boolean = Langue.anglais,
    ): String {
        // La demande d'abord.
        demande(texteFr, anglais)?.let { return it }
        // The text is translated before its links are shortened, so an address is never
        // translated.
        return reconnaitre(texteFr)?.let { phrase(it, fromMe, anglais) }
            ?: raccourcirLiens(if (anglais) traduirePontEn(texteFr, service) else texteFr)
    }

    // --- Les pièces jointes : un jeton pour toutes. ---

    /**
     * La sorte d'une pièce, d'après son type MIME et son nom.
     */
    private fun genre(mime: String, nom: String, snapchat: Boolean): String {
        val m = mime.trim().lowercase()
        // Un autocollant, d'abord.
        if (nom == "autocollant") return "autocollant"
        // This must come before the "image/" test, which would also match "image/gif".
        if (m == "image/gif") return "gif"
        if (m.startsWith("image/")) return "image"
        if (m.startsWith("video/")) return "video"
        if (m.startsWith("audio/")) return "audio"
        // Only the last extension counts: "a.tar.gz" gives "gz". A name without a dot gives no
        // extension.
        val ext = if ('.' in nom) nom.substringAfterLast('.').lowercase() else ""
        // À défaut du type, l'extension du nom.
        return when (ext) {
            "jpg", "jpeg", "png", "webp", "heic", "heif", "bmp" -> "image"
            "mp4", "m4v", "mov", "webm", "mkv", "3gp" -> "video"
            "mp3", "m4a", "aac", "oga", "ogg", "opus", "wav", "amr" -> "audio"
            "gif" -> "gif"
            else ->
                // Sous Snapchat, un type vide ou générique passe pour une image.
                if (snapchat && (m.isEmpty() || m == "application/octet-stream")) "image" else "autre"
        }
    }

    /**
     * Le jeton d'un message sans texte, d'après ses pièces jointes ou, à défaut, son média.
     */
    fun canonique(texteFr: String, pieces: List<Pair<String, String>>, media: String, snapchat: Boolean): String {
        // Non-blank text always wins, and the pieces are ignored.
        if (texteFr.isNotBlank()) return texteFr
        val nombre = pieces.size
        if (nombre == 0) {
            if (media.isBlank()) return ""
            // An unrecognised media string is never shown as is. It becomes a generic file.
            if (reconnaitre(media) != null) return media
            return "\uD83D\uDCCE Fichier"
        }
        val genres = pieces.map { genre(it.first, it.second, snapchat) }
        // The strings built here are the same ones EXACTS and COMPTES recognise, so they are
        // translated again at display time.
        if (nombre == 1 && genres[0] == "autocollant") return "Autocollant"
        if (nombre == 1 && genres[0] == "gif") return "GIF"
        return when {
            // GIFs mixed with images count as photos. Only a lone GIF gets its own token.
            genres.all { it == "image" || it == "gif" } ->
                if (nombre == 1) "\uD83D\uDCF7 Photo" else "\uD83D\uDCF7 $nombre photos"
            genres.all { it == "video" } ->
                if (nombre == 1) "\uD83C\uDFAC Vidéo" else "\uD83C\uDFAC $nombre vidéos"
            // Any number of audio pieces gives one voice message, and the count is dropped.
            genres.all { it == "audio" } -> "\uD83C\uDFA4 Message vocal"
            // A single other piece becomes "📎 name", which reconnaitre later reads as a named
            // attachment.
            nombre == 1 -> pieces[0].second.trim().let { if (it.isEmpty()) "\uD83D\uDCCE Fichier" else "\uD83D\uDCCE $it" }
            else -> "\uD83D\uDCCE $nombre fichiers"
        }
    }

    /**
     * L'aperçu d'une conversation. Un aperçu vide se dit d'une photo sous Snapchat, d'un fichier ailleurs.
     */
    fun conversation(
        preview: String, fromMe: Boolean, snapchat: Boolean,
        anglais: Boolean = Langue.anglais,
    ): String {
        // A blank preview never reaches texte, so no request or token lookup happens for it.
        if (preview.isBlank()) return phrase(
            if (snapchat) Sorte("\uD83D\uDCF7", "une photo") else Sorte("\uD83D\uDCCE", "un fichier"),
            fromMe, anglais,
        )
        return texte(preview, fromMe, false, anglais)
    }

}
