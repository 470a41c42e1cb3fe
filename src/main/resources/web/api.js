'use strict';
// The page's frame: the key, the API, texts, screens and their routes, server events, the top
// row, toasts, dialogs and the network login. Every screen script adds itself to `screens`.

const G = { token: null, lang: 'en', texts: {}, plurals: {}, screen: null, args: [], q: '', ups: [], paints: 0, scan: {} };
const screens = {};
const $ = id => document.getElementById(id);
const enc = encodeURIComponent;

/** An element with its children (strings, nodes, arrays; null and false left out), then its
 *  attributes: `on…` become listeners, known properties are set, the rest are attributes. */
function h(tag, attrs, ...kids) {
  const el = add(document.createElement(tag), kids);
  for (const [k, v] of Object.entries(attrs || {})) {
    if (v == null || v === false) continue;
    if (k.startsWith('on')) el.addEventListener(k.slice(2), v);
    else if (k === 'class') el.className = v;
    else if (k in el) el[k] = v;
    else el.setAttribute(k, v === true ? '' : v);
  }
  return el;
}
/** Puts [kids] in place of what [el] held. */
const fill = (el, ...kids) => add((el.replaceChildren(), el), kids);
function add(el, ...kids) {
  for (const k of [kids].flat(9)) if (k != null && k !== false) el.append(k instanceof Node ? k : String(k));
  return el;
}
const button = (label, onclick, attrs) => h('button', Object.assign({ type: 'button', onclick }, attrs), label);
const dim = text => text && h('span', { class: 'dim' }, text);

// ---- texts ----

