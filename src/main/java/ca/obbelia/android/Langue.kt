/*
 * Turns French display text into English when Langue.anglais is set, and returns it unchanged
 * otherwise. Interface phrases go through t, which looks up the exact phrase in the private
 * ANGLAIS map and falls back to the French when the key is missing. Text served by the bridge goes
 * through traduirePont, which hands it to traduirePontEn. That function splits the text into lines
 * and sends each line through ligneEn, which tries in turn whole-line matches, known prefixes,
 * reply lines, templates filled in by forme, and known endings. texteSysteme maps a bridge code to
 * its French system text, and each of those texts also appears in PONT_EXACTS, so it translates as
 * a whole line. For the lists that ligneEn walks, order matters, because the first matching entry
 * wins.
 */
package ca.obbelia.android

/**
 * Traduction d'affichage : un texte français -> son texte anglais. Le français fait foi
 * dans le code ; une clé absente s'affiche en français.
 */
private val ANGLAIS: Map<String, String> = mapOf(
    "Dans Obbelia Parent, sur l'ordinateur : choisis le compte, puis « Jumeler un appareil ». Entre ici l'adresse et le code affichés." to
        "In Obbelia Parent, on the computer: choose the account, then “Pair a device”. Enter the address and the code shown here.",
    "Demande à ton parent de reconnecter le compte dans Obbelia Parent." to
        "Ask your parent to reconnect the account in Obbelia Parent.",
    "Le compte se connecte dans Obbelia Parent, sur l'ordinateur ; ce téléphone passe par lui." to
        "The account logs in from Obbelia Parent, on the computer; this phone goes through it.",
    "Carte" to "Map", "Appareil" to "Camera", "Non lu" to "Unread",
    "Nouveau chat" to "New Chat", "Remis" to "Delivered",
    "Reçu" to "Received", "Appuyer pour chatter" to "Tap to chat",
    "Ouvert" to "Opened",
    "Trouver des amis·es" to "Find Friends", "Ajouter" to "Add",
    "Demande d'ami" to "Friend request",
    "Demandes d'ami" to "Friend requests", "Aucune demande d'ami" to "No friend requests",
    "Pas disponible dans Obbelia" to "Not available in Obbelia",
    "Retour au Chat" to "Back to Chat",
    "maintenant" to "now", "j" to "d", "sem" to "w", "an" to "y",
    "Émoji" to "Emoji",
    "Obbelia Parent affiche-t-il ce code de vérification ?" to "Does Obbelia Parent show this verification code?",
    "Oui, c'est le même" to "Yes, it's the same",
    "Demande à ton parent l'adresse et le code affichés dans Obbelia Parent." to "Ask your parent for the address and the code shown in Obbelia Parent.",
    "Adresse" to "Address",
    "Même personne sur" to "Same person on", "Lier une autre conversation…" to "Link another conversation…",
    "Délier" to "Unlink", "Est-ce la même personne ?" to "Is this the same person?",
    "Pas la même personne" to "Not the same person", "Oui" to "Yes",
    "Utiliser ce nom et cette photo" to "Use this name & picture",
    "Lié à la main" to "Linked by hand",
    "Même numéro" to "Same number",
    "Nom très proche" to "Very similar name",
    "Nom d'un contact du téléphone qui a ce numéro" to "Name of a phone contact with this number",
    "Aucune autre conversation trouvée pour cette personne." to "No other conversation found for this person.",
    "Ici" to "Here", "Changer le nom et la photo" to "Change name & picture",
    "Changer la photo" to "Change picture", "Nom" to "Name", "Rétablir" to "Restore",
    "Image illisible" to "Unreadable image",
    "La photo n'a pas pu être envoyée au serveur Obbelia" to "The picture couldn't be sent to the Obbelia server",
    "Accès aux contacts" to "Contacts access", "Tout" to "All",
    "Changer d'avatar" to "Change avatar",
    "Connexion MCP (Claude)" to "MCP connection (Claude)",
    "Branchez Claude (claude.ai ou Claude Code) sur les messageries de ce serveur : il pourra lister vos conversations, les lire et y chercher. Lire ne marque rien comme lu." to
        "Connect Claude (claude.ai or Claude Code) to this server's messaging: it can list your conversations, read them and search them. Reading marks nothing as read.",
    "Fermée par défaut. Un jeton secret protège l'accès ; Fermer le révoque." to
        "Closed by default. A secret token protects access; Close revokes it.",
    "Ouvrir ma connexion MCP" to "Open my MCP connection",
    "Adresse du point MCP :" to "MCP endpoint address:",
    "Jeton (secret, comme un mot de passe) :" to "Token (secret, like a password):",
    "Le serveur n'a pas pu ouvrir le port MCP :" to "The server could not open the MCP port:",
    "Régénérer le jeton" to "Regenerate token", "Copié" to "Copied",
    "Sur une machine qui joint le serveur, dans un terminal :" to "On a machine that can reach the server, in a terminal:",
    "claude.ai joint le serveur depuis Internet : il lui faut une adresse HTTPS publique qui mène au port MCP. Au choix (à installer vous-même) : Tailscale Funnel (tailscale funnel PORT), Cloudflare Tunnel (cloudflared), ou un mandataire inverse (Caddy, nginx) avec un certificat." to
        "claude.ai reaches the server from the Internet: it needs a public HTTPS address leading to the MCP port. Your choice (to install yourself): Tailscale Funnel (tailscale funnel PORT), Cloudflare Tunnel (cloudflared), or a reverse proxy (Caddy, nginx) with a certificate.",
    "claude.ai n'envoie pas d'en-tête choisi : donnez-lui l'URL secrète ci-dessous (Réglages > Connecteurs > Ajouter un connecteur personnalisé), en remplaçant le nom public. Elle contient le jeton : gardez-la pour vous." to
        "claude.ai doesn't send custom headers: give it the secret URL below (Settings > Connectors > Add custom connector), replacing the public name. It contains the token: keep it to yourself.",
    "VOTRE-NOM-PUBLIC" to "YOUR-PUBLIC-NAME",
    "Pas de connexion au serveur Obbelia." to "No connection to the Obbelia server.",
    "Le serveur Obbelia ne répond pas. S'il est d'une version sans connexion MCP, mettez-le à jour." to
        "The Obbelia server isn't answering. If its version has no MCP connection, update it.",
    "Verre" to "Glass", "EGA" to "EGA",
    "Aplats gris et fil noir, bulles plates." to "Flat grays, black thread, flat bubbles.",
    "Verre clair sur halos pastel." to "Light glass over pastel halos.",
    "Seize couleurs et police IBM, comme un PC de 1984." to "Sixteen colors and the IBM font, like a 1984 PC.",
    "Bleu ciel brillant, photos au cadre vert, comme une messagerie des années 2000." to
        "Glossy sky blue, photos in a green frame, like a 2000s messenger.",
    "Gris de Windows 2000, barre de titre verte, coins carrés." to "Windows 2000 gray, green title bar, square corners.",
    "%s dit (%s) :" to "%s says (%s):", "Moi (%s) :" to "Me (%s):",
    "Teinte du verre" to "Glass tint", "Choisissez le thème Verre pour changer de teinte." to "Pick the Glass theme to change the tint.",
    "Lavande" to "Lavender", "Rose" to "Pink",
    "Pêche" to "Peach", "Citron" to "Lemon",
    "Menthe" to "Mint", "Ciel" to "Sky",
    "Lilas" to "Lilac", "Corail" to "Coral",
    " : " to ": ",
    "🎤 Message vocal" to "🎤 Voice message", "📎 Pièce jointe" to "📎 Attachment",
    "📷 Photo" to "📷 Photo",
    "Adresse du serveur" to "Server address", "adresse invalide" to "invalid address",
    "adresse vide" to "empty address",
    "affiche-t-il ce code de vérification ?" to "show this verification code?",
    "Aucun compte connecté." to "No account connected.",
    "Aucun service n'est connecté sur ton serveur Obbelia. Connecte-les sur le serveur." to "No service is connected on your Obbelia server. Connect them on the server.",
    "Aujourd'hui" to "Today", "Automatique" to "Automatic",
    "Bienvenue dans Obbelia" to "Welcome to Obbelia", "Blanche" to "White",
    "Celle du téléphone" to "The phone's language", "ce n'est pas un serveur Obbelia" to "this is not a Obbelia server",
    "Cet appareil" to "This device",
    "Chargement des conversations…" to "Loading conversations…", "Chiffré" to "Encrypted",
    "Code à 6 chiffres" to "6-digit code",
    "Comptes" to "Accounts",
    "Connecté à tes messageries" to "Connected to your messaging services", "Connecté à ton serveur Obbelia" to "Connected to your Obbelia server",
    "connexion fermée" to "connection closed",
    "connexion perdue" to "connection lost", "Continuer" to "Continue",
    "Distribué" to "Delivered", "Échec" to "Failed",
    "Entre l'adresse du serveur et le code à 6 chiffres qu'il affiche." to "Enter the server's address and the 6-digit code it shows.",
    "Envoi…" to "Sending…", "Envoi impossible pour l'instant" to "Can't send right now",
    "Envoyé" to "Sent", "Envoyer" to "Send", "Fermer" to "Close",
    "Hier" to "Yesterday",
    "Icône de l'app" to "App icon", "Image indisponible" to "Image unavailable",
    "Indisponible · réessayer" to "Unavailable · retry", "Fichier introuvable" to "File not found", "Impossible d'ouvrir ce fichier" to "Can't open this file",
    "Aucune app pour ouvrir ce fichier" to "No app can open this file", "introuvable" to "not found",
    "Obbelia en marche" to "Obbelia running",
    "Jumelage annulé : les codes ne correspondaient pas." to "Pairing cancelled: the codes did not match.",
    "Langue" to "Language", "le certificat du serveur a changé : connexion refusée. S'il a été réinstallé, jumelle de nouveau." to "the server's certificate has changed: connection refused. If it was reinstalled, pair again.",
    "le code de jumelage a 6 chiffres" to "the pairing code has 6 digits", "Le lanceur peut prendre quelques secondes à montrer la nouvelle icône." to "The launcher may take a few seconds to show the new icon.",
    "Le pont ne démarre pas" to "The bridge does not start", "Le serveur" to "Does the server",
    "le serveur n'a pas confirmé le dépôt" to "the server did not confirm the upload",
    "le serveur n'a pas prouvé qu'il connaissait le code" to "the server did not prove it knew the code",
    "le serveur n'offre pas" to "the server does not offer", "Les services se connectent et se déconnectent sur le serveur." to "Services are connected and disconnected on the server.",
    "Lu" to "Read", "Message" to "Message",
    "Messages plus anciens" to "Older messages", "Ne plus l'utiliser" to "Stop using it", "Non" to "No",
    "Nouveaux messages" to "New messages", "Oui, jumeler" to "Yes, pair",
    "pas de certificat" to "no certificate", "port invalide" to "invalid port", "Quitter" to "Quit", "Réglages" to "Settings",
    "réponse inattendue du serveur" to "unexpected answer from the server", "Retour" to "Back",
    "serveur injoignable" to "server unreachable",
    "Serveur Obbelia" to "Obbelia server",
    "Sombre" to "Dark",
    "Un instant…" to "One moment…",
    "Utiliser mon serveur Obbelia" to "Use my Obbelia server", "Votre serveur" to "Your server",
    "Tous vos services sont en ligne." to "All your services are online.",
    "Votre %s ne semble pas connecté." to "Your %s doesn't seem connected.",
    "%s se reconnecte…" to "%s is reconnecting…",
    "%s : pont arrêté." to "%s: bridge stopped.",
    "Serveur Obbelia injoignable" to "Obbelia server unreachable",
    "Vérification de vos services…" to "Checking your services…",
    "Détails" to "Details",
    "Vous : " to "You: ",
    "Démarrage" to "Starting", "Non connecté" to "Not connected", "Association" to "Pairing", "Connexion…" to "Connecting…",
    "Connecté" to "Connected", "Téléphone hors ligne" to "Phone offline", "Reconnexion…" to "Reconnecting…",
    "Pont arrêté" to "Bridge stopped",
    "appareil inconnu ou révoqué : jumelez-le de nouveau" to "unknown or revoked device: pair it again",
    "code de jumelage invalide ou expiré" to "invalid or expired pairing code",
    "trop d'essais, réessayez dans quelques minutes" to "too many attempts, try again in a few minutes",
    "trop d'essais" to "too many attempts",
    "impossible d'enregistrer l'appareil" to "could not register the device",
    "Affichage en deux volets sur grand écran" to "Two-pane layout on large screens",
    "Afficher l'heure de chaque message" to "Show the time of every message",
    "Pastille sur l'onglet Archives" to "Badge on the Archives tab",
    "Le nombre de conversations archivées non lues sur l'onglet Archives." to "The number of unread archived conversations on the Archives tab.",
    "Ajouter au Head" to "Add to Head", "Ajouter aux favoris" to "Add to favorites",
    "Annuler" to "Cancel",
    "Redemander la confirmation" to "Ask again", "Apparence" to "Appearance",
    "Archiver" to "Archive", "Archivée par le service : désarchive-la dans son app." to
        "Archived by the service: unarchive it in its app.",
    "Archives" to "Archive", "Aucun favori : ajoutez-en par un appui long sur une conversation." to
        "No favorites yet: long-press a conversation to add some.",
    "Aucun média dans les messages chargés." to "No media in the loaded messages.",
    "Aucun résultat" to "No results",
    "Cherche parmi tes amis Snapchat" to "Search among your Snapchat friends",
    "Trouver de nouveaux amis" to "Find new friends",
    "Chercher « %s » sur Snapchat" to "Search “%s” on Snapchat",
    "Écris un nom ou un pseudo (3 lettres ou plus)" to "Type a name or a username (3 letters or more)",
    "Personne trouvé sur Snapchat." to "No one found on Snapchat.",
    "Déjà ami" to "Already a friend",
    "Créer un avatar…" to "Make an avatar…", "Créer un avatar" to "Make an avatar", "Dessine le tien : cheveux, yeux, vêtements…" to "Draw yours: hair, eyes, clothes…", "Choisir une image" to "Choose an image",
    "Snapchat n'a pas répondu. Réessaie dans un instant." to "Snapchat did not answer. Try again in a moment.",
    "Demande envoyée" to "Request sent",
    "Aucun ami trouvé. La recherche se fait parmi tes amis Snapchat." to "No friend found. The search covers your Snapchat friends.",
    "Personnes" to "People", "Choisir une image…" to "Choose an image…",
    "Une image de votre téléphone" to "An image from your phone",
    "Initiale" to "Initial", "Sans photo" to "No photo", "Moi" to "Me",
    "Grosseur du texte des messages" to "Message text size",
    "Liste des conversations plus grosse" to "Larger conversation list",
    "Noms, aperçus et Head plus gros" to "Bigger names, previews and Heads",
    "Texte des messages : %d %%" to "Message text: %d %%",
    "On se voit au chalet vendredi ?" to "See you at the cabin Friday?", "Oui ! J'apporte les guimauves." to "Yes! I'm bringing marshmallows.", "Message à %s sur %s" to "Message %s on %s", "ce contact" to "this contact",
    "Ne plus utiliser ce serveur ?" to "Stop using this server?",
    "Cet appareil se débranchera du serveur Obbelia. Tes services restent connectés sur le serveur ; pour revenir, il faudra jumeler de nouveau avec un nouveau code." to "This device will disconnect from the Obbelia server. Your services stay connected on the server; to come back, you will need to pair again with a new code.",
    "Aucune conversation" to "No conversations", "Aucune conversation archivée" to "No archived conversations",
    "Boîte de réception" to "Inbox",
    "Chaque bulle montre son heure, et sa date si ce n'est pas aujourd'hui." to "Each bubble shows its time, and its date if it isn't today.",
    "Chargement des archives…" to "Loading archive…",
    "Choisissez une conversation" to "Pick a conversation", "Descendre" to "Move down", "Désactivé" to "Off",
    "Désarchiver" to "Unarchive", "Désépingler" to "Unpin",
    "Effacer" to "Clear", "Favoris" to "Favorites",
    "Inbox" to "Inbox",
    "La liste et la conversation côte à côte quand l'écran est large (téléphone déplié, tablette)." to "The list and the conversation side by side on a wide screen (unfolded phone, tablet).",
    "La liste, puis la conversation en plein écran, comme sur un téléphone plié." to "The list, then the conversation full screen, as on a folded phone.",
    "Monter" to "Move up", "Médias" to "Media",
    "Nouveau message" to "New message", "Tout" to "All",
    "Créer un groupe" to "Create a group", "Créer" to "Create",
    "Un groupe reste sur un seul service" to "A group stays on a single service",
    "Pas encore offert pour ce service" to "Not offered yet for this service",
    "Nom du groupe (facultatif)" to "Group name (optional)", "Choisis les personnes du groupe" to "Pick the people for the group",
    "Expérimental" to "Experimental",
    "Snapchat a bloqué l'accès : Obbelia s'est arrêté." to "Snapchat blocked access: Obbelia stopped.", "Snapchat demande de vous reconnecter." to "Snapchat asks you to log in again.",
    "Snapchat est indisponible." to "Snapchat is unavailable.",
    "Node.js manquant" to "Node.js missing", "module Snapchat introuvable" to "Snapchat helper missing",
    "téléchargement de Snapchat Web impossible" to "Snapchat Web download failed",
    "Snapchat Web a changé (mise à jour de Obbelia requise)" to "Snapchat Web changed (Obbelia update needed)",
    "Snapchat Web incomplet" to "Snapchat Web incomplete",
    "déjà ouvert ailleurs" to "already open elsewhere", "Snapchat : photos JPEG ou PNG seulement." to "Snapchat: JPEG or PNG photos only.",
    "(modifié)" to "(edited)",
    "Autres serveurs" to "Other servers", "Ajouter un serveur" to "Add a server",
    "Injoignable" to "Unreachable", "Ce serveur n'offre aucun service." to "This server offers no service.",
    "Utiliser ce serveur pour :" to "Use this server for:",
    "Retirer ce serveur" to "Remove this server",
    "Retirer ce serveur ?" to "Remove this server?",
    "Cet appareil oubliera ce serveur et ses accès. Ses services reviendront au serveur principal ; pour le réutiliser, il faudra jumeler de nouveau." to "This device will forget this server and its credentials. Its services will go back to the main server; to use it again, you'll have to pair again.",
    "Ce serveur est déjà jumelé." to "This server is already paired.",
    "Demande de message" to "Message request", "Accepter" to "Accept",
    "Ignorer" to "Ignore", "Enregistrer" to "Save", "Connecte-le depuis Obbelia sur ton ordinateur" to "Connect it from Obbelia on your computer", "Supprimer : pas encore pour ce service." to "Delete: not yet for this service.",
    "Plus" to "More", "Rechercher" to "Search", "Rechercher dans la conversation" to "Search in conversation", "Recherche…" to "Searching…",
    "Retirer des favoris" to "Remove from favorites", "Retirer du Head" to "Remove from Head", "Réorganiser" to "Reorder", "Résultat précédent" to "Previous result",
    "Résultat suivant" to "Next result",
    "Sans nom" to "Unnamed", "Services" to "Services", "Tout marquer comme lu" to "Mark all as read",
    "Marquer comme lu" to "Mark as read", "Dernier message" to "Latest message",
    "Récentes" to "Recent",
    "Nouveau" to "New",
    "Supprimer" to "Delete", "Supprimer la conversation ?" to "Delete conversation?",
    "Terminé" to "Done",
    "À :" to "To:",
    "Épingler en haut" to "Pin to top", "Épinglée" to "Pinned",
    "Appareil photo" to "Camera", "Copier le texte" to "Copy text", "Copier le code" to "Copy code", "Copier le lien" to "Copy link",
    "Aperçus des liens" to "Link previews",
    "Obbelia va chercher l'image et le titre des liens (par le serveur Obbelia s'il y en a un). Les aperçus envoyés par le service restent affichés." to "Obbelia fetches the image and title of links (through the Obbelia server if there is one). Previews sent by the service are always shown.",
    "Fichier" to "File", "Joindre" to "Attach", "Mo au plus" to "MB max",
    "Photos et vidéos" to "Photos and videos",
    "Plus de réactions" to "More reactions", "Quelqu'un" to "Someone", "Retirer" to "Remove", "Réactions" to "Reactions",
    "Vidéo" to "Video", "Vous" to "You", "est trop gros pour" to "is too large for",
    "lecture impossible" to "cannot be read",
    "Échec de l'envoi · Réessayer" to "Failed to send · Retry",
    "Gestes" to "Gestures", "Conversations" to "Conversations", "Notifications" to "Notifications", "1 connecté" to "1 connected", "connectés" to "connected",
    "Notifications d'Android" to "Android notifications",
    "Sons, vibrations, bulles et notifications sur l'écran verrouillé se règlent dans Android." to "Sounds, vibration, bubbles and lock screen notifications are set in Android.",
    "Garder les conversations archivées hors de la boîte de réception" to
        "Keep archived conversations out of the inbox",
    "Écrit…" to "Typing…", "écrit" to "typing",
    "Sons" to "Sounds", "Bulle" to "Bubble", "Bois" to "Wood", "Aucun son" to "No sounds", "Muet" to "Muted",
    "Volume sur cet appareil. Chaque cran relâché fait entendre le son reçu." to
        "Volume on this device. Each notch you release plays the received sound.",
    "Dans la conversation ouverte : à l'envoi, à la réception et quand on vous écrit." to
        "In the open conversation: when you send, when you receive and when someone is typing.",
    "Un nouveau message ne les ramène plus dans la boîte de réception." to
        "A new message no longer brings them back to the inbox.",
    "Cacher les conversations plus anciennes de la boîte de réception" to
        "Hide older conversations from the inbox",
    "Selon leur dernier message. Les épinglées et les non lues restent ; Favoris, Archives et la recherche les montrent toujours." to
        "Based on their last message. Pinned and unread ones stay; Favorites, Archives and search always show them.",
    "Tout afficher" to "Show all", "jours" to "days", "Afficher" to "Show", "6 mois" to "6 months", "1 an" to "1 year",
    "1 conversation plus ancienne cachée" to "1 older conversation hidden",
    "conversations plus anciennes cachées" to "older conversations hidden",
    "Glisser vers la droite" to "Swipe right", "Glisser vers la gauche" to "Swipe left", "Répondre" to "Reply", "Rien" to "Nothing",
    "Conversation archivée" to "Conversation archived", "Conversation désarchivée" to "Conversation unarchived",
    "Accès aux contacts" to "Contacts access",
    "Obbelia peut montrer les photos de tes contacts et les proposer dans « Nouveau message ». Tes contacts restent sur ce téléphone : ils ne sont jamais envoyés au serveur ni aux services." to "Obbelia can show your contacts' photos and suggest them in “New message”. Your contacts stay on this phone: they are never sent to the server or to the services.",
    "Plus tard" to "Not now",
    "Paramètres" to "Settings",
    "Accès aux contacts refusé" to "Contacts access denied", "Utiliser les photos de mes contacts" to "Use my contacts' photos",
    "Grille du Head" to "Head grid", "Le nombre d'avatars par rangée ; il y a autant de rangées qu'il faut pour tout le Head." to "Avatars per row; there are as many rows as the whole Head needs.", "%d de large" to "%d wide",
    "Réessayer" to "Try again", "Copier" to "Copy",
    "déconnecté" to "disconnected", "se connecte…" to "is connecting…", "n'est pas connecté" to "is not connected",
    "Les messages de cette conversation s'afficheront dès que le service sera connecté." to "This conversation's messages will appear as soon as the service is connected.", "Réglages → Comptes" to "Settings → Accounts",
    "Liste privée" to "Private list", "Privées" to "Private", "Rendre privée" to "Make private", "Retirer des privées" to "Remove from private", "Verrouiller" to "Lock",
    "Conversations privées" to "Private conversations", "Entre ton code" to "Enter your code",
    "Code incorrect" to "Wrong code",
    "Trop d'essais : attends" to "Too many tries: wait",
    "La Liste privée n'est pas activée." to "The private list is not turned on.",
    "Changer le code" to "Change the code", "Choisis un code à 6 chiffres" to "Choose a 6-digit code",
    "Entre le code une 2e fois" to "Enter the code again",
    "Les deux codes diffèrent : recommence." to "The codes don't match: try again.", "Entre le code actuel" to "Enter the current code",
    "Désactiver la liste" to "Turn off the list",
    "Il reste des conversations privées :" to "Private conversations left:",
    "Qu'en fait-on ?" to "What should happen to them?",
    "Les remettre dans l'app (conseillé)" to "Put them back in the app (recommended)",
    "Les garder cachées" to "Keep them hidden",
    "Cachées, elles ne se verront plus avant de réactiver la Liste privée." to "Hidden, they won't show again until the private list is turned back on.",
    "Confirmer : elles redeviennent normales" to "Confirm: they become normal again",
    "conversation(s) privée(s)" to "private conversation(s)",
    "Aucune conversation privée : ajoutez-en par le menu d'une conversation." to "No private conversations: add some from a conversation's menu.",
    "Des conversations cachées partout dans Obbelia, qu'on rouvre par l'icône « Obbelia privé » et un code à 6 chiffres. Le code reste sur cet appareil." to "Conversations hidden everywhere in Obbelia, reopened through the “Obbelia privé” icon and a 6-digit code. The code stays on this device.",
    "conversation(s) rendue(s) privée(s) sur un autre appareil reste(nt) cachée(s) ici. Active la Liste privée pour les voir." to "conversation(s) made private on another device stay hidden here. Turn on the private list to see them.",
    "« Rendre privée » apparaît dans le menu d'une conversation. Une conversation privée ne donne aucune notification. La vue se reverrouille en arrière-plan, ou après 1 minute sans toucher l'écran. La liste des privées est partagée par le serveur Obbelia ; le code, jamais." to "“Make private” appears in a conversation's menu. A private conversation never notifies. The view locks again in the background, or after 1 minute without touching the screen. The private list is shared by the Obbelia server; the code never is.",
    "Partager dans Obbelia" to "Share in Obbelia",
    "Ajouter un message (facultatif)" to "Add a message (optional)",
    "Rechercher une conversation" to "Search a conversation", "Conversations récentes" to "Recent conversations", "Résultats" to "Results", "Aucune conversation pour l'instant. Ouvre Obbelia pour connecter tes messageries." to "No conversations yet. Open Obbelia to connect your messaging apps.", "%s ne prend pas les fichiers" to "%s doesn't accept files", "Choisie" to "Selected", "Choisis une conversation" to "Choose a conversation",
    "Envoyer à %s" to "Send to %s",
    "Envoyer à %d conversations" to "Send to %d conversations",
    "Rien à partager : écris un message." to "Nothing to share: write a message.",
    "Envoi en cours…" to "Sending…",
    "Échec de l'envoi" to "Sending failed",
    "Préparation…" to "Preparing…",
    "Connexion à %s…" to "Connecting to %s…",
    "%s n'est pas connecté pour l'instant." to "%s isn't connected right now.",
    "Tu peux fermer : l'envoi continue en arrière-plan." to "You can close this: sending continues in the background.",
    "Mood" to "Mood", "Appliquer" to "Apply",
    "Par défaut" to "Default", "Tu viens au chalet vendredi ?" to "Coming to the cabin on Friday?", "Oui ! J'apporte les guimauves 🔥" to "Yes! I'll bring the marshmallows 🔥", "Parfait, on t'attend !" to "Perfect, see you there!",
    "Emoji rapide" to "Quick emoji", "Aucun" to "None", "Autre…" to "Other…",
    "Un bouton à droite de la zone d'écriture l'envoie d'un appui quand le champ est vide." to "A button right of the message box sends it in one tap when the box is empty.",
    "À propos" to "About", "Créé par" to "Created by",
    "Version installée" to "Installed version",
    "Chercher une mise à jour" to "Check for updates",
    "Obbelia est à jour." to "Obbelia is up to date.",
    "Obbelia %s est disponible" to "Obbelia %s is available",
    "Mettre à jour" to "Update",
    "réseau mobile" to "mobile data",
    "Téléchargement…" to "Downloading…",
    "Vérification de l'empreinte SHA-256 et de la signature…" to "Checking the SHA-256 fingerprint and the signature…",
    "Android demande de confirmer l'installation." to "Android is asking you to confirm the installation.",
    "Pour installer la mise à jour, Android doit permettre à Obbelia d'installer des apps. Active « Autoriser cette source » pour Obbelia, puis reviens ici." to "To install the update, Android must allow Obbelia to install apps. Turn on “Allow from this source” for Obbelia, then come back here.",
    "Ouvrir les réglages" to "Open settings",
    "Version de développement (debug, installée par adb) : elle ne se met pas à jour elle-même." to "Development version (debug, installed with adb): it doesn't update itself.",
    "La version release %s est publiée sur releases.example/obbelia. Pour l'utiliser : désinstalle cette version de développement, puis installe l'APK du site. Les mises à jour suivantes se feront dans l'app." to "Release version %s is published on releases.example/obbelia. To use it: uninstall this development version, then install the APK from the site. Later updates will happen in the app.",
    "Impossible de joindre releases.example. Réessaie plus tard." to
        "Can't reach releases.example. Try again later.",
    "Le téléchargement a échoué. Vérifie ta connexion et réessaie." to
        "The download failed. Check your connection and try again.",
    "Le fichier téléchargé ne correspond pas à son empreinte SHA-256. Rien n'a été installé." to
        "The downloaded file doesn't match its SHA-256 fingerprint. Nothing was installed.",
    "Le fichier téléchargé n'est pas un APK valide. Rien n'a été installé." to "The downloaded file isn't a valid APK. Nothing was installed.",
    "Le fichier téléchargé n'est pas Obbelia. Rien n'a été installé." to "The downloaded file isn't Obbelia. Nothing was installed.",
    "Le fichier téléchargé n'est pas plus récent que la version installée." to
        "The downloaded file isn't newer than the installed version.",
    "Cette mise à jour n'est pas signée par le même certificat que la Obbelia installée : Android la refuserait. Rien n'a été installé." to
        "This update isn't signed with the same certificate as the installed Obbelia: Android would refuse it. Nothing was installed.",
    "L'installation n'a pas pu commencer." to "The installation couldn't start.",
    "Android refuse cette mise à jour : elle n'est pas signée par le même certificat que la Obbelia installée." to
        "Android refuses this update: it isn't signed with the same certificate as the installed Obbelia.",
    "L'installation a échoué." to "The installation failed.",
    "Regrouper automatiquement" to "Group automatically",
    "Obbelia range les expéditeurs automatiques dans une seule rangée, sur cet appareil, sans rien envoyer ailleurs. Les contacts, les favoris, les épinglées, les groupes et les conversations où vous avez écrit ne sont jamais regroupés." to "Obbelia puts automated senders into a single row, on this device, without sending anything anywhere. Contacts, favorites, pinned conversations, groups and conversations you wrote in are never grouped.",
    "Codes de vérification" to "Verification codes", "livraisons, factures, alertes" to "deliveries, bills, alerts", "confirmations, rappels" to "confirmations, reminders", "virements, dépôts, achats, solde, paie" to "transfers, deposits, purchases, balance, pay",
    "Rendez-vous" to "Appointments",
    "Argent" to "Money", "Ce n'est pas un rendez-vous" to "Not an appointment", "Ce n'est pas de l'argent" to "Not about money", "Classer…" to "Classify…", "Reclasser…" to "Reclassify…", "Classer" to "Classify",
    "Reclasser" to "Reclassify",
    "Mettre en sourdine…" to "Mute…",
    "Marquer comme spam" to "Mark as spam",
    "Ce n'est pas du spam" to "Not spam",
    "Tout vider" to "Empty all",
    "Spam" to "Spam", "Elle quitte la boîte de réception, ne notifie plus et va dans Réglages > Spam." to "It leaves the inbox, stops notifying and moves to Settings > Spam.",
    "Aucune conversation marquée comme spam. « Marquer comme spam » est dans le menu d'une conversation, sous « Classer… »." to "No conversation marked as spam. “Mark as spam” is in a conversation's menu, under “Classify…”.",
    "Mettre en sourdine" to "Mute",
    "Réactiver les notifications" to "Unmute",
    "En sourdine" to "Muted",
    "Pendant 1 heure" to "For 1 hour",
    "Pendant 8 heures" to "For 8 hours",
    "Pendant 24 heures" to "For 24 hours",
    "Pendant 1 semaine" to "For 1 week",
    "Jusqu'à ce que je la réactive" to "Until I turn it back on",
    "Les messages arrivent comme d'habitude, sans notification." to "Messages still arrive as usual, without notifications.", "Ne pas regrouper" to "Don't group",
    "Codes" to "Codes",
    "Promotions" to "Promotions",
    "Avis" to "Notices", "nouveau" to "new", "Aucune conversation dans ce groupe" to "No conversations in this group",
    "Ce n'est pas un code" to "Not a code",
    "Ce n'est pas une promo" to "Not a promotion",
    "Ce n'est pas un avis" to "Not a notice"
)

