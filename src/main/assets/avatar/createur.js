// Avatar creator: a few choices drawn on a canvas. The "Android" bridge gives the starting
// options (depart), saves the PNG with the options (enregistrer) or closes (annuler).
(function () {
  var pont = window.Android || {
    depart: function () { return "{}"; }, enregistrer: function () {}, annuler: function () {}
  };
  var depart = {};
  try { depart = JSON.parse(pont.depart()) || {}; } catch (e) { depart = {}; }
  var en = !!depart.anglais;
  function tr(fr, an) { return en ? an : fr; }

  // Each choice: its key, label, kind (colour swatches or named styles) and values.
  var CHOIX = [
    { cle: "fond", nom: tr("Fond", "Background"), couleurs: ["#bfe3ff", "#ffc2d9", "#b5efd9", "#fff1a0", "#e4c8f5", "#2b2b33"] },
    { cle: "peau", nom: tr("Peau", "Skin"), couleurs: ["#ffe0c7", "#f5c9a0", "#d9a173", "#b07a4f", "#7d5434", "#4f3320"] },
    { cle: "cheveux", nom: tr("Cheveux", "Hair"), styles: [["aucun", tr("Aucun", "None")], ["courts", tr("Courts", "Short")], ["longs", tr("Longs", "Long")], ["chignon", tr("Chignon", "Bun")]] },
    { cle: "couleurCheveux", nom: tr("Couleur des cheveux", "Hair colour"), couleurs: ["#1f1a17", "#5a3825", "#a0652d", "#e8c26a", "#c0392b", "#7d5cf0"] },
    { cle: "yeux", nom: tr("Yeux", "Eyes"), styles: [["ronds", tr("Ronds", "Round")], ["rieurs", tr("Rieurs", "Happy")], ["clin", tr("Clin d'œil", "Wink")]] },
    { cle: "bouche", nom: tr("Bouche", "Mouth"), styles: [["sourire", tr("Sourire", "Smile")], ["rire", tr("Rire", "Laugh")], ["neutre", tr("Neutre", "Neutral")]] },
    { cle: "habit", nom: tr("Vêtement", "Clothes"), couleurs: ["#0a8ad6", "#e5383b", "#2eb872", "#f2a516", "#6a4bd8", "#16191c"] }
  ];

  // Saved options win over the defaults, but only for known keys and values.
  var options = {};
  CHOIX.forEach(function (c) {
    var valeurs = c.couleurs || c.styles.map(function (s) { return s[0]; });
    var garde = depart.options && depart.options[c.cle];
    options[c.cle] = valeurs.indexOf(garde) >= 0 ? garde : valeurs[c.cle === "cheveux" ? 1 : 0];
  });

  var toile = document.getElementById("toile");
  var g = toile.getContext("2d");

  function rond(x, y, r, couleur) {
    g.fillStyle = couleur; g.beginPath(); g.arc(x, y, r, 0, Math.PI * 2); g.fill();
  }

  function dessiner() {
    var o = options;
    g.clearRect(0, 0, 256, 256);
    g.fillStyle = o.fond; g.fillRect(0, 0, 256, 256);
    // Clothes: the shoulders under the head.
    g.fillStyle = o.habit; g.beginPath(); g.ellipse(128, 262, 92, 70, 0, 0, Math.PI * 2); g.fill();
    rond(128, 186, 22, o.peau);
    // Long hair and the bun sit behind the head.
    if (o.cheveux === "longs") { g.fillStyle = o.couleurCheveux; g.fillRect(70, 100, 116, 110); rond(128, 110, 60, o.couleurCheveux); }
    if (o.cheveux === "chignon") rond(128, 46, 26, o.couleurCheveux);
    rond(128, 118, 56, o.peau);
    if (o.cheveux !== "aucun") {
      g.fillStyle = o.couleurCheveux; g.beginPath(); g.arc(128, 112, 58, Math.PI, 0); g.closePath(); g.fill();
    }
    // Eyes.
    g.strokeStyle = "#1f1a17"; g.lineWidth = 4; g.lineCap = "round";
    [[106, 1], [150, 2]].forEach(function (p) {
      var x = p[0], y = 122;
      if (o.yeux === "ronds" || (o.yeux === "clin" && p[1] === 1)) rond(x, y, 6, "#1f1a17");
      else { g.beginPath(); g.arc(x, y + 3, 7, Math.PI * 1.15, Math.PI * 1.85); g.stroke(); }
    });
    // Mouth.
    g.beginPath();
    if (o.bouche === "neutre") { g.moveTo(114, 150); g.lineTo(142, 150); g.stroke(); }
    else if (o.bouche === "rire") { g.fillStyle = "#7a1f2b"; g.arc(128, 146, 14, 0, Math.PI); g.closePath(); g.fill(); }
    else { g.arc(128, 140, 14, Math.PI * 0.2, Math.PI * 0.8); g.stroke(); }
  }

  var boite = document.getElementById("choix");
  CHOIX.forEach(function (c) {
    var rangee = document.createElement("div"); rangee.className = "rangee";
    var titre = document.createElement("b"); titre.textContent = c.nom; rangee.appendChild(titre);
    var liste = document.createElement("div"); liste.className = "choix"; rangee.appendChild(liste);
    (c.couleurs || c.styles).forEach(function (v) {
      var valeur = c.couleurs ? v : v[0];
      var b = document.createElement("button");
      if (c.couleurs) { b.className = "pastille"; b.style.background = v; } else b.textContent = v[1];
      b.dataset.valeur = valeur;
      b.onclick = function () { options[c.cle] = valeur; marquer(liste, valeur); dessiner(); };
      liste.appendChild(b);
    });
    marquer(liste, options[c.cle]);
    boite.appendChild(rangee);
  });

  function marquer(liste, valeur) {
    Array.prototype.forEach.call(liste.children, function (b) {
      b.classList.toggle("actif", b.dataset.valeur === valeur);
    });
  }

  var annuler = document.getElementById("annuler");
  var enregistrer = document.getElementById("enregistrer");
  annuler.textContent = tr("Annuler", "Cancel");
  enregistrer.textContent = tr("Enregistrer", "Save");
  annuler.onclick = function () { pont.annuler(); };
  enregistrer.onclick = function () {
    var png = toile.toDataURL("image/png").split(",")[1];
    pont.enregistrer(png, JSON.stringify(options));
  };
  dessiner();
})();
