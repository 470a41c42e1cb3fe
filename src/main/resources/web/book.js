'use strict';
// The book page: play, read mark, queue, description, chapters, stops, bookmarks, rating and own
// stars, notes and details; in one's own library also identification, editing, covers and
// descriptions.

// The identify run of each book, as the server named it.
const runs = {};
// Per book: search results, picks and open lists, kept while the page is drawn again.
const kept = {};
const opened = new Set();
const EDIT = ['title', 'authors', 'narrators', 'series', 'sequence', 'year'];

screens.book = {
  watch: ['library', 'jobs', 'online', 'tick'],
  draw: (el, ups, key) => drawBook(el, key),
};

const part = (title, ...body) => h('section', null, h('h2', null, title), body);
/** A thumbnail address; the server names them by route. */
const thumb = x => (x.startsWith('/') ? x : '/api/thumb?id=' + x);

/** The first [limit] rows (all when -1 or opened), and a button that shows the rest. */
function fold(id, list, limit, label, f) {
  const all = limit < 0 || list.length <= limit || opened.has(id);
  return h('ul', null, (all ? list : list.slice(0, limit)).map(f),
    !all && h('li', null, button(label, () => { opened.add(id); paint(); }, { class: 'link' })));
}

async function drawBook(el, key) {
  const b = await api('GET', '/api/books/' + enc(key) + (runs[key] ? '?run=' + enc(runs[key]) : ''));
  const P = '/api/books/' + enc(key);
  const k = kept[key] || (kept[key] = {});
  const play = positionMs => cmd('play', { bookKey: key, positionMs });
  if (b.identify.running || b.covers.tiles.some(x => x.pending)) later(2000);
  add(el, [
    h('div', { class: 'head' },
      b.cover && h('img', { class: 'cover big', src: src(b.cover), alt: '' }),
      h('div', null,
        h('h1', null, b.title), h('p', null, b.author), h('p', { class: 'dim' }, b.meta),
        b.badge && h('p', { class: 'badge' }, t('library_badge_' + b.badge.toLowerCase())),
        h('p', { class: 'buttons' },
          button(b.playLabel, () => play()),
          button(t(b.read ? 'page_mark_unread' : 'page_mark_read'), () => act('POST', P + '/read', { read: !b.read })),
          b.queue.shown && button(b.queue.label, () => queueBook(key, b.queue))),
        dim(b.queue.line))),
    part(t('page_description'), b.description ? [h('p', { class: 'pre' }, b.description), dim(b.descriptionSource)] : dim(b.descriptionEmpty)),
    part(t('page_chapters'), fold(key + ':c', b.chapters, b.chaptersLimit, b.showAllChapters,
      c => h('li', null, button(c.title, () => play(c.startMs), { class: 'link' }), ' ', dim(c.start + ' · ' + c.length)))),
    part(t('page_stops'), b.stops.length ? fold(key + ':s', b.stops, b.stopsLimit, b.showAllStops, s => h('li', null,
      button(s.title, () => play(s.positionMs), { class: 'link' }), ' ', dim(s.detail), ' ',
      button(t('page_delete'), () => act('DELETE', '/api/stops/' + s.id)))) : dim(b.stopsEmpty)),
    part(t('page_bookmarks'), fold(key + ':b', b.bookmarks, b.bookmarksLimit, b.showAllBookmarks, markRow)),
    rating(b, P),
    part(t('my_notes'), fold(key + ':n', b.myNotes, b.notesLimit, t('book_show_all', b.myNotes.length), c => h('li', null, noteCard(c, key))),
      button(t('page_note_new'), () => go('#notes/' + enc(key)))),
    b.editable && identify(b, P, k),
    part(t('page_details'), h('dl', null, b.details.map(d => [h('dt', null, d.label), h('dd', null, d.value)])),
      b.sourceFolder && h('p', null, b.sourceFolder), h('ul', { class: 'dim' }, b.files.map(f => h('li', null, f))),
      b.notes && h('p', { class: 'pre dim' }, b.notes)),
    b.editable && covers(b, P, k),
    b.editable && descriptions(b, P, k),
  ]);
}