/** Messages SYSTÈME du pont : (code, texte français). */
val PONT_SYSTEME: List<Pair<String, String>> = listOf(
    "deleted" to "🚫 Message retiré",
    "call" to "📞 Appel",
    "history_cleared" to "Historique effacé",
    "safety_number_changed" to "🔐 Le numéro de sécurité de cette personne a changé",
    "decrypt_failed" to "⚠ Un message n'a pas pu être déchiffré : vérifie dans Signal sur le téléphone",
    "undecryptable" to "🔒 Message chiffré illisible (clé manquante)",
    "omemo_unsupported" to "🔒 message chiffré (OMEMO non pris en charge)"
)

/** Les textes servis tels quels par le pont, ligne entière : (fr, en). */
val PONT_EXACTS: List<Pair<String, String>> = listOf(
    "🚫 Message retiré" to "🚫 Message removed",
    "Message retiré" to "Message removed",
    "🚫 Message supprimé" to "🚫 Message deleted",
    "Message supprimé" to "Message deleted",
    "📷 Photo" to "📷 Photo",
    "🎬 Vidéo" to "🎬 Video",
    "🎤 Message vocal" to "🎤 Voice message",
    "📎 Pièce jointe" to "📎 Attachment",
    "📎 Fichier" to "📎 File",
    "📷 Photo (expirée)" to "📷 Photo (expired)",
    "📎 Fichier (expiré)" to "📎 File (expired)",
    "Autocollant" to "Sticker",
    "(autocollant)" to "(sticker)",
    "pièce jointe" to "attachment",
    "message vocal" to "voice message",
    "autocollant" to "sticker",
    "📍 Position" to "📍 Location",
    "📍 Position en direct" to "📍 Live location",
    "📞 Appel" to "📞 Call",
    "Historique effacé" to "History cleared",
    "Le groupe est devenu un supergroupe" to "The group became a supergroup",
    "🔒 Conversation chiffrée" to "🔒 Encrypted conversation",
    "🔒 Message chiffré pas encore lisible (il arrivera peut-être plus tard)" to "🔒 Encrypted message not readable yet (it may arrive later)",
    "🔒 Message chiffré dans un format que Obbelia ne sait pas encore lire : ouvre X pour le voir." to "🔒 Encrypted message in a format Obbelia can't read yet: open X to see it.",
    "🔒 Message chiffré illisible (clé du fil manquante)." to "🔒 Unreadable encrypted message (missing thread key).",
    "📍 Partage de position en direct (visible dans Messenger)" to "📍 Live location sharing (visible in Messenger)",
    "👤 Fiche de contact (visible dans Messenger)" to "👤 Contact card (visible in Messenger)",
    "(contenu partagé : ouvre Messenger)" to "(shared content: open Messenger)",
    "⤴ a remonté un message" to "⤴ bumped a message",
    "(photo éphémère : ouvre Messenger)" to "(disappearing photo: open Messenger)",
    "📷 Photo éphémère : ouvre Instagram pour la voir" to "📷 Disappearing photo: open Instagram to see it",
    "🎬 Vidéo éphémère : ouvre Instagram pour la voir" to "🎬 Disappearing video: open Instagram to see it",
    "(pièce jointe non prise en charge)" to "(unsupported attachment)",
    "📞 Appel Signal : réponds sur le téléphone" to "📞 Signal call: answer on the phone",
    "📞 Appel de groupe Signal" to "📞 Signal group call",
    "🔐 Le numéro de sécurité de cette personne a changé" to "🔐 This person's safety number changed",
    "👁 Média à vue unique : ouvre Signal sur le téléphone pour le voir" to "👁 View-once media: open Signal on the phone to see it",
    "💸 Paiement Signal : ouvre Signal sur le téléphone" to "💸 Signal payment: open Signal on the phone",
    "🎁 Badge cadeau : ouvre Signal sur le téléphone" to "🎁 Gift badge: open Signal on the phone",
    "⏱ Messages éphémères désactivés" to "⏱ Disappearing messages off",
    "⚠ Un message n'a pas pu être déchiffré : vérifie dans Signal sur le téléphone" to "⚠ A message couldn't be decrypted: check Signal on the phone",
    "⏳ Message en attente (ouvre WhatsApp sur le téléphone s'il n'arrive pas)" to "⏳ Waiting for this message (open WhatsApp on the phone if it doesn't arrive)",
    "👁 Message à vue unique : ouvre WhatsApp sur le téléphone" to "👁 View-once message: open WhatsApp on the phone",
    "(vote dans Signal)" to "(vote in Signal)",
    "(vote sur le téléphone)" to "(vote on the phone)",
    "Demande de message" to "Message request",
    "🔒 Message chiffré illisible (clé manquante)" to "🔒 Encrypted message, unreadable (missing key)",
    "🔒 message chiffré (OMEMO non pris en charge)" to "🔒 encrypted message (OMEMO not supported)",
    "🔒 Message chiffré pas encore lisible" to "🔒 Encrypted message not readable yet",
    "Fil de discussion" to "Thread",
    "Messages enregistrés" to "Saved Messages", "Note à moi-même" to "Note to Self",
    "Compte supprimé" to "Deleted Account",
    "Groupe" to "Group",
    "Conversation Messenger" to "Messenger conversation",
    "Conversation Instagram" to "Instagram conversation",
    "Conversation WhatsApp" to "WhatsApp conversation",
    "Conversation Signal" to "Signal conversation",
    "Conversation Telegram" to "Telegram conversation",
    "Conversation X" to "X conversation",
    "Conversation LinkedIn" to "LinkedIn conversation",
    "Conversation Snapchat" to "Snapchat conversation"
)

