'use strict';
// Interface de DNS TV : listes M3U, guide XMLTV, lecteur natif et fonctions Android par l'objet DNSAndroid.
const D = window.DNSAndroid, $ = id => document.getElementById(id), now = () => Date.now(), V = $('v');
const ls = (k, d) => { try { const v = JSON.parse(localStorage.getItem(k)); return v == null ? d : v } catch (e) { return d } };
const put = (k, v) => localStorage.setItem(k, JSON.stringify(v)), touch = () => put('at', now());
const esc = s => String(s == null ? '' : s).replace(/[&<>"]/g, c => '&#' + c.charCodeAt(0) + ';');
const hash = s => { let h = 0; for (const c of s) h = Math.imul(h, 31) + c.charCodeAt(0) | 0; return (h >>> 0).toString(36) };
const hm = t => new Date(t).toTimeString().slice(0, 5), pf = p => p ? hm(p.s) + '–' + hm(p.e) + ' ' + p.t : '';
const mb = n => (n / 1048576).toFixed(1) + ' Mo';
let SRC = ls('src', []), FAV = ls('fav', []), O = ls('opt', {}), POS = ls('pos', {}), REM = ls('rem', []);
let ALL = [], BY = {}, G = {}, LISTS = {}, ERR = {}, R = new Set(), E = {}, cur = null, prev = null, RC = null, info = null, ilist;
let devs = [], asks = {}, numBuf = '', numT, sleepT, pend = null, loaded = false, lastOpen = '', lastOpenAt = 0, full = false, awake = false;
if (!ls('dev')) put('dev', 'd' + Math.random().toString(36).slice(2, 10));
const ME = ls('dev');

// Options du lecteur envoyées avec chaque lecture (a|b|c : liste de choix, la première par défaut)
const OPT = { audioLang: 'fr', stability: 'stable|low|latency', zapPre: false, tshift: true, normalize: 'off|on|night|voice',
  audioDesc: false, orient: 'auto|land|user', subSize: 100, introSkip: 0, skip: 10, showNum: true, autoNext: true,
  osKey: '', osLang: 'fr', afr: false, afrFix: 0, decoder: 'auto|hw|sw' };
const OSEL = {}; for (const k in OPT) if (/\|/.test(OPT[k])) OSEL[k] = OPT[k];
const SEL = { ua: 'chrome|vlc|kodi|smarters|okhttp|custom', proxyMode: 'system|direct|manual', bgAudio: '|radio|live|all' };
const LBL = { audioLang: 'Langue audio (orig = d\'origine)', stability: 'Tampon', zapPre: 'Zapping instantané',
  tshift: 'Pause du direct', normalize: 'Son', audioDesc: 'Audiodescription', orient: 'Orientation',
  subSize: 'Taille des sous-titres (%)', introSkip: 'Saut du générique (s)', skip: 'Saut avant/arrière (s)',
  showNum: 'Numéros des chaînes', autoNext: 'Épisode suivant automatique', osKey: 'Clé OpenSubtitles',
  osLang: 'Langue des sous-titres', afr: 'Fréquence d\'écran adaptée', afrFix: 'Fréquence imposée (0 = celle du flux)',
  decoder: 'Décodeur', recKeepDays: 'Garder les enregistrements (jours, 0 = toujours)',
  recMaxGB: 'Place des enregistrements (Go, 0 = sans limite)', ua: 'Identité HTTP', uaCustom: 'Identité personnalisée',
  proxyMode: 'Proxy', proxyHost: 'Proxy manuel (hôte:port)', hw: 'Décodage matériel', imgCache: 'Cache des images',
  imgMaxMB: 'Cache des images (Mo)', recDir: 'Dossier des enregistrements', remote: 'Télécommande par le réseau',
  remotePort: 'Port de la télécommande', bgAudio: 'Son en arrière-plan (vide = jamais)', lang: 'Langue',
  syncDir: 'Dossier de synchronisation' };
const optv = () => { const o = {}; for (const k in OPT) o[k] = k in O ? O[k] : OSEL[k] ? OSEL[k].split('|')[0] : OPT[k]; return o };

function say(t) { $('msg').textContent = t }
// Réponse true : ok ; sinon l'échec, avec l'erreur de {"ok":false,"error":…}
const done = (r, ok, ko) => say(r === true || r === 'true' ? ok : ko + (r && r.error ? ' : ' + r.error : ''));
function big(v) { $('big').textContent = typeof v == 'string' ? v : JSON.stringify(v, null, 1) }
// Appel du pont Android ; la réponse JSON est décodée et notée dans « Réponses »
function call(m, ...a) {
  if (!D || !D[m]) { say('Fonction de l\'application absente : ' + m); return null }
  let r; try { r = D[m](...a.map(x => x && typeof x == 'object' ? JSON.stringify(x) : x)) } catch (e) { r = { ok: false, error: String(e.message || e) } }
  if (typeof r == 'string' && /^\s*([[{]|null$)/.test(r)) try { r = JSON.parse(r) } catch (e) {}
  const o = $('out'); o.textContent = (m + ' → ' + (typeof r == 'string' ? r : JSON.stringify(r))).slice(0, 300) + '\n' + o.textContent.slice(0, 3000);
  if (r && r.ok === false && r.error) say(m + ' : ' + r.error);
  return r;
}

// ---- sources M3U et guide XMLTV ----
const VOD = /\.(mp4|mkv|avi|m4v|mov|webm|wmv|flv|mpe?g)(\?|$)/i, AUD = /\.(mp3|aac|ogg|oga|opus|m4a|flac|wav)(\?|$)/i;
function m3u(t, list, tvg) {
  let inf = '', grp = ''; const h = t.match(/url-tvg="([^"]+)"/);
  if (h) h[1].split(',').forEach(u => u.trim() && tvg.add(u.trim()));
  for (let l of t.split(/\r?\n/)) {
    l = l.trim(); if (!l) continue;
    if (l.startsWith('#EXTINF')) { inf = l; continue }
    if (l.startsWith('#EXTGRP:')) { grp = l.slice(8); continue }
    if (l[0] == '#') continue;
    const a = k => (inf.match(new RegExp(k + '="([^"]*)"')) || [])[1] || '';
    list.push({ id: 'c' + hash(l), name: inf.replace(/[\w-]+="[^"]*"/g, '').replace(/^[^,]*,/, '').trim() || l, url: l,
      logo: a('tvg-logo'), group: a('group-title') || grp, num: a('tvg-chno'), tid: a('tvg-id'),
      live: !VOD.test(l), radio: a('radio') == 'true' || AUD.test(l) });
    inf = ''; grp = '';
  }
}
async function load() {
  const all = [], tvg = new Set(); say('Chargement des sources…');
  for (const s of SRC) try {
    if (s.portal) for (const c of (await portal(s, 'type=itv&action=get_all_channels')).data)
      all.push({ id: 'c' + hash('stk:' + c.cmd), name: c.name, url: 'stk:' + c.cmd, sid: s.id, logo: '', group: s.name, num: '', tid: '', live: true, radio: false });
    else { let t = s.text; if (!t) { const r = await fetch(s.url); if (!r.ok) throw Error('HTTP ' + r.status); t = await r.text() } m3u(t, all, tvg) }
    delete ERR[s.id];
  } catch (e) { ERR[s.id] = String(e.message || e) }
  ALL = []; BY = {}; for (const c of all) if (!BY[c.id]) { BY[c.id] = c; ALL.push(c); c.num = c.num || String(ALL.length) }
  const gs = [...new Set(ALL.map(c => c.group).filter(Boolean))];
  $('grp').innerHTML = '<option value="">Tous les groupes</option>' + gs.map(g => `<option>${esc(g)}</option>`).join('');
  $('chl').innerHTML = ALL.slice(0, 3000).map(c => `<option value="${esc(c.name)}">`).join('');
  say(SRC.length ? ALL.length + ' chaînes' : 'Aucune source : ajoutez une liste M3U dans « Sources ».');
  draw(); drawSrc();
  loaded = true; if (pend) { const p = pend; pend = null; __andEmit(p[0], p[1]) }
  await epg([...tvg]);
}
// Portail : jeton (handshake), puis la requête avec ce jeton et l'adresse MAC
async function portal(s, q) {
  const u = s.portal.replace(/\/*$/, '/portal.php?mac=') + encodeURIComponent(s.mac) + '&', get = async (q, h) => {
    const r = await fetch(u + q, { headers: h }); if (!r.ok) throw Error('HTTP ' + r.status); return (await r.json()).js };
  return get(q, { Authorization: 'Bearer ' + (await get('type=stb&action=handshake')).token });
}
// Lien réel d'une chaîne : celui d'une référence de portail (stk:) change à chaque demande ; '' en cas d'échec
const real = async c => {
  try { return c.url.startsWith('stk:') ? (await portal(SRC.find(s => s.id == c.sid), 'type=itv&action=create_link&cmd=' + encodeURIComponent(c.url.slice(4)))).cmd : c.url }
  catch (e) { say('Portail : ' + (e.message || e)); return '' }
};
// Date XMLTV « AAAAMMJJhhmmss +zzzz » → ms
function xt(s) {
  const m = (s || '').match(/(\d{4})(\d\d)(\d\d)(\d\d)(\d\d)(\d\d)\s*([+-]\d{4})?/); if (!m) return 0;
  let t = Date.UTC(m[1], m[2] - 1, m[3], m[4], m[5], m[6]);
  if (m[7]) { const z = Math.abs(+m[7]); t -= Math.sign(+m[7]) * ((z / 100 | 0) * 60 + z % 100) * 60000 }
  return t;
}
async function epg(urls) {
  const g = {};
  for (const u of urls) try {
    const r = await fetch(u); if (!r.ok) throw Error('HTTP ' + r.status);
    const t = /\.gz(\?|$)/i.test(u) ? await new Response(r.body.pipeThrough(new DecompressionStream('gzip'))).text() : await r.text();
    for (const p of new DOMParser().parseFromString(t, 'text/xml').getElementsByTagName('programme')) {
      const e = xt(p.getAttribute('stop')), c = p.getAttribute('channel'); if (e < now()) continue;
      (g[c] = g[c] || []).push({ s: xt(p.getAttribute('start')), e, t: (p.getElementsByTagName('title')[0] || {}).textContent || '' });
    }
  } catch (e) { say('Guide ' + u + ' : ' + (e.message || e)) }
  for (const c in g) g[c].sort((a, b) => a.s - b.s);
  G = g; $('gst').textContent = urls.length ? Object.keys(G).length + ' chaînes dans le guide' : 'Aucun guide (url-tvg) dans les sources';
  draw();
}
// Programme en cours et suivant d'une chaîne
function pn(c) {
  const t = now(); let n = null, x = null;
  for (const p of G[c.tid] || G[c.name] || []) { if (p.e <= t) continue; if (p.s <= t) { if (!n) n = p } else { x = p; break } }
  return [n, x];
}

// ---- listes ----
function rows(el, list, max = 300) {
  LISTS[el.id] = list;
  el.innerHTML = list.slice(0, max).map(c => `<div class="row" data-id="${esc(c.id)}">` +
    (c.logo ? `<img src="/img?u=${encodeURIComponent(c.logo)}&w=64" alt="" loading="lazy" onerror="this.remove()">` : '') +
    `<button data-a="play" class="nm">${esc(c.num + ' ' + c.name)}${c.radio ? ' (radio)' : c.live ? '' : ' (film)'}<small>${esc(pf(pn(c)[0]))}</small></button>` +
    `<button data-a="fav" title="Favori">${FAV.includes(c.id) ? '★' : '☆'}</button>` +
    `<button data-a="rec" title="Enregistrer">${R.has(c.id) ? '■ Arrêter' : c.live ? 'REC' : 'Télécharger'}</button>` +
    `<button data-a="info" title="Détails">i</button></div>`).join('') +
    (list.length > max ? `<p>${list.length - max} de plus : affinez le filtre.</p>` : list.length ? '' : '<p>Aucune chaîne.</p>');
}
function draw() {
  const q = $('q').value.toLowerCase(), g = $('grp').value;
  rows($('lch'), ALL.filter(c => (!g || c.group == g) && (!q || c.name.toLowerCase().includes(q))));
  rows($('lfav'), FAV.map(id => BY[id]).filter(Boolean));
  if (!$('guide').hidden) guide();
}
function guide() {
  const l = ((LISTS.lfav || []).length ? LISTS.lfav : LISTS.lch || []).filter(c => c.live).slice(0, 200); LISTS.lguide = l;
  $('lguide').innerHTML = l.map(c => { const [n, x] = pn(c); return `<div class="row" data-id="${esc(c.id)}"><button data-a="play" class="nm">` +
    `${esc(c.name)}<small>${esc(pf(n) || '—')}</small><small>Ensuite : ${esc(pf(x) || '—')}</small></button>` +
    (n ? '<button data-a="schNow">Enregistrer l\'émission</button>' : '') +
    (x ? '<button data-a="schNext">Programmer la suivante</button><button data-a="remNext">Rappel</button>' : '') + '</div>' }).join('') || '<p>Aucune chaîne.</p>';
  $('lrem').innerHTML = REM.map(r => `<div class="row" data-tag="${esc(r.tag)}">${esc(hm(r.at) + ' ' + r.title + ' — ' + r.text)} <button data-a="unrem">Annuler</button></div>`).join('') || '<p>Aucun rappel.</p>';
}
function drawSrc() {
  $('lsrc').innerHTML = SRC.map((s, i) => `<div class="row" data-i="${i}">${esc(s.name)}${ERR[s.id] ? ' — erreur : ' + esc(ERR[s.id]) : ''} <button data-a="srcDel">Supprimer</button></div>`).join('') +
    (SRC.length ? '<button data-a="reload">Recharger les sources</button>' : '<p>Aucune source.</p>');
}
function sec(s) {
  for (const e of document.querySelectorAll('section')) e.hidden = e.id != s;
  const f = { guide, rec: recs, sch: schs, set: () => { optForm(); cfgLoad() }, g: gstat }[s]; if (f) f();
}
function find(q) { sec('ch'); if (q != null) $('q').value = q; draw(); $('q').focus() }
function showInfo(c, list) {
  info = c; ilist = list; const [n, x] = pn(c);
  $('iname').textContent = c.num + ' ' + c.name; $('inow').textContent = (pf(n) || 'Pas de programme') + (x ? ' · Ensuite : ' + pf(x) : '');
  $('info').hidden = false; $('info').querySelector('button').focus();
}

// ---- lecture ----
function play(c, list, pos) {
  if (!c) return; list = list && list.length ? list : [c];
  if (cur && cur.c.id != c.id) prev = cur.c; cur = { c, list }; put('last', c);
  if (c.radio) return radio(c);
  if (RC) radioStop();
  const i = list.findIndex(x => x.id == c.id), p = POS[c.url];
  call('play', Object.assign(optv(), { item: c, list, hasNext: !c.live && i >= 0 && i < list.length - 1,
    pos: pos != null ? pos : !c.live && p ? p.pos | 0 : 0 }));
}
function radio(c) { RC = c; V.src = c.url; V.play().catch(e => say('Radio : ' + e.message)); $('rn').textContent = c.name; $('radio').hidden = false }
// la radio joue dans <video id="v"> ; l'application le sait par webAudio (son en arrière-plan, fenêtre flottante)
const wa = p => RC && call('webAudio', { playing: p, name: RC.name, live: RC.live, radio: true });
function radioStop() { V.pause(); wa(false); RC = null; V.removeAttribute('src'); V.load(); $('radio').hidden = true }
V.onplay = () => wa(true); V.onpause = V.onended = () => wa(false);
function stopAll() { call('stop'); if (RC) radioStop() }
function fav(id) { const i = FAV.indexOf(id); i < 0 ? FAV.push(id) : FAV.splice(i, 1); put('fav', FAV); touch(); draw(); return i < 0 }
function infoOf(id) { const c = BY[id], [n, x] = pn(c); return { id, fav: FAV.includes(id), rec: R.has(id), canRec: c.live && /^(https?|stk):/i.test(c.url), now: pf(n), next: pf(x) } }
async function rec(id) {
  const c = BY[id]; if (!c) return 'Chaîne inconnue';
  if (R.has(id)) { call('recStop', id); R.delete(id); draw(); return 'Enregistrement arrêté' }
  const r = call('recStart', { id, url: await real(c), name: c.name, vod: !c.live });
  if (r && r.ok) { R.add(id); draw(); return 'Enregistrement : ' + r.file }
  return 'Échec de l\'enregistrement' + (r && r.reason ? ' (' + (r.reason == 'disk' ? 'espace disque insuffisant' : r.reason) + ')' : '');
}
async function schedP(c, p, rep) {
  if (!p) return say('Pas de programme');
  const r = call('schedAdd', { cid: c.id, url: await real(c), name: c.name, title: p.t, s: p.s, e: p.e, rep: rep || '' });
  say(r && r.ok ? (r.dup ? 'Déjà programmé' : 'Programmé : ' + p.t) : 'Échec de la programmation' + (r && r.reason ? ' (' + r.reason + ')' : ''));
}
function remind(c, p) {
  if (!p) return say('Pas de programme suivant');
  const tag = 'r' + hash(c.id + p.s);
  if (call('remind', tag, c.name, pf(p), p.s)) { REM.push({ tag, cid: c.id, title: c.name, text: p.t, at: p.s }); put('rem', REM); say('Rappel à ' + hm(p.s)) }
  else say('Rappel impossible');
  guide();
}
function rcmd(c) {
  const x = cur && cur.c, L = cur ? cur.list : [], i = x ? L.findIndex(a => a.id == x.id) : -1;
  if (c.startsWith('play:')) { const k = c.slice(5), t = BY[k] || ALL.find(a => a.num == k); return t ? play(t, LISTS.lch) : say('Inconnu : ' + k) }
  if (c.startsWith('sleep:')) { const m = +c.slice(6); clearTimeout(sleepT); if (m > 0) sleepT = setTimeout(stopAll, m * 60000); return say(m > 0 ? 'Arrêt dans ' + m + ' min' : 'Minuterie annulée') }
  switch (c) {
    case 'pp': if (RC) V.paused ? V.play().catch(e => say(e.message)) : V.pause(); break;
    case 'stop': stopAll(); break;
    case 'zap+': case 'zap-': if (L.length) play(L[(i + (c == 'zap+' ? 1 : L.length - 1)) % L.length], L); break;
    case 'vol+': case 'vol-': V.volume = Math.min(1, Math.max(0, V.volume + (c == 'vol+' ? .1 : -.1))); break;
    case 'mute': V.muted = !V.muted; break;
    case 'seek+': case 'seek-': if (RC) V.currentTime += c == 'seek+' ? 10 : -10; break;
    case 'live': if (x) play(x, L); break;
    case 'fs': ACT.full(); break;
    case 'prev': if (prev) play(prev, L); break;
    default: say('Commande inconnue : ' + c);
  }
}

// ---- enregistrements ----
function recs() {
  const l = call('recList');
  if (Array.isArray(l)) { R = new Set(l.map(x => x.id)); $('lrun').innerHTML = l.map(x => `<div class="row" data-rid="${esc(x.id)}">${esc(x.file.split('/').pop())} — ${mb(x.bytes)} <button data-a="recStop">Arrêter</button></div>`).join('') || '<p>Aucun.</p>' }
  const b = call('recLibrary');
  if (Array.isArray(b)) $('llib').innerHTML = b.map(x => `<div class="row" data-n="${esc(x.name)}">${esc(x.name)} — ${mb(x.size)}, ${new Date(x.at).toLocaleString()}${x.live ? ' (en cours)' : ''} <button data-a="playRec">Lire</button>${x.live ? '' : ' <button data-a="recDel">Supprimer</button>'}</div>`).join('') || '<p>Vide.</p>';
  const s = call('recSpace'); if (s && s.dir) $('space').textContent = 'Libre : ' + mb(s.free) + ' (' + s.dir + ')';
  draw();
}
function schs() {
  const l = call('schedList');
  if (Array.isArray(l)) $('lsch').innerHTML = l.map(x => `<div class="row" data-sid="${esc(x.id)}">${esc(x.name + ' — ' + (x.title || ''))} ${new Date(x.s).toLocaleString()} → ${hm(x.e)}${x.rep ? ' (' + x.rep + ')' : ''} <button data-a="schDel">Supprimer</button></div>`).join('') || '<p>Aucun.</p>';
}

// ---- réglages ----
function form(f, vals, sel) {
  f.innerHTML = Object.keys(vals).map(k => { const v = vals[k]; return `<label>${esc(LBL[k] || k)} ` + (typeof v == 'boolean' ? `<input type="checkbox" name="${k}"${v ? ' checked' : ''}>`
    : sel[k] ? `<select name="${k}">` + sel[k].split('|').map(o => `<option${o == v ? ' selected' : ''}>${o}</option>`).join('') + '</select>'
    : `<input name="${k}" type="${typeof v == 'number' ? 'number' : 'text'}" value="${esc(v)}">`) + '</label>' }).join('');
}
function read(f) { const o = {}; for (const e of f.elements) if (e.name) o[e.name] = e.type == 'checkbox' ? e.checked : e.type == 'number' ? +e.value : e.value; return o }
function optForm() { form($('fopt'), optv(), OSEL) }
function cfgLoad() { const c = call('cfg'); if (c && typeof c == 'object' && c.ok !== false) form($('fcfg'), c, SEL) }

// ---- Google : fichier de synchronisation (favoris, sources, options, appareils, reprise ailleurs) ----
function gstat() {
  const s = call('gStatus');
  if (s && 'signedIn' in s) $('gs').textContent = !s.configured ? 'Services Google absents' : s.signedIn ? 'Connecté : ' + (s.name || s.email) +
    (s.last ? ', dernière synchronisation ' + new Date(s.last).toLocaleString() : '') : s.need ? 'Autorisation à renouveler' : 'Non connecté';
  return s || {};
}
// null quand la lecture échoue (on n'écrase alors rien)
function gdoc() { const d = call('gRead'); return d && typeof d == 'object' ? (d.ok === false ? null : d) : d == null || d === '' ? {} : null }
const exp = () => ({ v: 1, at: ls('at', 0), favs: FAV, sources: SRC, opts: O });
const dname = () => $('dname').value || E.model || 'Appareil';
function apply(d) { if (d.favs) FAV = d.favs; if (d.sources) SRC = d.sources; if (d.opts) O = d.opts; put('fav', FAV); put('src', SRC); put('opt', O); put('at', d.at || now()); optForm(); load() }
function listDevs(d) { devs = Object.keys(d.dev || {}).filter(k => k != ME).map(k => [k, d.dev[k].name]) }
function gsync() {
  const d = gdoc(); if (!d) return say('Lecture du fichier de synchronisation impossible');
  if ((d.at || 0) > ls('at', 0)) apply(d); else Object.assign(d, exp());
  (d.dev = d.dev || {})[ME] = { name: dname(), at: now() }; listDevs(d);
  const h = d.hand; if (h && h.to == ME) { delete d.hand; play(h.it, [h.it], h.pos); say('Reprise depuis ' + h.from) }
  done(call('gWrite', JSON.stringify(d)), 'Synchronisé', 'Échec de la synchronisation');
}

// ---- actions des boutons (data-a) ----
const ACT = {
  play: (c, r) => play(c, LISTS[r.parentElement.id]), fav: c => fav(c.id), rec: c => rec(c.id).then(say),
  info: (c, r) => showInfo(c, LISTS[r.parentElement.id]),
  schNow: c => schedP(c, pn(c)[0]), schNext: c => schedP(c, pn(c)[1]), remNext: c => remind(c, pn(c)[1]),
  unrem: (c, r) => { call('unremind', r.dataset.tag); REM = REM.filter(x => x.tag != r.dataset.tag); put('rem', REM); guide() },
  srcDel: (c, r) => { SRC.splice(+r.dataset.i, 1); put('src', SRC); touch(); load() }, reload: () => load(),
  askSrc: () => ask('Adresse de la liste M3U', 'url', t => t && addSrc({ url: t.trim() })),
  voice: () => call('voice'),
  mv: async () => { const n = call('mvOpen', await Promise.all((LISTS.lch || []).filter(c => c.live && !c.radio).slice(0, 4).map(async c => ({ ...c, url: await real(c) })))); say(n ? 'Multi-vue : ' + n + ' chaînes' : 'Multi-vue impossible') },
  mvClose: () => call('mvClose'), stop: stopAll, radioStop,
  pip: () => { if (!call('pip', true)) say('Fenêtre flottante indisponible') },
  iplay: () => play(info, ilist), iclose: () => { $('info').hidden = true },
  ipv: () => { const r = $('pv').getBoundingClientRect(); call('preview', { x: r.x, y: r.y, w: r.width, h: r.height, vw: innerWidth, url: info.url, id: info.id, name: info.name, vol: 1 }) },
  pvStop: () => call('previewStop'), pvHold: () => call('previewHold'),
  iext: async () => say(call('openExternal', await real(info)) ? 'Ouvert dans un autre lecteur' : 'Aucun autre lecteur'),
  isch: () => schedP(info, pn(info)[1]),
  irem: () => remind(info, pn(info)[1]),
  recs, recStopAll: () => { call('recStopAll'); R.clear(); draw() },
  recStop: (c, r) => { call('recStop', r.dataset.rid); R.delete(r.dataset.rid); draw() },
  playRec: (c, r) => call('playRec', r.dataset.n),
  recDel: (c, r) => { say(call('recRemove', r.dataset.n) ? 'Supprimé' : 'Suppression impossible'); recs() },
  schDel: (c, r) => { call('schedRemove', r.dataset.sid); schs() },
  favRow: () => say('Rangée Google TV : ' + call('favRow', LISTS.lfav.map(c => ({ id: c.id, name: c.name, sub: c.group, logo: c.logo })))),
  homeSave: () => call('homeSave', 'fav', LISTS.lfav),
  homeLoad: () => { const l = call('homeLoad', 'fav'); if (Array.isArray(l)) { l.forEach(c => BY[c.id] = BY[c.id] || c); rows($('lfav'), l); say(l.length + ' favoris relus') } },
  cfgSave: () => say((call('setCfg', read($('fcfg'))) || {}).ok ? 'Réglages enregistrés' : 'Échec de l\'enregistrement'),
  widget: () => { put('w', [$('wt').value, $('ws').value]); call('widget', $('wt').value, $('ws').value) },
  remote: () => { const u = call('remote'); $('raddr').textContent = u || 'désactivée (réglage « Télécommande par le réseau »)' },
  gConnect: () => { const r = call('gConnect'); gstat(); if (r && r.ok !== false) gsync() },
  gStatus: gstat, gName: () => say('Compte : ' + call('gName')), gOff: () => { call('gOff'); gstat() }, sync: gsync,
  bkPut: () => done(call('gBackupPut', JSON.stringify(exp())), 'Copie créée', 'Échec de la copie'),
  bkList: () => { const l = call('gBackups'); if (Array.isArray(l)) $('lbk').innerHTML = l.map(b => `<div class="row" data-bid="${esc(b.id)}">${esc(b.name + ' ' + (b.createdTime || ''))} <button data-a="bkGet">Restaurer</button></div>`).join('') || '<p>Aucune copie.</p>' },
  bkGet: (c, r) => { const d = call('gBackupGet', r.dataset.bid); if (d && (d.favs || d.sources)) { apply(d); touch(); say('Copie restaurée') } else say('Copie illisible') },
  caps: () => big(call('caps')), env: () => big(E = call('env') || {}), isTv: () => big('TV : ' + call('isTv')),
  crash: () => big(call('crash') || 'Aucun plantage'), journal: () => big(call('journal') || ''),
  log: () => ask('Texte pour le journal', 'text', t => t && call('log', t)),
  shot: () => say('Capture : ' + (call('shot', null) || 'échec')), notif: () => call('notifPermission'),
  exp: () => say('Export : ' + call('export', 'dns-tv-favoris.json', JSON.stringify(exp(), null, 1), 'application/json')),
  bio: () => call('bio', 'DNS TV') ? say('Identité confirmée') : !ls('pin') ? say('Identité non confirmée : définissez un code PIN dans les réglages')
    : ask('Code PIN', 'pin', t => say(t != null && t == ls('pin') ? 'Identité confirmée' : 'Identité non confirmée')),
  pin: () => ask('Nouveau code PIN (vide = aucun)', 'pin', t => { if (t != null) { put('pin', t); say(t ? 'Code PIN enregistré' : 'Code PIN retiré') } }),
  watchNext: () => say('« À suivre » : ' + call('watchNext', Object.values(POS).sort((a, b) => b.at - a.at)
    .map(p => ({ id: p.id, title: p.name, poster: p.logo, pos: p.pos * 1000 | 0, dur: p.dur * 1000 | 0, at: p.at })))),
  full: () => call('setFull', full = !full), awake: () => call('keepAwake', awake = !awake),
  openUrl: () => call('openUrl', $('url').value), openExt: () => say(call('openExternal', $('url').value) ? 'Ouvert' : 'Aucun lecteur'),
  toast: () => call('toast', $('tt').value), stk: () => call('stkLink', $('sref').value, $('surl').value)
};
document.onclick = e => {
  const b = e.target.closest('button'); if (!b) return;
  if (b.dataset.s) return sec(b.dataset.s);
  const a = b.dataset.a, r = b.closest('.row'); if (a) ACT[a](r && BY[r.dataset.id], r, b);
};
function addSrc(s) { s.id = 's' + now().toString(36); s.name = s.name || s.url; SRC.push(s); put('src', SRC); touch(); load() }
function ask(label, type, cb) { if (!D) return cb(prompt(label)); const id = 'p' + now(); asks[id] = cb; call('prompt', id, { label, type, value: '', hint: '' }) }
$('q').oninput = $('grp').onchange = draw;
$('fopt').onsubmit = $('fcfg').onsubmit = e => e.preventDefault();
$('fopt').onchange = () => { O = read($('fopt')); put('opt', O); touch() };
$('dname').onchange = () => put('dname', $('dname').value);
$('furl').onsubmit = e => { e.preventDefault(); addSrc({ url: e.target.u.value.trim() }); e.target.reset() };
$('fstk').onsubmit = e => { e.preventDefault(); const f = e.target; addSrc({ portal: f.p.value.trim(), mac: f.m.value.trim(), name: 'Portail ' + f.p.value.trim() }); f.reset() };
$('ftxt').onsubmit = e => { e.preventDefault(); addSrc({ text: e.target.t.value, name: 'Texte collé ' + new Date().toLocaleString() }); e.target.reset() };
$('fsch').onsubmit = e => {
  e.preventDefault(); const f = read(e.target), c = ALL.find(a => a.name == f.ch || a.num == f.ch);
  if (!c) return say('Chaîne inconnue'); schedP(c, { t: f.title || c.name, s: +new Date(f.s), e: +new Date(f.e) }, f.rep).then(schs);
};

// ---- fonctions appelées par le code Android ----
window.__andEmit = (ev, d) => {
  if (/^(open:|remote:open|notify:)/.test(ev)) {            // envoyés deux fois par l'application
    if (!loaded) { pend = [ev, d]; return }
    if (ev + d == lastOpen && now() - lastOpenAt < 6000) return; lastOpen = ev + d; lastOpenAt = now();
  }
  switch (ev) {
    case 'mv:closed': say(d ? 'Multi-vue : plein écran' : 'Multi-vue fermée'); break;
    case 'remote:cmd': rcmd(d); break;
    case 'remote:src': addSrc({ url: String(d) }); break;
    case 'remote:open': case 'open:item': if (BY[d]) play(BY[d], LISTS.lch); else say('Élément inconnu : ' + d); break;
    case 'remote:search': case 'open:search': find(String(d)); break;
    case 'remote:import':
      if (d && (d.favs || d.sources)) { apply(d); touch(); say('Import appliqué') }
      else if (/#EXT(M3U|INF)/.test(d)) addSrc({ text: d, name: 'Import ' + new Date().toLocaleString() });
      else if (/^https?:/i.test(d)) addSrc({ url: d.trim() }); else say('Import non reconnu'); break;
    case 'remote:sub': say('Sous-titres « ' + d.name + ' » reçus : envoyez-les pendant la lecture'); break;
    case 'rec:end': R.delete(d.id); say((d.vod ? 'Téléchargement' : 'Enregistrement') + (d.done ? ' terminé : ' : ' arrêté : ') + d.file); recs(); break;
    case 'rec:warn': say(d.msg); break;
    case 'rec:sched': say(d.ok ? 'Enregistrement programmé lancé : ' + d.file : 'Enregistrement programmé en échec' + (d.reason ? ' (' + d.reason + ')' : '')); recs(); break;
    case 'mem:low': for (const k in G) G[k] = G[k].filter(p => p.e > now()).slice(0, 2); break;
    case 'app:pause': put('pos', POS); break;
    case 'power:event': if (d == 'resume') { load(); if (gstat().signedIn) gsync() } break;
    case 'env': E = d || {}; document.body.classList.toggle('tv', !!E.tv); break;
    case 'open:go': if (d == 'resume') { const l = ls('last'); if (l) play(BY[l.id] || l, LISTS.lch) } else if (d == 'search') find(); else sec(d == 'fav' ? 'fav' : 'guide'); break;
    case 'open:info': if (BY[d]) showInfo(BY[d], LISTS.lch); break;
    case 'notify:click': { const r = REM.find(x => x.tag == d), c = r && BY[r.cid]; REM = REM.filter(x => x != r); put('rem', REM); if (c) play(c, [c]); else sec('guide'); break }
    case 'g:connected': if (gstat().signedIn) gsync(); break;
    case 'preview': say(d == 'playing' ? 'Aperçu en cours' : 'Aperçu impossible'); break;
    case 'voice': if (d) find(d); else say('Rien entendu'); break;
  }
};
window.__andPl = m => {
  const c = cur && cur.c, nx = () => cur && cur.list[cur.list.findIndex(x => x.id == c.id) + 1];
  switch (m.t) {
    case 'opt': O[m.k] = m.v; put('opt', O); touch(); optForm(); break;
    case 'num': { const x = ALL.find(a => a.num == m.n); if (x) play(x, LISTS.lch); else say('Aucune chaîne n° ' + m.n); break }
    case 'perf': $('out').textContent = 'mesure ' + m.k + ' : ' + m.ms + ' ms\n' + $('out').textContent; break;
    case 'pos': if (c && c.url == m.url && !c.live) { POS[m.url] = { pos: m.pos, dur: m.dur, at: now(), id: c.id, name: c.name, logo: c.logo }; put('pos', POS) } break;
    case 'closed': say('Lecteur fermé'); break;
    case 'zap': if (cur && BY[m.id]) { prev = c; cur.c = BY[m.id]; put('last', cur.c) } break;
    case 'next': { const n = nx(); if (n) play(n, cur.list) } break;
    case 'cut': say('Coupure du flux (' + m.why + ')'); break;
    case 'ended': { delete POS[m.url]; put('pos', POS); const n = optv().autoNext && c && c.url == m.url && nx(); if (n) play(n, cur.list); else say('Lecture terminée') } break;
  }
};
window.__stkLink = ref => { real(ALL.find(c => c.url == ref) || {}).then(u => call('stkLink', ref, u)) };
window.__andInfo = id => BY[id] ? infoOf(id) : null;
window.__andNow = ids => { const o = {}; for (const id of ids) { const n = BY[id] && pn(BY[id])[0]; if (n) o[id] = n.t } return o };
window.__andFav = id => { if (BY[id]) { const on = fav(id); call('state', Object.assign(infoOf(id), { msg: on ? 'Ajoutée aux favoris' : 'Retirée des favoris' })) } };
window.__andRec = id => rec(id).then(m => { if (BY[id]) call('state', Object.assign(infoOf(id), { msg: m })) });
window.__andBack = () => {
  if (!$('info').hidden) { $('info').hidden = true; return true }
  if ($('ch').hidden) { sec('ch'); return true }
  if ($('q').value) { $('q').value = ''; draw(); return true }
  return false;
};
window.__andKey = k => { if (k == 'search') find(); else { scrollTo(0, 0); $('nav').querySelector('button').focus() } };
window.__andPrompt = (id, t) => { const f = asks[id]; delete asks[id]; if (f) f(t) };
window.__tvKey = k => {
  const a = document.activeElement, row = a && a.closest && a.closest('.row'), c = row && BY[row.dataset.id];
  if (/^d\d$/.test(k)) { numBuf += k[1]; say('N° ' + numBuf); clearTimeout(numT); numT = setTimeout(() => { __andPl({ t: 'num', n: numBuf }); numBuf = '' }, 1500); return }
  const S = { guide: 'guide', red: 'guide', green: 'fav', yellow: 'rec', blue: 'set' }; if (S[k]) return sec(S[k]);
  if (k == 'menu' || k == 'search') return __andKey(k);
  if (k == 'ok') return a && a.click && a.click();
  if (k == 'long' || k == 'info') return c && showInfo(c, LISTS[row.parentElement.id]);
  if (k == 'play') return c && play(c, LISTS[row.parentElement.id]);
  if (k == 'rec') return c && rec(c.id).then(say);
  if (k == 'pgup' || k == 'pgdn') return scrollBy(0, (k == 'pgup' ? -.8 : .8) * innerHeight);
  // flèches : l'élément visible le plus proche dans la direction
  const dir = { up: [0, -1], down: [0, 1], left: [-1, 0], right: [1, 0] }[k]; if (!dir) return;
  const r = a && a != document.body ? a.getBoundingClientRect() : { x: 0, y: 0, width: 0, height: 0 }; let best, bs = 1e9;
  for (const e of document.querySelectorAll('button,input,select,textarea,video')) {
    if (e == a || !e.offsetParent) continue;
    const q = e.getBoundingClientRect(), dx = q.x + q.width / 2 - r.x - r.width / 2, dy = q.y + q.height / 2 - r.y - r.height / 2, p = dx * dir[0] + dy * dir[1];
    const s = p + 2 * Math.abs(dir[0] ? dy : dx); if (p > 0 && s < bs) { bs = s; best = e }
  }
  if (best) { best.focus(); best.scrollIntoView({ block: 'nearest' }) }
};
// Reprise sur un autre appareil : les appareils et la demande passent par le fichier de synchronisation
window.__handoffTargets = () => { const d = gdoc(); if (d) listDevs(d); return devs.map(x => x[1]) };
window.__handoffSend = (i, pos) => {
  const d = gdoc(), t = devs[i]; if (!d || !t || !cur) return say('Envoi impossible');
  d.hand = { to: t[0], it: cur.c, pos, from: dname(), at: now() };
  done(call('gWrite', JSON.stringify(d)), 'Envoyé vers ' + t[1] + ' : la lecture y reprendra à sa prochaine synchronisation', 'Envoi impossible');
};

// ---- démarrage ----
$('dname').value = ls('dname', ''); [$('wt').value, $('ws').value] = ls('w', ['', '']);
optForm(); drawSrc(); draw();
if (!D) $('warn').hidden = false;
else { E = call('env') || {}; document.body.classList.toggle('tv', !!E.tv); recs() }
load().then(() => { if (D && gstat().signedIn) gsync() });