/** A bookmark: play from it, write its note, delete it. */
function markRow(r) {
  return h('li', null, button(r.time, () => cmd('play', { bookKey: r.bookKey, positionMs: r.positionMs }), { class: 'link' }), ' ',
    dim(r.chapter), r.note && h('p', { class: 'pre' }, r.note), ' ', dim(r.line), ' ',
    button(t('page_note'), async () => {
      const v = await enter(t('page_note'), r.note, true);
      if (v !== null) act('PUT', '/api/bookmarks/' + r.id + '/note', { note: v.trim() ? v : null });
    }),
    button(t('page_delete'), () => act('DELETE', '/api/bookmarks/' + r.id)));
}

function noteCard(c, key) {
  return h('a', { class: 'notecard', href: '#notes/' + enc(key) + '/' + enc(c.uid) },
    h('b', { class: c.untitled ? 'dim' : null }, c.title), ' ', dim(c.date), h('br'), c.preview);
}

async function queueBook(key, q) {
  if (q.place != null) return act('DELETE', '/api/queue/' + enc(key));
  if (await ask(q.title, q.text, q.ok)) act('POST', '/api/queue/' + enc(key));
}

function rating(b, P) {
  const a = b.ratingAsk;
  const star = n => button(n <= b.ownStars ? '★' : '☆', () => act('PUT', P + '/rating/own', { stars: n === b.ownStars ? 0 : n }),
    { class: 'star', title: String(n) });
  return part(a.label || t('book_rating_action'),
    b.rating && h('p', null, b.ratingUrl ? h('a', { href: b.ratingUrl, rel: 'noreferrer', target: '_blank' }, b.rating) : b.rating),
    h('p', { class: 'dim' }, a.state),
    b.editable && h('p', { class: 'buttons' }, a.ok && button(a.ok, () => lookUp(P)),
      a.remove && button(a.remove, () => act('DELETE', P + '/rating'))),
    h('p', null, t('page_your_stars'), ' ', [1, 2, 3, 4, 5].map(star), ' ', dim(b.ownRating)));
}
/** Looks the rating up; when nothing was found, it may offer a search with the title translated. */
async function lookUp(P) {
  const a = await act('POST', P + '/rating');
  if (!a) return;
  toast(a.message);
  if (a.translate && await ask(a.translate.label, a.translate.question, a.translate.ok)) {
    const r = await act('POST', P + '/rating/translate');
    if (r) toast(r.message);
  }
}

function identify(b, P, k) {
  const i = b.identify;
  const matches = async () => {
    if (k.cand) { k.cand = null; return paint(); }
    try { k.cand = await api('GET', P + '/candidates'); paint(); } catch (e) { oops(e); }
  };
  const actions = {
    choose: matches,
    change: matches,
    accept: () => act('POST', P + '/accept'),
    identify: () => act('POST', P + '/identify', undefined, r => { runs[b.key] = r.run; }),
    edit: () => editDetails(b, P),
    forget: () => act('DELETE', P + '/confirmation'),
  };
  // A run that found several matches opens the list once.
  if (i.choose && k.cand === undefined) { k.cand = null; matches(); }
  return part(t('page_identify'),
    i.line && h('p', { class: i.lineError ? 'error' : null }, i.line),
    i.hint && h('p', null, i.hint), dim(i.confirmed), ' ', dim(i.candidates),
    h('p', { class: 'buttons' }, i.actions.map(a => button(a.label, actions[a.id], { disabled: a.id === 'identify' && i.running }))),
    k.cand && h('ul', { class: 'matches' }, k.cand.map(c => h('li', null,
      c.thumb && h('img', { class: 'cover', src: src(thumb(c.thumb)), alt: '' }),
      h('span', null, h('b', null, c.title), ' ', c.authors, h('br'), dim(c.meta), ' ', dim(c.reason), ' ',
        c.url && h('a', { href: c.url, rel: 'noreferrer', target: '_blank' }, '↗')),
      button(t('page_choose'), () => {
        k.cand = null;
        act('POST', P + '/confirm', { index: c.index, title: c.title, id: c.id });
      })))));
}

async function editDetails(b, P) {
  const e = b.edit;
  const inputs = {};
  const stars = h('select', { value: String(e.stars) }, [0, 1, 2, 3, 4, 5].map(n => h('option', { value: n }, n ? '★'.repeat(n) : '–')));
  const form = h('div', null, EDIT.map(n => field(t('page_edit_' + n), inputs[n] = h('input', { value: e[n] }))),
    field(t('page_your_stars'), stars), h('ul', { class: 'dim' }, e.sources.map(s => h('li', null, s))));
  if (!await dialog(t('book_edit'), form, [[t('page_save'), true]])) return;
  const body = { stars: +stars.value === e.stars ? null : +stars.value };
  for (const n of EDIT) body[n] = inputs[n].value;
  act('PUT', P + '/details', body);
}