/** Fills a java.util.Formatter pattern the way the server does for the conversions texts use. */
function fmt(s, args) {
  let i = 0;
  return s.replace(/%(?:(\d+)\$)?[-#+ 0,(]*\d*(?:\.\d+)?([a-zA-Z%])/g, (m, n, c) =>
    c === '%' ? '%' : c === 'n' ? '\n' : String(args[n ? n - 1 : i++] ?? ''));
}
function t(key, ...args) {
  const s = G.texts[key];
  return s == null ? key : fmt(s, args);
}
/** A plural text; the quantity rule is the server's Languages.quantity. */
function tp(key, n, ...args) {
  const forms = G.plurals[key] || {};
  const s = forms[G.lang === 'en' && n === 1 ? 'one' : 'other'] ?? forms.other;
  return s == null ? key : fmt(s, args);
}
async function loadTexts() {
  const d = await api('GET', '/api/texts');
  G.lang = d.lang; G.texts = d.strings; G.plurals = d.plurals;
  document.documentElement.lang = d.lang;
}

// ---- the API ----

/** Calls the server with the key; JSON in and out, a 204 gives null. A failure throws an Error
 *  carrying the server's message, its status and its body. */
async function api(method, path, body) {
  const o = { method, headers: {} };
  if (G.token) o.headers['X-Galvinix-Token'] = G.token;
  if (body instanceof Blob) o.body = body;
  else if (body !== undefined) {
    o.body = JSON.stringify(body);
    o.headers['Content-Type'] = 'application/json';
  }
  const r = await fetch(path, o);
  const text = await r.text();
  let data = null;
  try { data = text ? JSON.parse(text) : null; } catch (e) { data = text; }
  if (r.ok) return data;
  if (r.status === 401 && !path.startsWith('/api/login')) login();
  const e = new Error((data && data.message) || String(r.status));
  e.status = r.status;
  e.data = data;
  throw e;
}
function oops(e) {
  if (e.status !== 401) toast(e.message);
}
/** An action: calls the server, shows a failure, hands the answer to [then] and draws the screen
 *  again. Gives the answer (true for an empty one), or undefined when it failed. */
async function act(method, path, body, then) {
  try {
    const d = await api(method, path, body);
    if (then) then(d);
    paint();
    return d ?? true;
  } catch (e) { oops(e); }
}
/** An address the page cannot send a header with (pictures, links, the event stream). */
function src(u) {
  if (!u) return u;
  return u + (u.includes('?') ? '&' : '?') + 't=' + enc(G.token || '');
}

// ---- screens ----

function go(hash) { location.hash = hash; }

/** Shows the screen the address names: #name/arg/arg. */
function show() {
  const [name, ...args] = location.hash.slice(1).split('/').map(decodeURIComponent);
  const s = screens[name] ? name : 'library';
  if (s !== G.screen) { G.q = ''; $('search').value = ''; }
  G.screen = s; G.args = args;
  $('search').hidden = !screens[s].search;
  for (const a of document.querySelectorAll('#top nav a')) a.classList.toggle('on', a.hash === '#' + s);
  return paint();
}
/** Draws the current screen again; an older drawing that ends late is dropped. */
async function paint() {
  const n = ++G.paints;
  const el = h('div', { class: 'screen ' + G.screen });
  const ups = [];
  try {
    await screens[G.screen].draw(el, ups, ...G.args);
  } catch (e) { if (n === G.paints) oops(e); return; }
  if (n !== G.paints) return;
  G.ups = ups;
  $('main').replaceChildren(el);
  ups.forEach(u => u(G.p));
}
/** Draws the screen again unless the person is typing in it or has a dialog open. */
function repaint() {
  if (!document.activeElement?.closest('main input, main textarea, main select') && !$('dialog').open) paint();
}
let poked = null;
/** A server event: the screen that watches it is drawn again. */
function poke(name) {
  const s = screens[G.screen];
  if (!s || !(s.watch || []).includes(name)) return;
  clearTimeout(poked);
  poked = setTimeout(repaint, 300);
}
/** Draws the screen again after a while, if it still shows the same thing (running jobs). */
let waiting = null;
function later(ms) {
  const at = location.hash;
  clearTimeout(waiting);
  waiting = setTimeout(() => at === location.hash && repaint(), ms);
}

// ---- events ----

let source = null;
function listen() {
  source?.close();
  const es = source = new EventSource(src('/api/events'));
  let opened = false;
  es.onopen = () => {
    $('offline').hidden = true;
    if (opened) paint();
    opened = true;
  };
  es.onerror = () => {
    $('offline').textContent = t('page_offline');
    $('offline').hidden = false;
    if (es.readyState === EventSource.CLOSED) setTimeout(() => loggingIn || listen(), 3000);
  };
  const on = (name, f) => es.addEventListener(name, e => f(JSON.parse(e.data || 'null')));
  on('player', onPlayer);
  on('scan', onScan);
  on('sync', s => { G.sync = s; poke('sync'); if (!s.syncing) poke('library'); });
  on('notice', n => toast(n.text));
  on('libraries', () => topBar());
  for (const n of ['library', 'jobs', 'settings', 'sharing', 'sharing.state', 'sharing.event', 'sharing.settings',
    'sharing.waiting', 'sharing.code', 'backup', 'settings.backup', 'newlibrary', 'online', 'libraries']) {
    es.addEventListener(n, () => poke(n));
  }
}
function onScan(s) {
  const ended = G.scan.text && !s.text;
  G.scan = s;
  $('scan').textContent = s.error || s.text || '';
  $('scan').className = 'band' + (s.error ? ' warn' : '');
  $('scan').hidden = !(s.error || s.text);
  for (const b of document.querySelectorAll('.scan-button')) b.textContent = t(s.text ? 'page_scan_stop' : 'page_scan');
  poke('scan');
  if (ended) poke('library');
}

// ---- the top row ----

const ICONS = { BOOKMARKS: 'bookmarks', NOTES: 'notes', STATISTICS: 'stats' };
async function topBar() {
  try {
    const l = await api('GET', '/api/libraries');
    $('title').textContent = l.remoteName || t('page_title');
    $('title').className = 'look-' + l.look.toLowerCase();
    $('arrow').hidden = !l.arrow;
    await topRow();
  } catch (e) { oops(e); }
}
/** Asks which icons fit the row as it is measured now, then shows those. */
async function topRow(name, on) {
  const icons = $('icons');
  const space = icon => ({
    row: $('top').clientWidth, title: $('title').offsetWidth, arrow: $('arrow').offsetWidth,
    fixed: $('fixed').offsetWidth + $('search').offsetWidth, icon,
  });
  // All icons are laid out once so the widest can be measured.
  let d = await api('POST', '/api/toprow', space(0));
  icons.replaceChildren(...d.rows.map(r => h('a', { href: '#' + ICONS[r.icon] }, r.label)));
  const widest = Math.max(1, ...[...icons.children].map(a => a.offsetWidth));
  icons.replaceChildren();
  d = name ? await api('POST', '/api/toprow/switch', Object.assign(space(widest), { name, on }))
    : await api('POST', '/api/toprow', space(widest));
  icons.replaceChildren(...d.rows.filter(r => d.shown.includes(r.icon))
    .map(r => h('a', { href: '#' + ICONS[r.icon] }, r.label)));
  return d;
}

// ---- toasts and dialogs ----

/** A passing line, with one optional button (undo). */
function toast(text, label, f, ms) {
  if (!text) return;
  const el = h('div', { class: 'toast' }, text, label && button(label, () => { el.remove(); f(); }));
  $('toasts').append(el);
  setTimeout(() => el.remove(), ms || 5000);
}
/** A modal dialog; gives the value of the button pressed, or null when it was closed. */
function dialog(title, body, buttons) {
  const d = $('dialog');
  return new Promise(done => {
    const end = v => { d.onclose = null; d.close(); done(v); };
    d.replaceChildren(h('form', { onsubmit: e => { e.preventDefault(); end(buttons[0][1]); } },
      h('h2', null, title), body,
      h('p', { class: 'buttons' },
        buttons.map(([label, v], i) => i ? button(label, () => end(v)) : h('button', { type: 'submit' }, label)),
        button(t('page_cancel'), () => end(null)))));
    d.onclose = () => done(null);
    d.showModal();
  });
}
const ask = (title, text, ok) => dialog(title, h('p', null, text), [[ok || t('page_ok'), true]]);
/** Asks for a line (or a text); null when cancelled. */
async function enter(title, value, long) {
  const i = h(long ? 'textarea' : 'input', { value: value || '', rows: 6 });
  return await dialog(title, i, [[t('page_ok'), true]]) ? i.value : null;
}
const field = (label, input) => h('label', { class: 'field' }, h('span', null, label), input);

// ---- login (network mode) ----

let loggingIn = false;
/** The page has no valid key: the network login when the server has one, else the hint to open
 *  the page from the program. */
async function login() {
  if (loggingIn) return;
  loggingIn = true;
  source?.close();
  $('top').hidden = $('bar').hidden = true;
  let d;
  try { d = await api('GET', '/api/login'); } catch (e) {
    $('main').replaceChildren();
    $('nokey').hidden = false;
    return;
  }
  document.documentElement.lang = d.language;
  const pw = h('input', { type: 'password', minLength: d.minLength, required: true, autocomplete: 'current-password' });
  const again = h('input', { type: 'password', required: true, autocomplete: 'new-password' });
  const said = h('p', { class: 'error' });
  const form = h('form', { class: 'login', onsubmit: async e => {
    e.preventDefault();
    if (!d.passwordSet && pw.value !== again.value) { said.textContent = d.mismatch; return; }
    try {
      const s = await api('POST', d.passwordSet ? '/api/login' : '/api/login/first', { password: pw.value });
      localStorage.setItem('session', s.session);
      sessionStorage.removeItem('t');
      location.reload();
    } catch (err) {
      said.textContent = err.message;
      if (err.status === 409) { loggingIn = false; login(); }
    }
  } }, h('h1', null, d.title), h('p', null, d.hint), field(d.password, pw),
  !d.passwordSet && field(d.repeat, again), said, h('button', null, d.button));
  $('main').replaceChildren(form);
  pw.focus();
}

// ---- start ----

async function start() {
  const m = /^#t=([0-9a-f]+)/.exec(location.hash);
  if (m) {
    sessionStorage.setItem('t', m[1]);
    history.replaceState(null, '', location.pathname + '#library');
  }
  G.token = sessionStorage.getItem('t') || localStorage.getItem('session');
  try { await loadTexts(); } catch (e) { return; }
  $('top').hidden = false;
  $('fixed').replaceChildren(...[['library', 'page_library'], ['player', 'page_player'], ['queue', 'page_queue'],
    ['settings', 'page_settings']].map(([s, k]) => h('a', { href: '#' + s }, t(k))));
  $('search').placeholder = t('page_search');
  let typing = null;
  $('search').addEventListener('input', () => {
    clearTimeout(typing);
    typing = setTimeout(() => { G.q = $('search').value; paint(); }, 300);
  });
  window.addEventListener('hashchange', show);
  let resized = null;
  window.addEventListener('resize', () => { clearTimeout(resized); resized = setTimeout(() => { topRow(); paint(); }, 300); });
  setInterval(() => document.hidden || poke('tick'), 60000);
  startPlayer();
  listen();
  await show();
  topBar();
}
document.addEventListener('DOMContentLoaded', start);