/** Préfixes posés par le pont en amont du texte servi : (fr, en). */
val PONT_DEBUTS: List<Pair<String, String>> = listOf(
    "\u2197\uFE0F Message transféré" to "\u2197\uFE0F Forwarded message",
    "↗ Transféré de " to "↗ Forwarded from ",
    "📊 Sondage : " to "📊 Poll: ",
    "⏱ Messages éphémères : " to "⏱ Disappearing messages: ",
    "👤 Contact : " to "👤 Contact: ",
    "👥 Contacts : " to "👥 Contacts: ",
    "Demande de message · " to "Message request · ",
    "↪ Vous : " to "↪ You: "
)

/** Fins posées par le pont : (fr, en). */
val PONT_FINS: List<Pair<String, String>> = listOf(
    "(vote dans Signal)" to "(vote in Signal)", "(vote sur le téléphone)" to "(vote on the phone)"
)

/** Formes paramétrées : (gabarit fr, gabarit en). */
val PONT_FORMES: List<Pair<String, String>> = listOf(
    "📞 {a} a lancé un appel" to "📞 {a} started a call",
    "{a} a quitté le groupe" to "{a} left the group",
    "{a} a rejoint le groupe" to "{a} joined the group",
    "{a} a changé l'image du groupe" to "{a} changed the group image",
    "{a} a changé la photo du groupe" to "{a} changed the group photo",
    "{a} a retiré la photo du groupe" to "{a} removed the group photo",
    "{a} a épinglé un message" to "{a} pinned a message",
    "{a} est maintenant sur Telegram" to "{a} is now on Telegram",
    "{a} a créé le groupe « {b} »" to "{a} created the group “{b}”",
    "{a} a renommé le groupe « {b} »" to "{a} renamed the group “{b}”",
    "Canal « {a} » créé" to "Channel “{a}” created",
    "👥 Invitation au groupe « {a} »" to "👥 Group invite “{a}”",
    "(message non pris en charge : ouvre {a})" to "(unsupported message: open {a})"
)

