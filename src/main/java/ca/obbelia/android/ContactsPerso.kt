package ca.obbelia.android

import java.io.File
import org.json.JSONObject

object ContactsPerso {
    /**
     * Résout une valeur stockée en chemin de photo local quand elle n'est
     * pas déjà un fichier ; null si rien ne la résout.
     */
    @Volatile
    var resoudre: ((String) -> String?)? = null

    /**
     * Filtre les entrées, triées par clé : clé vide ou trop longue écartée,
     * nom trop long ou à caractère de contrôle vidé, photo trop longue ou
     * contenant un NUL vidée, entrée sans nom ni photo écartée ; au plus
     * 5000 entrées.
     */
    fun nettoyer(m: Map<String, ContactPerso>): Map<String, ContactPerso> {
        val result = LinkedHashMap<String, ContactPerso>()
        // Sorting first makes the 5000 cap keep the lowest keys rather than an arbitrary subset,
        // and gives the result a stable key order.
        for ((clef, p) in m.toSortedMap()) {
            // Limits count encoded bytes, not characters, so multi-byte text reaches 512 sooner.
            if (clef.isEmpty() || clef.toByteArray().size > 512) continue
            val nom = p.nom.trim().let {
                // The name is trimmed before the checks. NUL, LF and CR are the only characters
                // that blank it.
                if (it.toByteArray().size > 256 || it.any { c -> c == '\u0000' || c == '\n' || c == '\r' }) "" else it
            }
            val photo = p.photo.takeIf {
                it.toByteArray().size <= 1024 && !it.contains('\u0000')
            } ?: ""
            // A bad name or photo is blanked, not fatal; only an entry left with neither is
            // dropped.
            if (nom.isEmpty() && photo.isEmpty()) continue
            result[clef] = ContactPerso(nom, photo)
            if (result.size >= 5000) break
        }
        return result
    }

    fun lire(o: JSONObject?): Map<String, ContactPerso> {
        o ?: return emptyMap()
        val m = HashMap<String, ContactPerso>()
        for (clef in o.keys()) {
            // Values that are not objects are skipped. A non-string nom or photo becomes empty and
            // may then drop the entry.
            val e = o.opt(clef) as? JSONObject ?: continue
            val nom = e.opt("nom") as? String ?: ""
            val photo = e.opt("photo") as? String ?: ""
            m[clef] = ContactPerso(nom, photo)
        }
        return nettoyer(m)
    }

    fun json(m: Map<String, ContactPerso>): JSONObject {
        val o = JSONObject()
        for ((clef, p) in m) {
            val e = JSONObject()
            // Empty fields are omitted; lire reads a missing field back as "", so the map survives
            // the round trip.
            if (p.nom.isNotEmpty()) e.put("nom", p.nom)
            if (p.photo.isNotEmpty()) e.put("photo", p.photo)
            o.put(clef, e)
        }
        return o
    }

    /** Entrée personnalisée d'un contact : par sa clé, sinon par un de ses numéros. */
    fun de(perso: Map<String, ContactPerso>, personnes: List<Personne>, id: String): Pair<String, ContactPerso>? {
        perso[id]?.let { return id to it }
        val fiche = personnes.firstOrNull { id in it.convs } ?: return null
        // The principal is tried before the conv ids, which keep their stored order.
        for (candidat in listOf(fiche.principal).filter { it.isNotEmpty() } + fiche.convs) {
            perso[candidat]?.let { return candidat to it }
        }
        return null
    }

    /**
     * Clé de l'entrée perso d'un groupe : une entrée existante d'abord,
     * sinon le principal de la fiche, sinon le premier id.
     */
    fun cle(perso: Map<String, ContactPerso>, personnes: List<Personne>, groupe: List<String>): String {
        val tete = groupe.firstOrNull() ?: return ""
        // A member with an existing entry wins over the head's principal, so its entry is reused.
        val alias = groupe.firstNotNullOfOrNull { de(perso, personnes, it) }
        alias?.let { return it.first }
        val fiche = personnes.firstOrNull { tete in it.convs }
        return fiche?.principal?.takeIf { it.isNotEmpty() } ?: tete
    }

    /** Relie des numéros éparpillés en une seule fiche (ensemble copie). */
    fun relierFiche(
        personnes: List<Personne>, groupe: List<String>, idNeuf: String,
    ): List<Personne> {
        val tete = groupe.firstOrNull() ?: return personnes
        if (groupe.size < 2) return personnes
        // Computed on the original list; ids already in any fiche are never moved.
        val libres = groupe.filter { n -> personnes.none { n in it.convs } }
        val l = personnes.toMutableList()
        val i = l.indexOfFirst { tete in it.convs }
            .takeIf { it >= 0 }
            ?: l.indexOfFirst { f -> f.convs.any { it in groupe } }
        if (i >= 0) {
            l[i] = l[i].copy(convs = l[i].convs + libres)
        } else {
            // Reached only when no fiche holds any group id.
            l += Personne(idNeuf, libres)
        }
        return Personnes.nettoyer(l)
    }

    /** Pose le nom demandé ; garde la photo d'avant si aucune n'est donnée. */
    fun poser(
        perso: Map<String, ContactPerso>, cle: String, nom: String, photo: String?,
    ): Map<String, ContactPerso> {
        val avant = perso[cle] ?: ContactPerso()
        val n = perso.toMutableMap()
        // A null photo keeps the old one, while "" clears it. If the name also trims to empty,
        // nettoyer drops the entry.
        n[cle] = ContactPerso(nom.trim(), photo ?: avant.photo)
        return nettoyer(n)
    }

    /** Retire toutes les entrées perso liées à un des id (la fiche repart à neuf). */
    fun retablir(
        perso: Map<String, ContactPerso>, personnes: List<Personne>, groupe: List<String>,
    ): Map<String, ContactPerso> {
        val n = perso.toMutableMap()
        // Each removal can expose another match, such as the key, then the principal, then a
        // number. The loop ends because every pass removes a key.
        while (true) {
            val id = groupe.firstNotNullOfOrNull { de(n, personnes, it) }?.first ?: break
            n.remove(id)
        }
        return n
    }

    /**
     * Carré centré d'une image : décalage horizontal, décalage vertical
     * et côté du carré.
     */
    fun carreCentre(l: Int, h: Int): Triple<Int, Int, Int> {
        val c = minOf(l, h)
        // For 800×600, c = 600 and the offsets are (100, 0).
        return Triple((l - c) / 2, (h - c) / 2, c)
    }

    /**
     * Facteur d'échantillonnage en puissance de deux : le plus grand qui
     * garde le côté échantillonné au moins à la cible.
     */
    fun echantillon(cote: Int, cible: Int = 512): Int {
        var s = 1
        // For cote 3000 and cible 512, s becomes 2 then 4; 3000/8 = 375 stops it, giving 4.
        while (cote / (s shl 1) >= cible) s = s shl 1
        return s
    }

    /**
     * Chemin exploitable d'une photo stockée, ou null : le fichier lui-même
     * s'il existe, sinon ce qu'en fait [resoudre].
     */
    fun photoLocale(chemin: String): String? {
        if (chemin.isEmpty()) return null
        if (File(chemin).isFile) return chemin
        // Returns null when resoudre is unset.
        return resoudre?.invoke(chemin)
    }
}