/** A search form and, once searched, its hits with boxes to tick and a button for the ticked. */
function search(label, query, k, name, path, hitRow, keep) {
  const q = h('input', { type: 'search', value: k[name + 'Query'] ?? query });
  const found = k[name];
  return [
    h('form', { onsubmit: e => {
      e.preventDefault();
      act('POST', path + '/search', { query: q.value }, d => { k[name] = d; k[name + 'Query'] = q.value; k[name + 'Picks'] = new Set(); });
    } }, field(label, q), h('button', null, t('page_search'))),
    found && h('div', { class: 'hits' }, found.hits.map(x => h('label', { class: 'hit' },
      h('input', { type: 'checkbox', checked: k[name + 'Picks'].has(x.index),
        onchange: e => (e.target.checked ? k[name + 'Picks'].add(x.index) : k[name + 'Picks'].delete(x.index)) }),
      hitRow(x)))),
    found && (found.hits.length ? button(keep.label, () => act('POST', keep.path, { search: found.id, picks: [...k[name + 'Picks']] },
      () => { k[name] = null; })) : dim(t('page_nothing_found'))),
  ];
}

function covers(b, P, k) {
  const c = b.covers;
  const url = h('input', { type: 'url', placeholder: 'https://' });
  return part(t('page_covers'),
    c.status && h('p', { class: 'dim' }, c.status),
    h('div', { class: 'tiles' }, c.tiles.map(x => h('div', { class: 'tile' + (x.selected ? ' on' : '') + (x.pending ? ' dim' : '') },
      x.image ? h('img', { src: src(x.image), alt: '' }) : h('span', { class: 'cover' }),
      h('b', null, x.label), ' ', dim(x.detail),
      x.kind != null && !x.selected && !x.pending && button(t('page_choose'), () => act('PUT', P + '/cover', { kind: x.kind, ref: x.ref })),
      x.canDelete && button(t('page_delete'), () => act('DELETE', P + '/covers/' + x.coverId))))),
    search(t('page_cover_search'), b.coverQuery, k, 'covers', P + '/covers',
      x => [h('img', { src: src(thumb(x.thumb)), alt: '' }), h('b', null, x.title), ' ', dim(x.line)],
      { label: t('page_download'), path: P + '/covers/download' }),
    h('form', { onsubmit: e => { e.preventDefault(); act('POST', P + '/covers/url', { url: url.value }); } },
      field(t('page_cover_url'), url), h('button', null, t('page_add'))),
    field(t('page_cover_upload'), h('input', { type: 'file', accept: 'image/*', onchange: e => {
      const f = e.target.files[0];
      if (f) act('POST', P + '/covers/upload?name=' + enc(f.name), f);
    } })));
}

function descriptions(b, P, k) {
  const custom = b.descriptions.find(o => o.kind === 'custom');
  const text = h('textarea', { rows: 5, value: custom?.text || '' });
  return part(t('page_descriptions'),
    h('ul', null, b.descriptions.map(o => h('li', { class: o.selected ? 'on' : null },
      h('details', null, h('summary', null, h('b', null, o.label), ' ', dim(o.sub), o.selected && ' ✓'),
        o.text && h('p', { class: 'pre' }, o.text)),
      o.canChoose && !o.selected && button(t('page_choose'), () => act('PUT', P + '/description', { kind: o.kind, ref: o.ref })),
      o.canDelete && button(t('page_delete'), () => act('DELETE', P + '/descriptions/' + enc(o.ref)))))),
    h('form', { onsubmit: e => { e.preventDefault(); act('PUT', P + '/description/custom', { text: text.value }); } },
      field(t('page_description_write'), text), h('button', null, t('page_save'))),
    search(t('page_description_search'), b.descriptionQuery, k, 'texts', P + '/descriptions',
      x => [h('b', null, x.head), ' ', dim(x.detail), h('p', { class: 'pre' }, x.text)],
      { label: t('page_keep_picked'), path: P + '/descriptions/copy' }));
}