/**
 * Formes des messages de SERVICE d'un groupe. Elles ne s'appliquent qu'à un texte de
 * service d'une seule ligne (traduirePont(service = true)) : sinon un message citant le
 * même verbe serait réécrit en anglais.
 */
val PONT_FORMES_SERVICE: List<Pair<String, String>> = listOf(
    "{a} a renommé le groupe : {b}" to "{a} renamed the group: {b}",
    "{a} a ajouté {b}" to "{a} added {b}",
    "{a} a retiré {b}" to "{a} removed {b}",
    "{a} a changé le sujet : {b}" to "{a} changed the topic: {b}",
    "{a} vous a expulsé de {b}" to "{a} kicked you from {b}"
)

/** Accès indexé à PONT_EXACTS. */
private val PONT_EXACTS_MAP: Map<String, String> = PONT_EXACTS.toMap()

/** Les verbes des résumés « Vous avez reçu {x} » : (fr, en). */
val RESUME_VERBES: List<Pair<String, String>> = listOf(
    "Vous avez reçu {x}" to "You received {x}",
    "Vous avez envoyé {x}" to "You sent {x}",
    "Vous avez passé {x}" to "You made {x}"
)

/** Les noms des résumés : (fr, en). */
val RESUME_NOMS: List<Pair<String, String>> = listOf(
    "une photo" to "a photo",
    "{n} photos" to "{n} photos",
    "une vidéo" to "a video",
    "{n} vidéos" to "{n} videos",
    "un GIF" to "a GIF",
    "un autocollant" to "a sticker",
    "un message vocal" to "a voice message",
    "un fichier" to "a file",
    "{n} fichiers" to "{n} files",
    "une position" to "a location",
    "une position en direct" to "a live location",
    "un contact" to "a contact",
    "un sondage" to "a poll",
    "un appel" to "a call",
    "un appel de groupe" to "a group call",
    "un snap" to "a snap",
    "une photo ou une vidéo" to "a photo or video",
    "une photo éphémère" to "a disappearing photo",
    "une vidéo éphémère" to "a disappearing video",
    "un média à vue unique" to "a view-once media",
    "un message à vue unique" to "a view-once message",
    "un contenu partagé" to "shared content",
    "un paiement" to "a payment",
    "un badge cadeau" to "a gift badge",
    "un Reel Facebook" to "a Facebook Reel",
    "une vidéo Facebook" to "a Facebook video",
    "une publication Facebook" to "a Facebook post",
    "un Reel Instagram" to "an Instagram Reel",
    "une publication Instagram" to "an Instagram post",
    "une story Instagram" to "an Instagram story",
    "une vidéo YouTube" to "a YouTube video",
    "un Short YouTube" to "a YouTube Short",
    "un TikTok" to "a TikTok",
    "une publication X" to "an X post",
    "une publication Reddit" to "a Reddit post",
    "un lien Spotify" to "a Spotify link",
    "un lieu" to "a place",
    "un lien" to "a link"
)

/**
 * La traduction d'une phrase d'INTERFACE : en anglais, le texte de la table ; sinon, ou si
 * la clé manque, le français tel quel.
 */
fun t(fr: String): String = if (Langue.anglais) ANGLAIS[fr] ?: fr else fr

/** Le texte SYSTÈME d'un code du pont, ou null. */
fun texteSysteme(code: String): String? =
    PONT_SYSTEME.firstOrNull { it.first == code }?.second

/**
 * Traduit un texte servi par le pont, ligne par ligne. Inchangé en français.
 *
 * [service] : le texte est un message de service ; ses formes ne s'appliquent qu'à un
 * texte d'une seule ligne.
 */
fun traduirePont(texte: String, service: Boolean = false): String =
    if (Langue.anglais) traduirePontEn(texte, service) else texte

/** La réécriture anglaise, quelle que soit la langue choisie. */
fun traduirePontEn(texte: String, service: Boolean = false): String {
    // An empty text is returned at once, without splitting. Traced through the steps below, it
    // would also come out empty, since no exact key, prefix, reply marker, template or ending
    // matches an empty line.
    if (texte.isEmpty()) return texte
    // pur is true only for text with no newline. Service templates need both this and the caller's
    // service flag. So "Ana a ajouté Bob" sent with service = true becomes "Ana added Bob". If the
    // same line is followed by a second line, that line stays in French, because the flag passed
    // down is then false.
    val pur = '\n' !in texte
    // Each line is translated on its own, and the lines are joined back with a single newline, so
    // the line count never changes and blank lines stay blank. Example: "Historique effacé\n📍
    // Position" gives "History cleared\n📍 Location". A line no rule recognizes keeps its place
    // between the translated ones.
    return texte.split('\n').joinToString("\n") { ligneEn(it, service && pur) }
}

/**
 * Translates one line by trying five steps in a fixed order and returning at the first one that
 * applies: whole-line match, prefix, reply marker, template, then ending. A line that nothing
 * matches comes back unchanged, so user-written text passes through as is. The function calls
 * itself on the part left after a prefix or a reply marker, always with service = false. As a
 * result, service templates can only ever apply to the full top-level line.
 */
private fun ligneEn(l: String, service: Boolean): String {
    // The whole-line lookup runs first. A line that equals an entry also listed among the endings,
    // such as "(vote sur le téléphone)", is therefore translated here and never reaches the ending
    // step. Example: "📍 Position en direct" returns "📍 Live location" before any other rule is
    // tried.
    PONT_EXACTS_MAP[l]?.let { return it }
    // Prefixes are tried in list order, and the first one that fits and passes the guard below
    // decides; the rest of the list is not tried after that return. "↪ Vous : " is in this list,
    // so a reply by the user is handled here and never reaches the generic reply step further
    // down.
    for ((fr, en) in PONT_DEBUTS) {
        // startsWith compares characters exactly, including emoji and the variation selector of
        // the forwarded-message entry. A prefix only fits when the line holds those same
        // characters.
        if (l.startsWith(fr)) {
            // reste is whatever follows the French prefix. It is empty when the line is the prefix
            // alone, as with "↗️ Message transféré" standing by itself. In that case the recursive
            // call below returns an empty string, and only the English prefix remains.
            val reste = l.substring(fr.length)
            // Only a prefix that does not end with a space needs this guard, and in the table that
            // is the forwarded-message entry alone. Such a prefix must be the whole line or be
            // followed by whitespace. "↗️ Message transféré par Ana" matches. "↗️ Message
            // transférés" does not, so the loop skips it and moves on to the next prefix instead
            // of returning.
            if (!fr.endsWith(' ') && reste.isNotEmpty() && !reste[0].isWhitespace()) continue
            // The English prefix is placed before the recursively translated remainder, so several
            // prefixes can stack, and what follows can still be an exact line or a template.
            // Example: "Demande de message · ↪ Vous : Historique effacé" gives "Message request ·
            // ↪ You: History cleared". A remainder that matches nothing stays in French behind the
            // English prefix, so "📊 Sondage : Pizza ?" gives "📊 Poll: Pizza ?".
            return en + ligneEn(reste, false)
        }
    }
    // Une réponse « ↪ auteur : corps » : seul le corps se traduit, l'auteur reste tel quel.
    if (l.startsWith("↪ ")) {
        // Drops the two characters "↪ ". The arrow is a single UTF-16 unit, so index 2 is the
        // first character after the space.
        val rest = l.substring(2)
        // The author ends at the first " : ", the French spaced colon. Later occurrences stay in
        // the body.
        val colon = rest.indexOf(" : ")
        if (colon >= 0) {
            // Everything before the separator is the author. It is copied into the output
            // untouched, so names are never translated in this branch.
            val auteur = rest.substring(0, colon)
            // The body starts three characters after the separator's start, which skips " : "
            // entirely.
            val corps = rest.substring(colon + 3)
            // The body is translated with service = false, so service templates never apply inside
            // a reply, even when the caller passed a single-line service text.
            val bodyEn = ligneEn(corps, false)
            // The author form is used only when the body actually changed. Example: "↪ Ana :
            // Message retiré" gives "↪ Ana: Message removed". If the body stays the same, as in "↪
            // Ana : salut", the code falls through and tries the whole remainder instead.
            if (bodyEn != corps) {
                // The English form writes ": " without the space before the colon, in the same
                // style as the "↪ You: " entry of the prefix table.
                return "↪ $auteur: $bodyEn"
            }
        }
        // This second try works on the whole remainder. It is used when there is no " : " or when
        // the body did not change. Example: "↪ Message retiré" gives "↪ Message removed". "↪ Ana a
        // quitté le groupe" gives "↪ Ana left the group" through the template step of the
        // recursive call.
        val bodyEn = ligneEn(rest, false)
        // Keeps the "↪ " marker and places the translated remainder after it. When a template
        // covered the whole remainder, that includes the name it captured.
        if (bodyEn != rest) return "↪ $bodyEn"
        // Nothing matched, so the reply line is returned exactly as served, keeping its French " :
        // " spacing. Lines starting with "↪ " always stop in this branch, so the template and
        // ending steps below see their content only through the recursive calls above.
        return l
    }
    // Service templates are appended after the general ones, never before them. They are added
    // only when the caller's service flag survived the single-line check in traduirePontEn and was
    // not reset by a recursive call.
    val formes = if (service) PONT_FORMES + PONT_FORMES_SERVICE else PONT_FORMES
    // The first template whose literal parts fit the line wins. Because the general templates come
    // first, "Ana a retiré la photo du groupe" with service = true becomes "Ana removed the group
    // photo". It does not become "Ana removed la photo du groupe", which the service template "{a}
    // a retiré {b}" would have produced.
    for ((fr, en) in formes) forme(l, fr, en)?.let { return it }
    // Endings are checked last, and only the first matching one is replaced; the text before it
    // stays as served. Example: "Mardi ou mercredi ? (vote sur le téléphone)" gives "Mardi ou
    // mercredi ? (vote on the phone)".
    for ((fr, en) in PONT_FINS) if (l.endsWith(fr)) return l.dropLast(fr.length) + en
    // No rule applied, so ordinary message text, names and anything not in the tables pass through
    // unchanged.
    return l
}

/** Applique un gabarit fr à une ligne : le gabarit en rempli, ou null s'il ne correspond pas. */
private fun forme(l: String, fr: String, en: String): String? {
    // For "{a} a créé le groupe « {b} »", morceaux = ["", " a créé le groupe « ", " »"] and gabarits
    // = ["{a}", "{b}"]. The line "Ana a créé le groupe « Chalet »" then yields caps ["Ana",
    // "Chalet"] and "Ana created the group “Chalet”".
    val morceaux = ArrayList<String>(); val gabarits = ArrayList<String>()
    // frg is the part of the French template not yet split. Each pass of the loop below cuts it
    // just after the next placeholder.
    var frg = fr
    // Each '{' starts a placeholder read as exactly three characters, such as {a} or {b}, so
    // templates must use a single letter between braces. The literal before the placeholder goes
    // to morceaux. The placeholder itself goes to gabarits, which later names the spot to fill in
    // the English template.
    while (true) { val o = frg.indexOf('{'); if (o < 0) break; morceaux.add(frg.substring(0, o)); gabarits.add(frg.substring(o, o + 3)); frg = frg.substring(o + 3) }
    // The piece after the last placeholder, possibly empty, always closes the list. So morceaux holds
    // one more entry than gabarits, and every capture has a literal after it.
    morceaux.add(frg)
    // morceaux[0] is empty for templates that open on a placeholder, and then this check passes for
    // any line.
    if (!l.startsWith(morceaux[0])) return null
    // r is the part of the line still to be matched. It starts just after the leading literal.
    var r = l.substring(morceaux[0].length)
    // caps collects the text captured for each placeholder, in the same order as gabarits, so zip
    // can pair them later.
    val caps = ArrayList<String>()
    // i starts at 1 because morceaux[0] was consumed by the start check. With no placeholder, this
    // loop does not run and only the start check applies.
    for (i in 1 until morceaux.size) {
        // sep is the literal that must come right after the capture for placeholder i - 1.
        val sep = morceaux[i]
        // For the last literal, the line must end with it, and the capture runs up to it; when
        // that literal is empty, the capture takes the whole rest. For a middle literal, the
        // capture stops at its first occurrence. Example with "{a} a ajouté {b}": "Ana a ajouté
        // Bob, Eve" gives "Ana" and then "Bob, Eve". A missing literal rejects the template with
        // null.
        val k = if (i == morceaux.size - 1) { if (!r.endsWith(sep)) return null; r.length - sep.length } else r.indexOf(sep).also { if (it < 0) return null }
        // A capture that is empty or only spaces rejects the template. So " a quitté le groupe",
        // with nothing before the verb, is left to the next template or rule and does not give "
        // left the group".
        val cap = r.substring(0, k); if (cap.isBlank()) return null
        // After a middle literal, matching resumes right after it. After the last literal there is
        // nothing left to match, so r is not cut.
        caps.add(cap); if (i < morceaux.size - 1) r = r.substring(k + sep.length)
    }
    // The result is built from the English template, which may put its placeholders inside
    // different punctuation, as with “{b}” in place of « {b} ».
    var s = en
    // Placeholders are paired with captures in order, and every occurrence of each placeholder in
    // the English template is replaced. Each capture first goes through noms, which translates
    // only the exact items Quelqu'un and quelqu'un in a list joined by ", ". Example: "Quelqu'un,
    // Ana a rejoint le groupe" gives "Someone, Ana joined the group".
    for ((g, c) in gabarits.zip(caps)) s = s.replace(g, noms(c))
    return s
}

/** Traduit « Quelqu'un » dans une liste de noms jointe par « , ». */
private fun noms(v: String): String = v.split(", ").joinToString(", ") { n -> when (n) { "Quelqu'un" -> "Someone"; "quelqu'un" -> "someone"; else -> n } }
